/*
 * Lists SentenceEng variants, one item_variant row each, showing the sentence's value in its text1
 * view.
 */
package by.soldalio.translating.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.SentenceEng;

import java.util.List;

public class VariantAdapter extends ArrayAdapter<SentenceEng> {

    public VariantAdapter(Context context, List<SentenceEng> objects) {
        // The layout id given to the base matches the one getView inflates itself.
        super(context, R.layout.item_variant, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every call inflates a new row and leaves convertView unused.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_variant, parent, false);

        SentenceEng sentence = getItem(position);

        TextView sentenceTextView = (TextView) view.findViewById(R.id.text1);
        sentenceTextView.setText(sentence.getValue());

        return view;
    }
}
