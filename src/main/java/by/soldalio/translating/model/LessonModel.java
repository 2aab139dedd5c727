package by.soldalio.translating.model;

/**
 * A row of the lesson list: the lesson's name and whether it is open.
 */
public class LessonModel {
    private String name;
    private boolean visible;
    private boolean end;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
