/*
 * Shows one Comment as a colored label: after inflation it finds the btnPart TextView, and
 * setModel writes the comment's text into it and paints its background with the comment's color.
 */
package by.soldalio.translating.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.model.Comment;

public class CompliteItemView extends LinearLayout {
    private Comment model;
    private TextView tagTextView;

    public CompliteItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CompliteItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setModel uses this field, so it must be called only after inflation has finished.
        tagTextView = (TextView)findViewById(R.id.btnPart);
    }

    //Setters and getters

    public void setModel(final Comment model) {
        this.model = model;
        tagTextView.setText(model.getText());
        tagTextView.setBackgroundColor(model.getColor());
    }

    public Comment getModel() {
        return model;
    }
}
