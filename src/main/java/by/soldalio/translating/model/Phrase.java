package by.soldalio.translating.model;

/**
 * One word of a phrase to be said. isCorrect is null until the word has been judged.
 */
public class Phrase {
    private String text;
    private Boolean isCorrect;
    private boolean exception = false;

    public Phrase(String text) {
        this.text = text;
    }

    public Phrase(boolean exception, String text) {
        this.exception = exception;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Boolean isCorrect() {
        return isCorrect;
    }

    public void setIsCorrect(boolean isCorrect) {
        this.isCorrect = isCorrect;
    }

    public boolean getException() {
        return exception;
    }

    public void setException(boolean exception) {
        this.exception = exception;
    }
}
