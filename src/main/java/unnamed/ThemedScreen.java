package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Themed screen: the title in Styles.titleStyle on top and the body panel below it,
 * scrolled inside the rest of the screen. Keys go to the body; the focused item's command is
 * added to the screen and sent to the screen's CommandListener.
 */
public abstract class ThemedScreen extends Canvas {
    public LayoutPanel body;
    private MultiLineTextItem titleItem;
    private CommandListener listener;

    /**
     * The style and the flag are not used by the screen itself (SelectForm passes false).
     */
    public ThemedScreen(String title, Style style, boolean flag) {
        setTitle(title);
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        // The listener is kept here as well because fireCommand has to call it, and a Displayable
        // gives no way to read its listener back.
        this.listener = listener;
    }

    public void fireCommand(Command command) {
        if (listener != null) {
            listener.commandAction(command, this);
        }
    }

    public void addMenuCommands(ThemedItem item) {
        if (item.command != null) {
            addCommand(item.command);
        }
    }

    public void removeMenuCommands(ThemedItem item) {
        if (item.command != null) {
            removeCommand(item.command);
        }
    }

    /**
     * Screen attributes of a style; the base screen reads none.
     */
    public void loadAttributes(Style style) {
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return body != null && body.handleKey(keyCode, gameAction);
    }

    protected void keyPressed(int keyCode) {
        if (handleKey(keyCode, getGameAction(keyCode))) {
            repaint();
        }
    }

    protected void showNotify() {
        Styles.activeScreen = this;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        int top = 0;
        String title = getTitle();
        if (title != null) {
            // The title item is built on the first paint that has a title, and its text is only
            // replaced when the title has changed since then.
            if (titleItem == null) {
                titleItem = new MultiLineTextItem(null, title, Styles.titleStyle);
            } else if (!title.equals(titleItem.text)) {
                titleItem.setContentText(title);
            }
            // The title's wrapped height at the full width is where the body starts, so a longer
            // title leaves less room for the body.
            top = titleItem.getHeight(width, width);
        }
        if (body != null) {
            body.setViewport(top, height);
            // The clip keeps body items scrolled above the top from drawing into the title area.
            // It is widened again so the title can paint.
            g.setClip(0, top, width, height - top);
            body.paint(0, top, 0, width, g);
            g.setClip(0, 0, width, height);
        }
        // The title is painted after the body, so it always ends up on top of the body.
        if (title != null) {
            titleItem.paint(0, 0, 0, width, g);
        }
    }
}
