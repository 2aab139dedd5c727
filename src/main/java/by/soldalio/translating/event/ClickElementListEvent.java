package by.soldalio.translating.event;

/**
 * A click on a lesson-page row: the content id, the row position and the clicked item's value.
 */
public class ClickElementListEvent {
    private Long id;
    private int position;
    private int positionCount;

    public ClickElementListEvent(Long id, int position, int positionCount) {
        this.id = id;
        this.position = position;
        this.positionCount = positionCount;
    }

    public int getPosition() {
        return position;
    }

    public int getPositionCount() {
        return positionCount;
    }
}
