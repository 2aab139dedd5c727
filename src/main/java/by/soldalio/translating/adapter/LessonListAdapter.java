/*
 * Builds the rows of a lesson's content list, choosing one of four layouts per item and the holder
 * that fills it. getItemViewType returns a layout resource id, which getView both inflates and
 * switches on to pick SimHolder, HtmlHolder, ExHolder or EmptyHolder. The empty layout stands in
 * for content still locked behind the item before it. Each holder is first handed the one or two
 * preceding items, and the exercise holder also gets the navigation handler, week number, screen
 * width and end flag kept from the constructor.
 */
package by.soldalio.translating.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import by.soldalio.translating.R;
import by.soldalio.translating.adapter.holder.BaseHolder;
import by.soldalio.translating.adapter.holder.EmptyHolder;
import by.soldalio.translating.adapter.holder.ExHolder;
import by.soldalio.translating.adapter.holder.HtmlHolder;
import by.soldalio.translating.adapter.holder.SimHolder;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.fragment.BaseFragment;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.util.CorrectExUtil;

import java.util.ArrayList;
import java.util.List;

public class LessonListAdapter extends ArrayAdapter<LessonContent> {

    /**
     * All position lookups here read this list; getCount is not overridden, so the row count still
     * comes from the list the constructor gave the ArrayAdapter base.
     */
    private List<LessonContent> models = new ArrayList<>();
    private BaseFragment.NavigationHandler mNavigationHandler;
    private int weekNumber;
    private boolean isEnd = false;
    private int widthScreen;

    public LessonListAdapter(Context context, List<LessonContent> models, BaseFragment.NavigationHandler handler, int weekNumber, boolean end) {
        super(context, R.layout.list_item_content_empty, models);
        mNavigationHandler = handler;
        setModels(models);
        this.weekNumber = weekNumber;
        isEnd = end;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Screen width in pixels, passed only to the exercise holder.
        widthScreen = dm.widthPixels;

    }

    /**
     * Replaces only this field; the base class list, and with it the row count, stays the one from
     * the constructor.
     */
    public void setModels(List<LessonContent> models) {
        this.models = models;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        int type = getItemViewType(position);

        // A new view and a new holder are made on every call, and convertView is unused, so a
        // holder sees only the state set during this call.
        view = LayoutInflater.from(getContext()).inflate(type, parent, false);

        BaseHolder holder;
        switch (type) {
            case R.layout.list_item_content_sim:
                holder = new SimHolder(view);
                initModelHolder(holder, position);
                holder.updateView(models.get(position), position);
                break;
            case R.layout.list_item_content_html:
                holder = new HtmlHolder(view);
                initModelHolder(holder, position);
                holder.updateView(models.get(position), position);
                break;
            case R.layout.list_item_content_ex:
                holder = new ExHolder(view);
                initModelHolder(holder, position);
                ((ExHolder) holder).updateView(mNavigationHandler, models.get(position), position, weekNumber, widthScreen, isEnd);
                break;
            default:
                holder = new EmptyHolder(view);
                initModelHolder(holder, position);
                holder.updateView(models.get(position), position);
                break;
        }

        return view;

    }

    /**
     * Position 0 gets no setModel call, and position 1 gets its predecessor and null. From
     * position 2 on the holder gets the two items before it; for example, position 4 receives
     * items 3 and 2.
     */
    private void initModelHolder(BaseHolder holder, int position) {
        if (position == 1) {
            holder.setModel(models.get(position - 1), null);
        }

        if (position > 1) {
            holder.setModel(models.get(position - 1), models.get(position - 2));
        }
    }

    @Override
    public int getItemViewType(int position) {

        // The lock check comes first, so a locked item gets the empty layout whatever its own
        // content type.
        if (isEmpty(position)) {
            return R.layout.list_item_content_empty;
        } else if (models.get(position).getLessonContentType().equals(LessonContentType.SIM)) {
            return R.layout.list_item_content_sim;
        } else if (models.get(position).getLessonContentType().equals(LessonContentType.HTML)) {
            return R.layout.list_item_content_html;
        } else {
            // Every type other than SIM and HTML, EX1 included, falls through to the exercise
            // layout.
            return R.layout.list_item_content_ex;
        }
    }

    /**
     * The first item is never empty. A later item is empty only when it is itself not visible and
     * its predecessor blocks, which by default means the predecessor is not visible. For example,
     * a preceding EX1 with 3 exercises, 2 of them complete, gives 2 < 3 and blocks, while 3 of 3
     * does not.
     */
    private boolean isEmpty(int position) {

        LessonContent content = models.get(position);
        if (position != 0) {
            LessonContent contentOld = models.get(position - 1);
            boolean exCountComplite = !contentOld.getVisible();

            // a preceding exercise block stays blocking until all of its exercises are completed
            if (contentOld.getLessonContentType().equals(LessonContentType.EX1)) {
                int maxCount = contentOld.getExercises().size();
                exCountComplite = initCount(contentOld) < maxCount;
            }

            if (!content.getVisible() && exCountComplite) {

                content.setVisible(false);
                return true;
            }
        }
        return false;

    }

    /**
     * Counts the exercises that CorrectExUtil judges complete. An empty exercise list gives 0,
     * which equals its size, so such a block never locks the next item.
     */
    private int initCount(LessonContent contentOld) {
        int count = 0;
        List<LessonContent> list = contentOld.getExercises();
        for (LessonContent l : list) {
            if (CorrectExUtil.isCompliteEx(l)) {
                count++;
            }
        }
        return count;
    }

}
