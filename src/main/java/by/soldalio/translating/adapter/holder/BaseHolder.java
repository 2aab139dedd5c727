/*
 * View holder base for lesson list rows. The constructor keeps the row's context and calls the
 * overridable mapViews to find views. updateView stores the row's content and position, then sets
 * the separator. For any row after the first, setModel must supply the previous content before
 * updateView, because the separator check reads it.
 */
package by.soldalio.translating.adapter.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.model.LessonContentType;

public class BaseHolder {

    protected LessonContent mLessonContentPrev;
    protected ImageView separator;
    protected LessonContent mLessonContentPrevTwo;
    protected LessonContent model;
    protected Context mContext;
    protected boolean visible = true;
    protected int positionRoot;

    public BaseHolder(View view) {
        mContext = view.getContext();

        // mapViews runs inside the superclass constructor, before subclass field initializers. A
        // subclass field that has an initializer and is also assigned in mapViews would be
        // overwritten.
        mapViews(view);
    }

    protected void mapViews(View view) {
        separator = (ImageView) view.findViewById(R.id.separator);
    }

    public void updateView(LessonContent content, int positionRoot) {
        this.model = content;
        this.positionRoot = positionRoot;
        initSeparator();
    }

    public void setModel(LessonContent lessonContentPrev, LessonContent lessonContentPrevTwo) {
        this.mLessonContentPrev = lessonContentPrev;
        this.mLessonContentPrevTwo = lessonContentPrevTwo;
    }

    protected Resources getResources() {
        return mContext.getResources();
    }

    /**
     * Row 0 leaves the separator untouched. Later rows show it when either the previous content or
     * this content is SIM. For example, HTML after SIM shows it, and HTML after HTML hides it.
     */
    private void initSeparator() {
        if (positionRoot > 0) {
            if (mLessonContentPrev.getLessonContentType().equals(LessonContentType.SIM) ||
                    model.getLessonContentType().equals(LessonContentType.SIM)) {
                separator.setVisibility(View.VISIBLE);
            } else {
                separator.setVisibility(View.GONE);
            }

        }
    }
}
