/*
 * Five parts of one sentence are stored out of order, sorted with PhraseComparator, and must come
 * out by ascending position.
 */
package by.soldalio.translating.util;

import static org.junit.Assert.assertEquals;

import by.soldalio.translating.dao.model.SentenceSplit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The exercises put a sentence's parts in the order of their positions, whatever order they are stored in. */
public class PhraseComparatorTest {

    @Test
    public void partsSortByTheirPositionInTheSentence() {
        List<SentenceSplit> parts = new ArrayList<>();
        String[] words = {"book", "I", "today", "read", "a"};
        // Each position belongs to the word at the same index: "I" has 0 and "book" has 3, so the
        // sorted order is I, read, a, book, today.
        int[] positions = {3, 0, 4, 1, 2};
        for (int i = 0; i < words.length; i++) {
            // Only the word and position differ between parts, so the order can come from nothing
            // else.
            parts.add(new SentenceSplit(null, 730L, words[i], positions[i], 0L, 0L, "", "NORMAL"));
        }
        Collections.sort(parts, new PhraseComparator());
        List<String> sorted = new ArrayList<>();
        for (SentenceSplit part : parts) {
            sorted.add(part.getWord());
        }
        assertEquals(Arrays.asList("I", "read", "a", "book", "today"), sorted);
    }
}
