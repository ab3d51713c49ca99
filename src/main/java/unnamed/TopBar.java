/*
 * Draws a header bar, made of a tiled background, an activity icon, the current tab's icon and the
 * GPS status, and then lets the current tab's View paint beneath it; it also forwards key presses
 * and releases to that View. Tabs are picked by currentIndex, which starts at 2, so paint and the
 * key handlers need tabCount to be at least 3. The bar is redrawn only while needsUpdate is set by
 * loadIcons, invalidate or setCurrentIndex, and not while core.hidden is true; the tab's View is
 * painted on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TopBar {

    private View[] tabs;

    public int currentIndex;
    private int width, height;
    /**
     * activityIcon is loaded anew on each bar redraw and dropped once drawn; background is built
     * by setSize.
     */
    private Image activityIcon, background;
    private Image[] icons;
    private boolean needsUpdate;
    /**
     * Keeps its last value between redraws, because it is decided only when the bar is redrawn.
     */
    private boolean compact = false;

    private AppCore core;

    public TopBar(int tabCount, AppCore core) {
        this.core = core;
        this.currentIndex = 2;
        this.tabs = new View[tabCount];
        this.icons = new Image[tabCount];
    }

    public final void loadIcons() {
        // Icon i is read from file top(i+1).png, so top1.png goes to index 0. A failed load is
        // retried once after a garbage collection; a second failure is logged and leaves that icon
        // null, which paintBar skips.
        for (int i = icons.length - 1; i >= 0; i--) {
            try {
                icons[i] = Image.createImage("/icons/top" + (i + 1) + ".png");
            } catch (Throwable first) {
                System.gc();

                try {
                    icons[i] = Image.createImage("/icons/top" + (i + 1) + ".png");
                } catch (Throwable e) {
                    MapCanvas.logError(" loadPTH " + i + " " +
                                             e.toString());
                }
            }
        }
        needsUpdate = true;

    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        try {

            // The strip is tiled across the full width, each copy starting at x.
            Image strip = Image.createImage("/icons/topbar.png");

            // The background is as wide as the bar and as tall as one strip. With width 240 and a
            // 64-pixel strip, copies start at 0, 64, 128 and 192, and the last one is cut off at
            // the right edge.
            background = Image.createImage(width, strip.getHeight());
            int stripWidth = strip.getWidth();
            Graphics g = background.getGraphics();
            for (int x = 0; x < width; x += stripWidth) {
                g.drawImage(strip, x, 0,
                            Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception e) {
            MapCanvas.logError(" topbar " + e.toString());
        }

    }

    public final void setTab(View view, int index) {
        tabs[index] = view;
    }

    public final void paint(Graphics g) {
        if (!core.hidden && needsUpdate) {
            // Tab 1 on a full-screen canvas is compact: no bar is drawn and the tab may use the
            // full height.
            if (currentIndex == 1 && core.canvas.fullScreen) {
                this.compact = true;
            } else {
                this.compact = false;

                paintBar(g);
            }

        }
        // The tab is clipped to start below the 30-pixel bar, or at the top when compact; the clip
        // is set on every paint, even when the bar is not redrawn.
        if (this.compact) {
            g.setClip(0, 0, width, height);
        } else {
            g.setClip(0, 30, width, height);
        }

        if (tabs[currentIndex] != null) {
            tabs[currentIndex].paint(g);
        }

    }

    public final void keyReleased(int keyCode, int gameAction) {

        if (tabs[currentIndex] != null) {
            tabs[currentIndex].onKeyRelease(keyCode, gameAction);
        }
    }

    public final void keyPressed(int keyCode) {
        if (tabs[currentIndex] != null) {
            tabs[currentIndex].onKeyPress(keyCode);
        }
    }

    private void paintBar(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
        }

        // The first icon starts 5 pixels in with a compact layout, and 25 pixels in otherwise.
        int iconX = core.compactLayout ?
                5 : 25;
        try {
            // Each activity name has its own icon file; a name without a branch here loads no
            // icon, and since activityIcon is reset after each draw, none is drawn.
            if (core.activity.equals("")) {
                activityIcon = null;
            } else if (core.activity.equals("Hiking")) {
                activityIcon = Image.createImage("/icons/act_hike.png");
            } else if (core.activity.equals("Mountainbiking")) {
                activityIcon = Image.createImage("/icons/act_mtb.png");
            } else if (core.activity.equals("Cycling")) {
                activityIcon = Image.createImage("/icons/act_bike.png");
            } else if (core.activity.equals("Walking")) {
                activityIcon = Image.createImage("/icons/act_walk.png");
            } else if (core.activity.equals("Running")) {
                activityIcon = Image.createImage("/icons/act_run.png");
            } else if (core.activity.equals("Cross-Country Skiing")) {
                activityIcon = Image.createImage("/icons/act_crski.png");
            } else if (core.activity.equals("Alpine Skiing")) {
                activityIcon = Image.createImage("/icons/act_ski.png");
            } else if (core.activity.equals("Snowmobile")) {
                activityIcon = Image.createImage("/icons/act_snowmobile.png");
            } else if (!core.activity.equals("Ski Touring")) {
                core.activity.equals("Other activity");
            }
            if (activityIcon != null) {
                g.drawImage(activityIcon, iconX, (background.getHeight() / 2),
                            Graphics.LEFT | Graphics.VCENTER);
                // Each drawn icon moves iconX right by its width plus a 2-pixel gap, so the tab
                // icon and the GPS status follow it.
                iconX += activityIcon.getWidth() + 2;
                activityIcon = null;
            }

            if (icons[currentIndex] != null) {
                g.drawImage(icons[currentIndex], iconX, (background.getHeight() / 2),
                            Graphics.LEFT | Graphics.VCENTER);
                iconX += icons[currentIndex].getWidth() + 2;
            }
            core.canvas.drawGpsStatus(g, iconX,
                    (background.getHeight() / 2));
        } catch (Exception e1) {
            MapCanvas.logError(" actionicon " + e1.toString());
        }
        // Cleared even if drawing threw, so the bar is not redrawn until the next invalidate.
        needsUpdate = false;
    }

    public final void invalidate() {
        needsUpdate = true;
    }

    /**
     * Switching tabs marks the bar for redraw so the new tab's icon and clip take effect on the
     * next paint.
     */
    public final void setCurrentIndex(int index) {

        System.gc();
        this.currentIndex = index;

        invalidate();

    }
}
