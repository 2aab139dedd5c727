/*
 * Shows each Comment as one line of the platform's simple_list_item_1 layout, with the comment's
 * text drawn in the comment's own colour.
 */
package by.soldalio.translating.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import by.soldalio.translating.model.Comment;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {


    public CommentAdapter(Context context, int resource) {
        // This constructor starts the adapter with no items.
        super(context, resource);
    }

    public CommentAdapter(Context context, List<Comment> objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so nothing set for a
        // previous item carries over.
        View view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);

        Comment comment = getItem(position);
        TextView commentTextView = (TextView) view.findViewById(android.R.id.text1);
        commentTextView.setText(comment.getComments());
        commentTextView.setTextColor(comment.getColor());

        return view;
    }
}
