/*
 * Text for a dialog, optionally suffixed with a whole-number percentage of index over maxIndex.
 */
package by.soldalio.translating.event;

public class UpdateDialogEvent {
    private String text;

    public UpdateDialogEvent(String text) {
        this.text = text;
    }

    public UpdateDialogEvent(String text, int maxIndex, int index) {
        // Float division: index 3 with maxIndex 8 gives 37.5, which is formatted half-up as 38, so
        // "Saving" becomes "Saving (38%)". A maxIndex of 0 yields Infinity or NaN.
        float result = (float) index / maxIndex * 100;
        this.text = text + " (" + String.format("%.0f", result) + "%" + ")";
    }

    public String getText() {
        return text;
    }
}
