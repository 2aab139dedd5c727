/*
 * Wraps one SentenceSplit with display flags and renders it either as the bare word or as HTML
 * font markup followed by its comment. showComment is the only flag that changes getSentenceText;
 * showArticle and showPart are just stored for callers. partsOnlyIn compares two lists of splits
 * and wraps the extra words of the longer one as new, unflagged parts.
 */
package by.soldalio.translating.model;

import by.soldalio.translating.dao.model.SentenceSplit;

import java.util.ArrayList;
import java.util.List;

public class SentenceComment {
    /**
     * Used only when showComment is on: the lemon tag wraps the word and the white tag wraps the
     * comment.
     */
    public final static String TAG_FONT_LEMON = "<font color=\"#D4FCB8\" size=\"14\">";
    public final static String TAG_FONT_WHITE = "<font color=\"#ffffff\" size=\"20\">";
    public final static String TAG_FONT_END = "</font>";

    private SentenceSplit sentence;
    private boolean showComment = false;
    private boolean showArticle = false;

    public SentenceComment(SentenceSplit sentence) {
        this.sentence = sentence;
        showComment = false;
    }

    public SentenceComment(SentenceSplit sentence, boolean showComment, boolean showArticle) {
        this.sentence = sentence;
        this.showComment = showComment;
        this.showArticle = showArticle;
    }

    /**
     * Example with word "go", comment "move" and showComment on: lemon tag + "go" + end tag + " "
     * + white tag + " - move" + end tag. A null or empty comment still leaves the trailing space
     * after the word.
     */
    public String getSentenceText() {
        if (!showComment) {
            return sentence.getWord();
        }
        String comment;
        // Comparing to "" only tests for emptiness; a comment of spaces is still rendered.
        if (sentence.getComment() == null || "".equalsIgnoreCase(sentence.getComment())) {
            comment = "";
        } else {
            comment = TAG_FONT_WHITE + " - " + sentence.getComment() + TAG_FONT_END;
        }

        String result =
                TAG_FONT_LEMON +
                        sentence.getWord() +
                        TAG_FONT_END +
                        " " +
                        comment;
        return result;
    }

    /**
     * A part for each word of the longer ordering that no part of the main one carries, matched by
     * word with case aside, each main part standing for one word. An ordering no longer than the
     * main one gets none.
     */
    public static List<SentenceComment> partsOnlyIn(List<SentenceSplit> longer, List<SentenceSplit> main) {
        List<SentenceComment> parts = new ArrayList<SentenceComment>();
        if (longer.size() > main.size()) {
            List<String> mainWords = new ArrayList<String>();
            for (SentenceSplit split : main) {
                // Lowercasing here and below makes matching ignore case; a split whose getWord is
                // null throws.
                mainWords.add(split.getWord().toLowerCase());
            }
            for (SentenceSplit split : longer) {
                // Example: main ["The", "cat"], longer ["the", "cat", "sat"]; "the" and "cat" are
                // removed from mainWords, "sat" is not found and becomes the only part.
                if (!mainWords.remove(split.getWord().toLowerCase())) {
                    // The one-argument constructor leaves showComment and showArticle false and
                    // showPart true.
                    parts.add(new SentenceComment(split));
                }
            }
        }
        return parts;
    }

    public String getWord(){
        return sentence.getWord();
    }

    public SentenceSplit getSentence() {
        return sentence;
    }

    public boolean isShowArticle() {
        return showArticle;
    }

    public boolean isShowComment() {
        return showComment;
    }

    public void setShowComment(boolean showComment) {
        this.showComment = showComment;
    }

    public void setSentence(SentenceSplit sentence) {
        this.sentence = sentence;
    }

    /**
     * Field initializer, so showPart starts true under both constructors.
     */
    private boolean showPart = true;

    public boolean isShowPart() {
        return showPart;
    }

    public void setShowPart(boolean showPart) {
        this.showPart = showPart;
    }

    public void setShowArticle(boolean showArticle) {
        this.showArticle = showArticle;
    }
}
