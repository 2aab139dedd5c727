/*
 * Error flags plus an optional message, where each constructor sets a different subset of the
 * fields.
 */
package by.soldalio.translating.event;

public class ErrorEvent {
    private boolean isError = true;
    private boolean isTimeOut = false;
    private String textError;

    public ErrorEvent() {
        this.isError = true;
    }

    /**
     * Clears isError while recording the message and timeout flag; the other two constructors
     * leave textError null and isTimeOut false.
     */
    public ErrorEvent(String text, boolean isTimeOut) {
        this.isError = false;
        this.isTimeOut = isTimeOut;
        this.textError = text;
    }

    public ErrorEvent(boolean isError) {
        this.isError = isError;
    }

    public String getTextError() {
        return textError;
    }

    public boolean isTimeOut() {
        return isTimeOut;
    }

    public boolean isError() {
        return isError;
    }
}
