/*
 * Sorts sentence splits in ascending order of their number position, using that value's own
 * compareTo.
 */
package by.soldalio.translating.util;

import by.soldalio.translating.dao.model.SentenceSplit;

import java.util.Comparator;

public class PhraseComparator implements Comparator<SentenceSplit> {

    @Override
    public int compare(SentenceSplit phrase1, SentenceSplit phrase2) {
        return phrase1.getNumberPosition().compareTo(phrase2.getNumberPosition());
    }
}
