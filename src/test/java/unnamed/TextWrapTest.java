/*
 * Tests TextWrap.wrap with emulator fonts: it breaks at spaces so no line is wider than asked, and
 * a width below one character still yields one character per line.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextWrapTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.init();
    }

    @Test
    public void breaksAtSpacesWithinWidth() {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Exactly the width of "alpha beta", so both words fit on one line and "gamma" cannot join
        // them.
        int width = font.stringWidth("alpha beta");
        String[] lines = TextWrap.wrap("alpha beta gamma delta", font, width, width);
        assertArrayEquals(new String[] {"alpha beta", "gamma", "delta"}, lines);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
        }
    }

    @Test(timeout = 5000)
    public void widthBelowOneCharacterGivesOneCharacterPerLine() {
        Font font = Font.getDefaultFont();
        assertArrayEquals(new String[] {"a", "b", "c"}, TextWrap.wrap("abc", font, 1, 1));
    }
}
