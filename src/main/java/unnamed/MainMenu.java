/*
 * Runs a menu as a stack of ListMenu screens, where only the top screen is painted and receives
 * keys. The bottom screen is a CarouselView of item set 0, built on demand by paint or
 * onKeyRelease when the stack is empty. Deeper screens are SubMenuBox instances of other item
 * sets. While the canvas overlay menu is open, every key goes to the overlay. Otherwise,
 * navigation keys go to the top screen, and other keys act on its selected label: they push or pop
 * screens, switch app.screens, flip settings kept in app fields and AppCore.settings, or call
 * app.menuAction. setSize must run before the first screen is built.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * width, height and app are inherited from View; the constructor sets app and setSize sets the two
 * sizes, and nearly every method reads all three.
 */
public final class MainMenu extends View {
    /**
     * Label and menu title are read from the top screen on each selection; only the fallback
     * branch passes them on, to app.menuAction.
     */
    private String lastLabel = "";
    private String lastMenuTitle = "";
    /**
     * Left inset of every screen, fixed at 30 by setSize; it stays 0 for any screen built before
     * setSize runs.
     */
    private int itemX;
    /**
     * Vertical item position for SubMenuBox screens, derived from height in setSize; CarouselView
     * never receives it.
     */
    private int itemY;
    /**
     * The bottom element is the carousel; the stack size decides whether a back key pops or closes
     * the menu, and which soft-key images paintSoftKeys draws.
     */
    private Vector screenStack = new Vector(3, 1);

    public MainMenu(AppCore core) {
        this.screenStack = new Vector(3, 1);
        this.app = core;
    }

    /**
     * Items sit 27 pixels above the bottom edge.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.itemX = 30;
        // Example: a height of 320 gives itemY 293. Only screens built after this call use the new
        // values; screens already on the stack keep their old size.
        this.itemY = height - 27;
    }

    public final synchronized void paint(Graphics graphics) {
        this.paintBackground(graphics);
        // The carousel is built from whatever item set 0 holds at the first paint, using the size
        // from setSize.
        if (this.screenStack.size() == 0) {
            this.screenStack.addElement(new CarouselView(this.width, this.height, this.itemX, this.app.getMenuItems(0), this));
        }

        if (this.screenStack.size() > 0) {
            ((ListMenu)this.screenStack.lastElement()).paint(graphics);
            // Soft keys are drawn after the screen so the bar covers the screen's bottom edge.
            this.paintSoftKeys(graphics);
        }

        // The overlay is drawn last, over both the menu and the soft-key bar.
        if (this.app.canvas.menuOpen) {
            this.app.canvas.drawMenuOverlay(graphics);
        }

    }

    public final void onKeyRelease(int keyCode, int gameAction) {
        // While the overlay is open, every key goes to the canvas and the stack is left untouched.
        if (this.app.canvas.menuOpen) {
            this.app.canvas.onKeyRelease(keyCode, gameAction);
        } else {
            if (this.screenStack.size() == 0) {
                // With an empty stack the key only builds the carousel and is consumed; it is not
                // also delivered to the new screen.
                this.screenStack.addElement(new CarouselView(this.width, this.height, this.itemX, this.app.getMenuItems(0), this));
                return;
            }

            // navigation and digit keys go to the open menu
            if (gameAction != Canvas.UP && gameAction != Canvas.DOWN && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && (keyCode <= 41 || keyCode >= 58)) {
                // Reached for keys with no arrow game action whose codes lie outside 42 to 57;
                // code -7 leaves one level, and closes the whole menu instead of popping when only
                // the carousel is left.
                if (keyCode == -7) {
                    if (this.screenStack.size() <= 1) {
                        this.app.closeMenu();
                        return;
                    }

                    this.popScreen();
                    // returnToMap is a one-shot flag: it is cleared before app.screens switches to
                    // index 1, the same index the Map label selects.
                    if (this.app.returnToMap) {
                        this.app.returnToMap = false;
                        this.app.screens.setCurrentIndex(1);
                    }
                } else {
                    // Codes -11 and -8 take the else branch further down, which behaves like -7;
                    // any other key not matched here is ignored.
                    if (keyCode != -11 && keyCode != -8) {
                        if (keyCode == -6 || gameAction == Canvas.FIRE) {
                            // On the carousel alone, -6 opens the canvas overlay menu (5, 1)
                            // instead of activating the item, while FIRE, or -6 on a deeper
                            // screen, activates the selected label.
                            if (this.screenStack.size() == 1 && keyCode == -6 && gameAction != Canvas.FIRE) {
                                this.app.canvas.openMenu(5, 1);
                            } else {
                                // Label and title are read before any branch pops, since popping
                                // changes which screen is on top.
                                this.lastLabel = ((ListMenu)this.screenStack.lastElement()).selectedItem;
                                this.lastMenuTitle = ((ListMenu)this.screenStack.lastElement()).title;
                                // Only one level is popped; if the carousel itself held Back or
                                // Close, the stack becomes empty and the next paint or key release
                                // rebuilds it.
                                if (this.lastLabel.equals("Back") || this.lastLabel.equals("Close")) {
                                    this.popScreen();
                                } else if (this.lastLabel.equals("Statistics")) {
                                    this.app.screens.setCurrentIndex(0);
                                } else if (this.lastLabel.equals("Map")) {
                                    this.app.screens.setCurrentIndex(1);
                                } else if (this.lastLabel.equals("Route")) {
                                    // Each submenu label maps to a fixed item set: Route 1,
                                    // Settings 2, GPS 6, General 7, System 8, Map Data 5, Info 4,
                                    // recording setup 10, routes 11.
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(1), this, this.app.menuTheme));
                                } else if (this.lastLabel.equals("Settings")) {
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(2), this, this.app.menuTheme));
                                } else if (this.lastLabel.equals("GPS")) {
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(6), this, this.app.menuTheme));
                                } else if (this.lastLabel.equals("General")) {
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(7), this, this.app.menuTheme));
                                } else if (this.lastLabel.equals("System")) {
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(8), this, this.app.menuTheme));
                                } else if (this.lastLabel.equals("Map Data")) {
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(5), this, this.app.menuTheme));
                                } else if (this.lastLabel.equals("Info")) {
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(4), this, this.app.menuTheme));
                                } else if (this.lastLabel.equals("Start GPS Recording")) {
                                    // Without recordingConfigured, recording does not start; the
                                    // setup item set 10 is pushed instead.
                                    if (this.app.recordingConfigured) {
                                        this.app.canvas.toggleRecording();
                                    } else {
                                        this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(10), this, this.app.menuTheme));
                                    }
                                } else if (this.lastLabel.equals("Stop GPS Recording")) {
                                    this.app.canvas.toggleRecording();
                                } else if (this.lastLabel.equals("Take a route")) {
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(11), this, this.app.menuTheme));
                                } else if (this.lastLabel.equals("Find a Location")) {
                                    // The search form opens only when server.connected is true; an
                                    // exception while building or showing it gives the same
                                    // message as being offline.
                                    if (this.app.server.connected) {
                                        try {
                                            this.app.display.setCurrent(new SearchForm(this.app, false, "", "", -1, this.app.searchState, null));
                                        } catch (Exception e) {
                                            this.app.messageBox.show(1, 0, "You need a connection to the server to process a search!", true);
                                        }
                                    } else {
                                        this.app.messageBox.show(1, 0, "You need a connection to the server to process a search!", true);
                                    }
                                } else if (this.lastLabel.equals("Additional features")) {
                                    // Same result as pushing a SubMenuBox of item set 12 directly.
                                    this.pushScreen(12, false);
                                } else if (this.lastLabel.equals("Favourites")) {
                                    this.app.showFavourites();
                                } else if (this.lastLabel.equals("Services")) {
                                    this.app.showServices();
                                } else if (this.lastLabel.equals("Purchase Maps & more")) {
                                    this.app.purchaseMaps();
                                } else if (this.lastLabel.equals("More")) {
                                    this.app.canvas.openMenu(5, 1);
                                } else if (this.lastLabel.startsWith("Units:")) {
                                    if (this.app.imperialUnits) {
                                        // The app field and the stored setting are flipped
                                        // together so they stay equal; the stored value is the
                                        // text "true" or "false".
                                        AppCore.settings.put("imperial", "false");
                                        this.app.imperialUnits = false;
                                        this.app.messageBox.show(1, 0, "The application uses now Metric units", false);
                                    } else {
                                        AppCore.settings.put("imperial", "true");
                                        this.app.imperialUnits = true;
                                        this.app.messageBox.show(1, 0, "The application uses now Imperial units", false);
                                    }

                                    // Unit images are reloaded and the stats re-rendered so the
                                    // statistics panel switches units at once, before the menu is
                                    // rebuilt.
                                    this.app.canvas.statsPanel.loadIcons(); // the unit images
                                    this.app.canvas.statsPanel.renderStats();
                                    this.refreshMenu();
                                } else if (this.lastLabel.startsWith("AutoScroll")) {
                                    // Unlike the other toggles here, autoScroll changes only the
                                    // app field and is not written to AppCore.settings.
                                    if (this.app.autoScroll) {
                                        this.app.autoScroll = false;
                                        this.app.messageBox.show(1, 0, "Automatic statistics scrolling is now turned OFF.", true);
                                    } else {
                                        this.app.autoScroll = true;
                                        this.app.messageBox.show(1, 0, "Automatic statistics scrolling is now turned ON.", false);
                                    }

                                    this.refreshMenu();
                                } else if (this.lastLabel.startsWith("AutoConnect")) {
                                    if (this.app.autoConnectGps) {
                                        AppCore.settings.put("autogps", "false");
                                        this.app.autoConnectGps = false;
                                        this.app.messageBox.show(1, 0, "The application will not automatically reconnect to a GPS. You may do this manually in the Quick menu.", false);
                                    } else {
                                        AppCore.settings.put("autogps", "true");
                                        this.app.autoConnectGps = true;
                                        this.app.messageBox.show(1, 0, "Connection to the GPS receiver will be automatically restored if interrupted.", false);
                                    }

                                    // AutoConnect replaces the top screen with item set 6 rather
                                    // than calling refreshMenu.
                                    this.popScreen();
                                    this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(6), this, this.app.menuTheme));
                                } else if (this.lastLabel.startsWith("Backlight")) {
                                    if (this.app.canvas.backlightActive) {
                                        AppCore.settings.put("backlight", "false");
                                        this.app.canvas.backlightActive = false;
                                        this.app.messageBox.show(1, 0, "Permanent backlight is now OFF.", false);
                                        // Only the switch to off calls flashBacklight(0);
                                        // switching on changes the flag alone.
                                        this.app.display.flashBacklight(0);
                                    } else {
                                        AppCore.settings.put("backlight", "true");
                                        this.app.canvas.backlightActive = true;
                                        this.app.messageBox.show(1, 0, "Permanent backlight is now ON.", false);
                                    }

                                    this.refreshMenu();
                                } else if (this.lastLabel.startsWith("Offtrack")) {
                                    if (this.app.offtrackWarnings) {
                                        AppCore.settings.put("offtrack", "false");
                                        this.app.offtrackWarnings = false;
                                        this.app.messageBox.show(1, 0, "Off-track warnings are now disabled.", false);
                                    } else {
                                        AppCore.settings.put("offtrack", "true");
                                        this.app.offtrackWarnings = true;
                                        this.app.messageBox.show(1, 0, "You will receive a message whenever you are off-track.", false);
                                    }

                                    this.refreshMenu();
                                } else {
                                    // Any label not matched above goes to app.menuAction with the
                                    // title of its menu, and the top screen is then popped, so the
                                    // action returns one level up.
                                    this.app.menuAction(this.lastLabel, this.lastMenuTitle);
                                    this.popScreen();
                                }
                            }
                        }

                    } else {
                        // Same as the -7 branch: close at the carousel, otherwise pop and honour
                        // returnToMap.
                        if (this.screenStack.size() <= 1) {
                            this.app.closeMenu();
                            return;
                        }

                        this.popScreen();
                        if (this.app.returnToMap) {
                            this.app.returnToMap = false;
                            this.app.screens.setCurrentIndex(1);
                        }
                    }
                }
            } else {
                ((ListMenu)this.screenStack.lastElement()).handleKey(keyCode, gameAction);
            }

        }
    }

    /**
     * Replaces the top screen with a new SubMenuBox of item set 8, so the toggle labels are read
     * again from app.getMenuItems after a setting changes.
     */
    private void refreshMenu() {
        this.popScreen();
        this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(8), this, this.app.menuTheme));
    }

    /**
     * Fills the band from y 30 down to 25 pixels above the bottom; with a height of 320 the
     * rectangle is 265 pixels tall, leaving the top 30 and bottom 25 pixels unpainted here.
     */
    private void paintBackground(Graphics graphics) {
        graphics.setColor(202, 210, 195);
        graphics.fillRect(0, 30, this.width, this.height - 30 - 25);
    }

    private void paintSoftKeys(Graphics graphics) {
        graphics.setFont(AppCore.softKeyFont);
        // Centring on the height minus half the image height puts the bar's bottom edge on the
        // screen's bottom edge.
        graphics.drawImage(AppCore.softKeyBar, this.width / 2, this.height - AppCore.softKeyBar.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        // && binds tighter than ||, so the submenu key images appear whenever the stack is deeper
        // than the carousel or the overlay is open; otherwise the main-menu images are drawn.
        if (this.screenStack != null && this.screenStack.size() > 1 || this.app.canvas.menuOpen) {
            graphics.drawImage(AppCore.subMenuLeftKey, 0, this.height - AppCore.subMenuLeftKey.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(AppCore.subMenuRightKey, this.width, this.height - AppCore.subMenuRightKey.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            graphics.drawImage(AppCore.mainMenuRightKey, this.width, this.height - AppCore.mainMenuRightKey.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
            graphics.drawImage(AppCore.mainMenuLeftKey, 0, this.height - AppCore.mainMenuLeftKey.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        graphics.setColor(40, 73, 7);
        if (this.screenStack != null && this.screenStack.size() > 0) {
            // layoutMode 0, 1 and 2 choose the centre icon; any other value draws none.
            if (((ListMenu)this.screenStack.lastElement()).layoutMode == 0) {
                graphics.drawImage(AppCore.gridModeIcon, this.width / 2, this.height - AppCore.gridModeIcon.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (((ListMenu)this.screenStack.lastElement()).layoutMode == 1) {
                graphics.drawImage(AppCore.listModeIcon, this.width / 2, this.height - AppCore.listModeIcon.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (((ListMenu)this.screenStack.lastElement()).layoutMode == 2) {
                graphics.drawImage(AppCore.rotateModeIcon, this.width / 2, this.height - AppCore.rotateModeIcon.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /**
     * Public entry for pushing an item set; carousel chooses a CarouselView, which takes no itemY
     * or theme, over a SubMenuBox.
     */
    public final void pushScreen(int menuIndex, boolean carousel) {
        if (carousel) {
            this.screenStack.addElement(new CarouselView(this.width, this.height, this.itemX, this.app.getMenuItems(menuIndex), this));
        } else {
            this.screenStack.addElement(new SubMenuBox(this.width, this.height, this.itemX, this.itemY, this.app.getMenuItems(menuIndex), this, this.app.menuTheme));
        }

    }

    private void popScreen() {
        // Callers must keep the stack non-empty, since removeElementAt(-1) throws
        // ArrayIndexOutOfBoundsException.
        this.screenStack.removeElementAt(this.screenStack.size() - 1);
    }
}
