/*
 * Keeps the screen lit on each call: where the Nokia DeviceControl class loads, it sets the lights
 * directly; otherwise it asks the owner's display to flash the backlight for 500 ms.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public final class BacklightController {
    private AppCore owner;
    private int lightSupport;
    private long lastPulse;

    public BacklightController(AppCore owner) {
        this.owner = owner;
        detectDeviceControl();
    }

    public final void pulseBacklight() {
        if (lightSupport == 1) {
            // Switch the lights off at most every 55 seconds, then keep them on.
            long now = System.currentTimeMillis();
            if (now - lastPulse > 55000){
                lastPulse = now;
                DeviceControl.setLights(0, 0);
            }
            DeviceControl.setLights(0, 100);
        } else {
            owner.display.flashBacklight(500);
        }
    }

    private void detectDeviceControl() {
        try {
            // Loading the class by name probes for the device API, and any failure leaves
            // lightSupport at 0, which selects the display fallback.
            Class.forName("com.nokia.mid.ui.DeviceControl");
            lightSupport = 1;
        } catch (Exception e) {
            lightSupport = 0;
        }
    }
}
