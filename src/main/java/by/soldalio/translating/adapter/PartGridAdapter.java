/*
 * Draws each SentenceComment as a grid cell. A shown part displays its sentence text, parsed as
 * HTML, on a button-style background; a hidden part is a blank cell on a transparent background. A
 * null item yields an invisible cell, so the slot stays in the grid with nothing drawn.
 */
package by.soldalio.translating.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.model.SentenceComment;

import java.util.List;

public class PartGridAdapter extends ArrayAdapter<SentenceComment> {

    public PartGridAdapter(Context context, int resource) {
        super(context, resource);
    }

    public PartGridAdapter(Context context, List<SentenceComment> objects) {
        super(context, R.layout.item_part_grid_comment, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated anew on each call, so the invisibility set for a null item never leaks into
        // another cell.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_part_grid_comment, parent, false);

        SentenceComment sentencePart = getItem(position);

        if (sentencePart == null) {
            view.setVisibility(View.INVISIBLE);
            return view;
        }

        RelativeLayout rlBack = (RelativeLayout) view.findViewById(R.id.rlBack);
        TextView sentencePartTextView = (TextView) view.findViewById(R.id.text);
        if (sentencePart.isShowPart()) {
            sentencePartTextView.setText(Html.fromHtml(sentencePart.getSentenceText()));
        } else {
            // Only the text is blanked while the cell itself stays visible, so a hidden part keeps
            // its place and size in the grid.
            sentencePartTextView.setText(" ");
        }
        rlBack.setBackgroundResource(sentencePart.isShowPart() ? R.drawable.btn_item_grid : R.drawable.part_transparent);

        return view;
    }
}
