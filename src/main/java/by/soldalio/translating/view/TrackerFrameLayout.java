/*
 * Reports touches on the default EventBus. Each event that reaches onInterceptTouchEvent posts
 * TouchScreenEvent.UPDATE, and the layout otherwise behaves like a plain FrameLayout.
 */
package by.soldalio.translating.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import by.soldalio.translating.event.TouchScreenEvent;

import de.greenrobot.event.EventBus;

public class TrackerFrameLayout extends FrameLayout
{

    public TrackerFrameLayout(Context context)
    {
        super(context);
    }

    public TrackerFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TrackerFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TrackerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The post happens before the children get the event, so subscribers still hear of touches
        // that a child consumes. One gesture can post many times.
        EventBus.getDefault().post(TouchScreenEvent.UPDATE);
        // Returning the superclass result keeps events going to the children.
        return super.onInterceptTouchEvent(ev);
    }
}
