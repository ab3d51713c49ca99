package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Host of one browser session: the browser's strings and settings, the display and the Close
 * command, which the browser hands back to handleCommand when it closes.
 */
public abstract class BrowserHost {
    /**
     * Built in a field initializer, so getStrings runs before the subclass constructor body. It
     * must already return the strings, including "menuCmdClose", at that point.
     */
    public final Command closeCommand = new Command((String) getStrings().get("menuCmdClose"), Command.EXIT, 1);

    public abstract Hashtable getStrings();

    public abstract Display getDisplay();

    public abstract boolean isBackHandled();

    public abstract void handleCommand(Command cmd);

    public Browser openBrowser() {
        return Browser.open(this);
    }
}
