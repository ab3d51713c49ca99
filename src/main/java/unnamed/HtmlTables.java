package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Names the page parser knows, in the order of its switches, and their values.
 */
public final class HtmlTables {
    // ids 0..26; a text node gets the id 27
    public static final String[] tagNames = {"br", "img", "input", "a", "h1", "h2", "h3", "ul", "ol", "li", "p",
        "form", "table", "tr", "td", "th", "title", "html", "head", "body", "font", "i", "b", "select", "option",
        "hr", "span"};
    /**
     * The position of a name in each of these arrays is the id the parser uses for it, so
     * reordering an array changes the ids.
     */
    public static final String[] attributeNames = {"alt", "src", "width", "height", "name", "value", "type", "href",
        "rel", "action", "method", "face", "size", "style", "color"};
    public static final String[] inputTypeNames = {"text", "number", "submit", "checkbox", "hidden"};
    public static final String[] fontFaces = {"system", "monospace", "proportional"};
    /**
     * fontFaceFlags[i] belongs to fontFaces[i]. lookupValue indexes the values by the name's
     * position, so both arrays must keep the same length and order.
     */
    public static final int[] fontFaceFlags = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
    public static final String[] fontSizeNames = {"medium", "small", "large"};
    /**
     * Parallel to fontSizeNames, one entry per name, in the same order.
     */
    public static final int[] fontSizeValues = {Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE};
    public static final String[] fontStyleNames = {"plain", "bold", "italic", "underlined"};
    /**
     * Parallel to fontStyleNames, one entry per name, in the same order.
     */
    public static final int[] fontStyleFlags = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED};
    public static final String[] cssPropertyNames = {"font-size", "font-weight", "font-style", "color", "background-color"};
    public static final Font boldLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font boldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The value paired with the name in value, or 0 (a valid default) when value is null or unknown.
     */
    public static int lookupValue(CharBuffer value, String[] names, int[] values) {
        if (value == null) {
            return 0;
        }
        // The match position indexes values directly; -1 means no name matched.
        int i = value.indexOfAny(names);
        return i == -1 ? 0 : values[i];
    }

    /**
     * "#rrggbb" or "rrggbb" as 0xRRGGBB; -1 when null or not a colour.
     */
    public static int parseColor(CharBuffer value) {
        if (value == null) {
            return -1;
        }
        // The text is trimmed first, so " #ff0000 " gives 0xFF0000.
        String s = value.toString().trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        try {
            // Exactly six hex digits are required: "#fff" fails the length check and gives -1.
            return s.length() == 6 ? Integer.parseInt(s, 16) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
