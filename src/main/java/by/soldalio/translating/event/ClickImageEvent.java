/*
 * Holds a file, a styled name and a media id, with no setters. The primitive id passed in is
 * boxed, so getMediaId never returns null.
 */
package by.soldalio.translating.event;

import android.text.Spanned;

import java.io.File;

public class ClickImageEvent {

    private File file;
    private Spanned name;
    private Long mediaId;

    public ClickImageEvent(File file, long id, Spanned name) {
        this.file = file;
        this.name = name;
        this.mediaId = id;
    }

    public File getFile() {
        return file;
    }

    public Spanned getName() {
        return name;
    }

    public Long getMediaId() {
        return mediaId;
    }
}
