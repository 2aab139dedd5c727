/*
 * The test builds a header in a Robolectric activity and gives it a Russian sentence whose single
 * English translation has two commas. It then marks all eight bare words as answered. The
 * edtContent view must then show the English words with both commas put back, but without the
 * closing full stop.
 */
package by.soldalio.translating.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.model.SentenceComment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The answer the header reveals word by word, with the punctuation of the English sentence. */
@RunWith(RobolectricTestRunner.class)
public class HeaderWordsAndGrammarTest {

    @Test
    public void everyCommaOfTheSentenceIsShown() {
        HeaderWordsAndGrammar header = new HeaderWordsAndGrammar(Robolectric.buildActivity(Activity.class).setup().get(), false);
        SentenceRus sentence = new SentenceRus(null, 1L, 31L, "", "Да, у меня есть кошка, и собака.", "", null);
        SentenceEng english = new SentenceEng();
        english.setValue("Yes, I have a cat, and a dog.");
        sentence.setSentenceEngList(Collections.singletonList(english));
        List<SentenceComment> words = new ArrayList<>();
        for (String word : "Yes I have a cat and a dog".split(" ")) {
            // Each word's position is the list size before it is added, so the eight words get
            // positions 0 to 7.
            words.add(new SentenceComment(new SentenceSplit(null, null, word, words.size(), null, null, "", "")));
        }
        header.setModel(sentence);
        // The count passed is the list size, eight here.
        header.setTextAnswer(words, words.size(), 0);

        // trim drops any spaces around the shown text before the comparison.
        assertEquals("Yes, I have a cat, and a dog", ((TextView) header.findViewById(R.id.edtContent)).getText().toString().trim());
    }
}
