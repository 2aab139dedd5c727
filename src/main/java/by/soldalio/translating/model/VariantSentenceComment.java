/*
 * Pairs two SentenceComment objects, comment and commentTwo, as one variant; with the no-argument
 * constructor both start null until the setters fill them.
 */
package by.soldalio.translating.model;

public class VariantSentenceComment {
    private SentenceComment comment;

    private SentenceComment commentTwo;

    public VariantSentenceComment() {
    }

    public VariantSentenceComment(SentenceComment comment, SentenceComment commentTwo) {
        this.comment = comment;
        this.commentTwo = commentTwo;
    }

    public SentenceComment getComment() {
        return comment;
    }

    public void setComment(SentenceComment comment) {
        this.comment = comment;
    }

    public SentenceComment getCommentTwo() {
        return commentTwo;
    }

    public void setCommentTwo(SentenceComment commentTwo) {
        this.commentTwo = commentTwo;
    }

}
