package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;


public class AppTest {
    private AppCore core;
    private Image screen;

    private AppCore start() throws Exception {
        core = Emulator.startCore();
        // This is an off-screen image the size of the main screen. Painting into it after each key
        // runs paint on the new state.
        screen = Image.createImage(core.mainScreen.getWidth(), core.mainScreen.getHeight());
        return core;
    }

    /** A key pressed and released on the main screen, after any message box (the offline notice) is closed. */
    private void key(int keyCode) {
        if (core.dialogVisible) {
            core.messageBox.hide();
        }
        // The key is both pressed and released, since a view may act on either one.
        core.mainScreen.keyPressed(keyCode);
        core.mainScreen.keyReleased(keyCode);
        core.mainScreen.paint(screen.getGraphics());
    }

    private void action(int gameAction) {
        key(core.mainScreen.getKeyCode(gameAction));
    }

    /** Display.setCurrent takes effect on the emulator's event thread. */
    private Object current() throws InterruptedException {
        // This is a fixed 200 ms wait rather than a poll, so a slower event thread can make it
        // read the old screen.
        Thread.sleep(200);
        return core.display.getCurrent();
    }

    @Test
    public void consentFirstThenMenusAndAKeptSetting() throws Exception {
        start();
        Display display = core.display;
        assertTrue(display.getCurrent() instanceof ConsentForm);
        ConsentForm consent = (ConsentForm) display.getCurrent();
        // Accepting the consent leads to the GPS settings on this first run and stores "license"
        // as "true".
        consent.commandAction(new Command("Accept", Command.OK, 1), consent);
        assertTrue(current() instanceof GpsSettingsForm);
        assertEquals("true", AppCore.settings.get("license"));
        // The app is destroyed and started again, so the next part checks what was kept from this
        // run.
        core.midlet.destroyApp(true);

        start();
        assertSame(core.mainScreen, current());
        // After consent, a start opens on screen index 2, the menu.
        assertEquals(2, core.screens.currentIndex);
        core.mainScreen.paint(screen.getGraphics());
        // Root grid: Map Statistics Route / Find a Location Settings More
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        action(Canvas.FIRE);   // Settings
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);   // System
        assertFalse(core.imperialUnits);
        action(Canvas.FIRE);   // Units: Metric
        assertTrue(core.imperialUnits);
        // Key code -7 twice goes back up through the submenus while staying on screen index 2.
        key(-7);
        key(-7);
        assertEquals(2, core.screens.currentIndex);
        key(-7);               // out of the menu, to the map
        assertEquals(1, core.screens.currentIndex);
        core.midlet.destroyApp(true);

        start();
        assertSame(core.mainScreen, current());
        // The third start shows that the units chosen in the menu were kept.
        assertTrue(core.imperialUnits);
        core.midlet.destroyApp(true);
    }

    /** A message box: a key before its first paint, and all of a text with two spaces in a row. */
    @Test
    public void messageBoxKeysAndText() throws Exception {
        start();
        // This waits up to 5 s (100 × 50 ms) for the notice.
        for (int i = 0; i < 100 && !core.dialogVisible; i++) {
            Thread.sleep(50); // the offline notice, which would replace the box under test
        }
        core.messageBox.hide();
        core.messageBox.show(1, 0, "Two  spaces and more", true);
        int down = core.mainScreen.getKeyCode(Canvas.DOWN);
        // The key comes before the box's first paint.
        core.mainScreen.keyPressed(down);
        core.mainScreen.keyReleased(down);
        core.mainScreen.paint(screen.getGraphics());
        // The wrapped lines are private to MessageBox, so they are read by reflection.
        java.lang.reflect.Field field = MessageBox.class.getDeclaredField("lines");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Vector<String> lines = (java.util.Vector<String>) field.get(core.messageBox);
        // Two spaces in a row become one, and a space follows the last word. "Two  spaces and
        // more" joins to "Two spaces and more ".
        assertEquals("Two spaces and more ", String.join("", lines));
        core.midlet.destroyApp(true);
    }
}
