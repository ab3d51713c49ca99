package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device without a window, as org.microemu.app.Headless does
 * before it starts a MIDlet, so that Font, Image and Canvas work in tests.
 */
public final class Emulator {
    /**
     * Set only at the end of init, so init sets the emulator up once per JVM and later calls
     * return at once; synchronized so two callers cannot both set it up.
     */
    private static boolean ready;
    private static Common common;

    public static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // Headless keeps its Common in a private field; reflection reaches it without starting
        // Headless itself.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        common = (Common) field.get(new Headless());
        List<String> args = new ArrayList<>();
        // Record stores in memory, so nothing is written to disk.
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add("evvivex.MainMidlet");
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }

    /** Sets a property of the app's JAD, e.g. its map server's address. */
    public static void setAppProperty(String key, String value) throws Exception {
        init();
        // The JAD is private in Common; init runs first so common is set.
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        ((java.util.jar.Manifest) field.get(common)).getMainAttributes().putValue(key, value);
    }

    /** Starts the app's MIDlet as the emulator does, with the record stores kept from before. */
    public static MIDlet startApp() throws Exception {
        init();
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        common.initMIDlet(true);
        // Up to 100 × 50 ms = 5 s for a new MIDlet to replace the one before; on timeout whatever
        // is current is returned.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == before; i++) {
            Thread.sleep(50);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // its first screen is set on the emulator's event thread
        for (int i = 0; i < 100 && javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        return midlet;
    }

    /** Starts the app's MIDlet and returns its core. */
    public static AppCore startCore() throws Exception {
        MIDlet midlet = startApp();
        // The core is a private field of the MIDlet.
        Field field = evvivex.MainMidlet.class.getDeclaredField("core");
        field.setAccessible(true);
        AppCore core = (AppCore) field.get(midlet);
        // its start-up moves the map (stage 5): tests move it once that is done
        for (int i = 0; i < 100 && !core.ready; i++) {
            Thread.sleep(50);
        }
        return core;
    }
}
