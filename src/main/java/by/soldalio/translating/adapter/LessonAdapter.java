/*
 * Lists LessonModel rows in list_item_yellow_dotted. getCount, getItem and getView all read the
 * objects field instead of the list the ArrayAdapter base keeps. A row is inflated once with a
 * LessonHolder stored in its tag, and a recycled row gets its holder back from that tag before it
 * is bound.
 */
package by.soldalio.translating.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import by.soldalio.translating.R;
import by.soldalio.translating.adapter.holder.LessonHolder;
import by.soldalio.translating.model.LessonModel;

import java.util.ArrayList;
import java.util.List;

public class LessonAdapter extends ArrayAdapter<LessonModel> {

    private List<LessonModel> objects = new ArrayList<>();

    public LessonAdapter(Context context, List<LessonModel> objects) {
        super(context, R.layout.list_item_yellow_dotted, objects);
        // Keeps the caller's list itself, so later changes to that list show up the next time rows
        // are drawn.
        this.objects = objects;
    }

    /**
     * The row count, the items and getView all read the list given last.
     */
    public void setObjects(List<LessonModel> lessonModels) {
        this.objects = lessonModels;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public LessonModel getItem(int position) {
        return objects.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LessonHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_yellow_dotted, parent, false);
            holder = new LessonHolder(convertView);
            convertView.setTag(holder);
        } else {
            // The cast expects every recycled view to have come from the inflate branch above,
            // which is the only place a tag is set.
            holder = (LessonHolder) convertView.getTag();
        }

        holder.updateView(objects.get(position));

        return convertView;
    }

}
