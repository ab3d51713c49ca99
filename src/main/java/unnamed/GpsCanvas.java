package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Themed screen: the title in Styles.titleStyle on top and the body panel statusBar below it,
 * scrolled inside the rest of the screen. Keys go to the body; the focused item's command is
 * added to the screen and sent to the screen's CommandListener.
 */
public abstract class GpsCanvas extends Canvas {
    public LayoutPanel statusBar;
    private MultiLineTextItem titleItem;
    private CommandListener listener;

    /**
     * The style and the flag are not used by the screen itself (SelectForm passes false).
     */
    public GpsCanvas(String title, ScreenElement style, boolean flag) {
        setTitle(title);
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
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
    public void loadAttributes(ScreenElement style) {
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return statusBar != null && statusBar.isSelectKey(keyCode, gameAction);
    }

    protected void keyPressed(int keyCode) {
        if (handleKey(keyCode, getGameAction(keyCode))) {
            repaint();
        }
    }

    protected void showNotify() {
        Styles.activeRenderer = this;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        int top = 0;
        String title = getTitle();
        if (title != null) {
            if (titleItem == null) {
                titleItem = new MultiLineTextItem(null, title, Styles.titleStyle);
            } else if (!title.equals(titleItem.text)) {
                titleItem.setText2(title);
            }
            top = titleItem.getHeight(width, width);
        }
        if (statusBar != null) {
            statusBar.setViewport(top, height);
            g.setClip(0, top, width, height - top);
            statusBar.paint(0, top, 0, width, g);
            g.setClip(0, 0, width, height);
        }
        if (title != null) {
            titleItem.paint(0, 0, 0, width, g);
        }
    }
}
