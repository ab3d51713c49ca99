/*
 * Drives SelectForm through key presses and painting, with Emulator.init setting up the display
 * once for the class. Each press is followed by a paint, so each check sees the form as it stands
 * after the screen redraws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SelectFormTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.init();
    }

    /**
     * keyPressed takes a raw key code, so the game action is first turned into the form's own code
     * for it.
     */
    private static void press(SelectForm form, Image screen, int gameAction) {
        form.keyPressed(form.getKeyCode(gameAction));
        form.paint(screen.getGraphics());
    }

    @Test
    public void upDownAndFireChooseTheEntryOfAnExclusiveList() {
        SelectForm form = new SelectForm("Maps", 1, Styles.defaultStyle);
        assertEquals(0, form.append("Alps", null, Styles.defaultStyle));
        assertEquals(1, form.append("Jura", null, Styles.defaultStyle));
        assertEquals(2, form.append("Ticino", null, Styles.defaultStyle));
        Image screen = Image.createImage(form.getWidth(), form.getHeight());
        form.paint(screen.getGraphics());
        // Appending entries selects none, so the index stays -1 until fire is pressed.
        assertEquals(-1, form.getSelectedIndex());
        int[] corner = new int[1];
        screen.getRGB(corner, 0, 1, 1, 1, 1, 1);
        // The alpha byte is masked off, so only the colour of the pixel at (1, 1), inside the
        // title bar, is compared.
        assertEquals("title bar", 0x203d69, corner[0] & 0xffffff);

        // Down, down, up leaves focus on the second entry, so the fire below selects index 1.
        press(form, screen, Canvas.DOWN);
        press(form, screen, Canvas.DOWN);
        press(form, screen, Canvas.UP);
        press(form, screen, Canvas.FIRE);
        assertEquals(1, form.getSelectedIndex());

        // Focus moves on to the third entry and fire selects it in place of the earlier choice.
        press(form, screen, Canvas.DOWN);
        press(form, screen, Canvas.FIRE);
        assertEquals(2, form.getSelectedIndex());
    }

    @Test
    public void multiSelectShowsTheFocusedItemsTextInTheTitle() {
        // The style carries one attribute, id 37 set to true, and the form takes it through
        // loadAttributes before any entry is appended.
        Style multiSelect = new Style(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Styles.plainFont,
                null, null, null, new short[] {37}, new Object[] {Boolean.TRUE});
        SelectForm form = new SelectForm("Maps", 3, Styles.defaultStyle);
        form.loadAttributes(multiSelect);
        Image icon = Image.createImage(4, 4);
        form.append("Alps", icon, Styles.defaultStyle);
        form.append("Jura", icon, Styles.defaultStyle);
        // With the attribute loaded, the title shows the focused entry's text instead of "Maps",
        // even before the first paint.
        assertEquals("Alps", form.getTitle());

        Image screen = Image.createImage(form.getWidth(), form.getHeight());
        form.paint(screen.getGraphics());
        press(form, screen, Canvas.DOWN);
        assertEquals("Jura", form.getTitle());
    }
}
