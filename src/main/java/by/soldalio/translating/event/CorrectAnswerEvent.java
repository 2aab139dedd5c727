package by.soldalio.translating.event;

/**
 * Sent when an answer screen is done; the mode tells the receiver what comes next.
 */
public class CorrectAnswerEvent {
    private int mode;

    public CorrectAnswerEvent(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
