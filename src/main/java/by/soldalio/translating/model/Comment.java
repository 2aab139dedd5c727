package by.soldalio.translating.model;

/**
 * A text with its comment, shown in the color given as an ARGB value.
 */
public class Comment {
    private String text;
    private String comments;
    private int color;

    public String getText() {
        return text;
    }

    public String getComments() {
        return comments;
    }

    public int getColor() {
        return color;
    }
}
