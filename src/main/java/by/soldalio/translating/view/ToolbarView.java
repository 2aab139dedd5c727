/*
 * Turns a LinearLayout into a toolbar with a navigation icon, a text label and a close icon, each
 * found by id once the XML children are inflated. Callers then change icons, text, click listeners
 * and visibility through the setters. All setters need onFinishInflate to have run first, since
 * the three fields stay null until then. The close image serves two modes, a close icon and a menu
 * icon, and both show methods swap its drawable, so one click listener handles whichever icon is
 * shown.
 */
package by.soldalio.translating.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.soldalio.translating.R;

public class ToolbarView extends LinearLayout
{
    private ImageView mNavigationImageView;
    private TextView mText;
    private ImageView mCloseImageView;

    public ToolbarView(Context context)
    {
        super(context);
    }

    public ToolbarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Each lookup searches this view's own children, so the inflated layout must hold all
        // three ids; an id that is not found leaves its field null.
        mNavigationImageView = (ImageView) findViewById(R.id.toolbarBackImageView);
        mText = (TextView) findViewById(R.id.toolbarText);
        mCloseImageView = (ImageView) findViewById(R.id.toolbarCloseImageView);
    }

    public void setNavigationIcon(int res)
    {
        mNavigationImageView.setImageResource(res);
    }

    public void setNavigationIcon(Drawable drawable)
    {
        mNavigationImageView.setImageDrawable(drawable);
    }

    public void setNavigationOnClickListener(View.OnClickListener listener)
    {
        mNavigationImageView.setOnClickListener(listener);
    }

    public void setCloseOnClickListener(View.OnClickListener listener)
    {
        mCloseImageView.setOnClickListener(listener);
    }

    public Drawable getNavigationIcon()
    {
        return  mNavigationImageView.getDrawable();
    }

    public void setText(String text)
    {
        mText.setText(text);
    }

    public void setText(int resId)
    {
        mText.setText(resId);
    }

    public void hideNavigationIcon()
    {
        // GONE frees the icon's space in the row, so the text moves into it, unlike INVISIBLE.
        mNavigationImageView.setVisibility(GONE);
    }

    public void showNavigationIcon()
    {
        mNavigationImageView.setVisibility(VISIBLE);
    }

    public void hideCloseIcon()
    {
        mCloseImageView.setVisibility(GONE);
    }

    public void showCloseIcon()
    {
        // The drawable is set before the view is made visible, so the view never shows the icon
        // from the other mode.
        mCloseImageView.setImageResource(R.drawable.ic_close_white_24dp);
        mCloseImageView.setVisibility(VISIBLE);
    }

    public void showCloseMenuIcon()
    {
        mCloseImageView.setImageResource(R.drawable.ic_navigation_more_vert);
        mCloseImageView.setVisibility(VISIBLE);
    }

    public ImageView getCloseView()
    {
        return mCloseImageView;
    }

}
