package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TopBar {

    private View[] tabs;

    public int currentIndex;
    private int width, height;
    private Image actionicon, background;
    private Image[] icons;
    private boolean needsUpdate;
    private boolean compact = false;

    private MainMidlet2 midlet;

    public TopBar(int tabs, MainMidlet2 midlet) {
        this.midlet = midlet;
        // Starts on tab 2, so the bar must be created with at least three tabs.
        this.currentIndex = 2;
        this.tabs = new View[tabs];
        this.icons = new Image[tabs];
    }

    public final void loadIcons() {
        // On a failed load, memory is freed once and the load is retried before the error is
        // logged.
        for (int s = icons.length - 1; s >= 0; s--) {
            try {
                icons[s] = Image.createImage("/icons/top" + (s + 1) + ".png");
            } catch (Throwable m) {
                System.gc();

                try {
                    icons[s] = Image.createImage("/icons/top" + (s + 1) + ".png");
                } catch (Throwable e) {
                    MapCanvas.logError(" loadPTH " + s + " " +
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

            // The strip is tiled across the full width, each copy starting at x=p.
            Image src = Image.createImage("/icons/topbar.png");

            background = Image.createImage(width, src.getHeight());
            int sw = src.getWidth();
            javax.microedition.lcdui.Graphics g = background.getGraphics();
            for (int p = 0; p < width; p += sw) {
                g.drawImage(src, p, 0,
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
        if (!midlet.hidden && needsUpdate) {
            // Tab 1 in full screen mode hides the bar; compact lets the tab paint from the top
            // instead of below the 30 pixel bar.
            if (currentIndex == 1 && midlet.canvas.fullScreen) {
                this.compact = true;
            } else {
                this.compact = false;

                paintActivity(g);
            }

        }
        if (this.compact) {
            g.setClip(0, 0, width, height);
        } else {
            g.setClip(0, 30, width, height);
        }

        if (tabs[currentIndex] != null) {
            tabs[currentIndex].paint(g);
        }

    }

    public final void pointerPressed(int index, int localY) {

        if (tabs[currentIndex] != null) {
            tabs[currentIndex].onKeyRelease(index, localY);
        }
    }

    public final void keyPressed(int keyCode) {
        if (tabs[currentIndex] != null) {
            tabs[currentIndex].onKeyPress(keyCode);
        }
    }

    private void paintActivity(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
        }

        int back = 0;

        // Icons start at x=5 in the compact layout and x=25 otherwise; each drawn icon moves the
        // text right by its width plus 2.
        int iconX = midlet.compactLayout ?
                5 : 25;
        try {
            if (midlet.activity.equals("")) {
                actionicon = null;
            } else if (midlet.activity.equals("Hiking")) {
                actionicon = Image.createImage("/icons/act_hike.png");
            } else if (midlet.activity.equals("Mountainbiking")) {
                actionicon = Image.createImage("/icons/act_mtb.png");
            } else if (midlet.activity.equals("Cycling")) {
                actionicon = Image.createImage("/icons/act_bike.png");
            } else if (midlet.activity.equals("Walking")) {
                actionicon = Image.createImage("/icons/act_walk.png");
            } else if (midlet.activity.equals("Running")) {
                actionicon = Image.createImage("/icons/act_run.png");
            } else if (midlet.activity.equals("Cross-Country Skiing")) {
                actionicon = Image.createImage("/icons/act_crski.png");
            } else if (midlet.activity.equals("Alpine Skiing")) {
                actionicon = Image.createImage("/icons/act_ski.png");
            } else if (midlet.activity.equals("Snowmobile")) {
                actionicon = Image.createImage("/icons/act_snowmobile.png");
            } else if (!midlet.activity.equals("Ski Touring")) {
                midlet.activity.equals("Other activity");
            }
            if (actionicon != null) {
                // Uses background's height, so a failed topbar load makes this throw and skips the
                // icons and text.
                g.drawImage(actionicon, iconX, (background.getHeight() / 2),
                            Graphics.LEFT | Graphics.VCENTER);
                iconX += actionicon.getWidth() + 2;
                actionicon = null;
            }

            if (icons[currentIndex] != null) {
                g.drawImage(icons[currentIndex], iconX, (background.getHeight() / 2),
                            Graphics.LEFT | Graphics.VCENTER);
                iconX += icons[currentIndex].getWidth() + 2;
            }
            midlet.canvas.drawGpsStatus(g, iconX,
                    (background.getHeight() / 2));
        } catch (Exception e1) {
            MapCanvas.logError(" actionicon " + e1.toString());
        }
        needsUpdate = false;
    }

    public final void invalidate() {
        needsUpdate = true;
    }

    public final void setCurrentIndex(int index) {

        System.gc();
        this.currentIndex = index;

        invalidate();

    }
}
