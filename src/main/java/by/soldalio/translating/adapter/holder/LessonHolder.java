/*
 * Binds a lesson list row's title. It shows the lesson's name in white when the lesson is visible
 * and in grey otherwise. It has no separator or previous-row logic.
 */
package by.soldalio.translating.adapter.holder;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.model.LessonModel;

public class LessonHolder {

    private TextView text;
    protected Context mContext;

    public LessonHolder(View view) {
        mContext = view.getContext();
        text = (TextView) view.findViewById(R.id.title);
    }

    protected Resources getResources() {
        return mContext.getResources();
    }

    public void updateView(LessonModel lessonModel) {
        text.setText(lessonModel.getName());
        text.setTextColor(ContextCompat.getColor(mContext, lessonModel.isVisible() ? R.color.white : R.color.grey_700));
    }
}
