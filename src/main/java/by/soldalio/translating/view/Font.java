/*
 * Seven typeface styles, each tied to a numeric id and a font file under the fonts asset folder;
 * fromId maps an id back to its style, and getAssetName gives the asset path.
 */
package by.soldalio.translating.view;

public enum Font {

    LIGHT(0), REGULAR(1), MEDIUM(2), BOLD(3), BOLD_CONDENSED(4), ITALIC(5), BOLD_ITALIC(6);

    private int id;

    Font(int id) {
        this.id = id;
    }

    public static Font fromId(int id) {
        for (Font font : values()) {
            if (font.id == id) {
                return font;
            }
        }
        // Any id outside 0 to 6 throws instead of falling back to a style.
        throw new IllegalArgumentException("Unknown font id");
    }

    public String getAssetName() {
        switch (this) {
            case LIGHT:
                return "fonts/light.ttf";
            case REGULAR:
                return "fonts/regular.ttf";
            case MEDIUM:
                return "fonts/medium.ttf";
            case BOLD:
                return "fonts/bold.ttf";
            case BOLD_CONDENSED:
                return "fonts/bold_condensed.ttf";
            case ITALIC:
                return "fonts/italic.ttf";
            case BOLD_ITALIC:
                return "fonts/bold_italic.ttf";
            // Not reached while each constant has its own case.
            default:
                return "fonts/regular.ttf";
        }
    }

}
