/*
 * Base for adapters that inflate a row once and bind it through a reusable holder. getView calls
 * createView and createViewHolder only when no recycled view is offered, and it remembers the pair
 * in viewHolders. On every call it passes the current item to that holder's updateView.
 */
package by.soldalio.translating.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Keyed by the row view itself, so a recycled convertView finds the holder that was made with
     * it.
     */
    protected Map<View, ViewHolder> viewHolders = new HashMap<>();

    public BaseArrayAdapter(Context context, List<T> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(position, parent);

            ViewHolder viewHolder = createViewHolder(convertView);

            viewHolders.put(convertView, viewHolder);
        }

        ViewHolder viewHolder = viewHolders.get(convertView);

        T item = getItem(position);
        viewHolder.updateView(item);

        return convertView;
    }

    protected abstract View createView(int position, ViewGroup parent);

    protected abstract ViewHolder createViewHolder(View view);

    public abstract class ViewHolder {

        protected View rootView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            // mapView runs before the subclass's field initializers. Any field it sets must have
            // no initializer, or that initializer would reset it afterwards.
            mapView(rootView);
        }

        public abstract void mapView(View view);

        public abstract void updateView(T item);

    }

}
