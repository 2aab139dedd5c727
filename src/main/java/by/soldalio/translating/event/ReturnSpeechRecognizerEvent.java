/*
 * Keeps the caller's list by reference, so a null argument makes getMatches return null.
 */
package by.soldalio.translating.event;

import java.util.ArrayList;
import java.util.List;

public class ReturnSpeechRecognizerEvent {
    private List<String> matches = new ArrayList<>();

    public ReturnSpeechRecognizerEvent(List<String> matches) {
        this.matches = matches;
    }

    public List<String> getMatches() {
        return matches;
    }
}
