/*
 * Carries one week number, stored without any range check.
 */
package by.soldalio.translating.event;

public class ErrorWeekEvent {
    private int weekNumber;

    public ErrorWeekEvent(int weekNumber) {
        this.weekNumber = weekNumber;
    }

    public int getWeekNumber() {
        return weekNumber;
    }
}
