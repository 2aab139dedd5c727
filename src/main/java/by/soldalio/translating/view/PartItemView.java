/*
 * Shows one Comment's text on the btnPart TextView found after inflation; unlike CompliteItemView,
 * it leaves the label's background as the layout sets it.
 */
package by.soldalio.translating.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.model.Comment;

public class PartItemView extends LinearLayout {
    private Comment model;
    private TextView tagTextView;

    public PartItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PartItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tagTextView = (TextView)findViewById(R.id.btnPart);
    }

    //Setters and getters

    public void setModel(final Comment model) {
        this.model = model;
        // Needs onFinishInflate to have run first, because the label is only looked up there.
        tagTextView.setText(model.getText());
    }

    public Comment getModel() {
        return model;
    }
}
