/*
 * Canvas for the browser: it paints the current page, shifted by its scroll offsets and clipped to
 * the area above a one-line status bar, plus a proportional scrollbar when the content is taller
 * than that area. The status line shows page progress or the count of images being fetched, with
 * its wording taken from the browser's settings strings. Key presses map game actions to focus
 * moves and paging; FIRE passes the command matching the focused item's kind to commandAction and
 * returns, while the other handled keys end with a command refresh and a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The browser's screen: the page scrolled by its offsets, a scrollbar when it is taller than the
 * view, and a status line below. UP/DOWN move the focus, LEFT/RIGHT page, FIRE acts on the
 * focused item.
 */
public final class BrowserScreen extends MenuScreen {
    private static final Font statusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public BrowserScreen(Display display) {
        super("");
        this.display = display;
        this.viewWidth = getWidth();
        // The view leaves the status font's height plus 2 pixels for the status bar.
        this.viewHeight = getHeight() - statusFont.getHeight() - 2;
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, getHeight());
        LayoutBlock page = this.page;
        if (page != null) {
            // Clipping to the view keeps page drawing out of the status bar; scrollY is negated
            // for the scrollbar, so scrolling down makes it negative.
            g.setClip(0, 0, width, this.viewHeight);
            g.translate(page.scrollX, page.scrollY);
            page.paint(g);
            g.translate(-page.scrollX, -page.scrollY);
            g.setClip(0, 0, width, getHeight());
            if (page.contentHeight > this.viewHeight) {
                g.setColor(0x808080);
                // E.g. viewHeight 200, contentHeight 800, scrollY -400: the bar starts at y 100
                // and is 50 pixels tall.
                g.fillRect(width - 5, -page.scrollY * this.viewHeight / page.contentHeight, 4, this.viewHeight * this.viewHeight / page.contentHeight);
            }
        }
        g.setColor(0xd3d3d3);
        g.fillRect(0, this.viewHeight, width, getHeight() - this.viewHeight);
        g.setColor(0);
        g.setFont(statusFont);
        String status = "";
        // Page progress takes precedence over image fetching; when neither is active the status
        // text is empty.
        if (this.browser.loading) {
            status = this.browser.getSetting("statusLoading") + " " + this.browser.getProgress();
        } else if (this.browser.isLoadingImages()) {
            status = this.browser.getSetting("statusStringGetting") + " " + this.browser.getImageCount() + " " + this.browser.getSetting("statusStringimages");
        }
        g.drawString(status, 2, this.viewHeight + 1, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // Without a page there is nothing to focus or scroll, so every key is ignored.
        if (this.page == null) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                selectPrevious();
                break;
            case Canvas.DOWN:
                selectNext();
                break;
            case Canvas.LEFT:
                scrollLeft();
                break;
            case Canvas.RIGHT:
                scrollRight();
                break;
            case Canvas.FIRE: {
                // The focused item decides the command: a link opens, an editable choice edits and
                // a button selects; other items do nothing.
                Choice item = FocusNavigator.getInstance().current();
                if (item instanceof LinkItem) {
                    commandAction(this.openCommand, this);
                } else if (item instanceof EditableChoice) {
                    commandAction(this.editCommand, this);
                } else if (item instanceof Button) {
                    commandAction(this.selectCommand, this);
                }
                return;
            }
            default:
                return;
        }
        // Handled moves and pages refresh the commands for the newly focused item before the
        // repaint.
        updateCommands();
        repaint();
    }
}
