/*
 * Supplies the browser host with its UI labels and settings from one static table, then opens a
 * browser on the configured main page as soon as it is constructed. The table is shared by all
 * instances, the constructor rewrites its main page entry before opening, and the Close command
 * hands control back to the midlet's main screen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import evvivex.MainMidlet;

public final class AppConfig extends BrowserHost {
    private static String mainPageUrl = "http://services-1-eu.services.example?s=eu&l=de&c=CLIENT_ID&v=0.76";
    
    /**
     * Values are of mixed types, with labels as Strings and use_tunneling as a Boolean, so readers
     * must cast per key.
     */
    private static Hashtable strings;
    
    private MainMidlet midlet;
    
    static {
        strings = new Hashtable();
            strings.put("menuCmdBack", "Back");
            strings.put("menuCmdCancel", "Cancel");
            strings.put("menuCmdClose", "Close");
            strings.put("menuCmdEdit", "Edit");
            strings.put("menuCmdMainPage", "Main Page");
            strings.put("menuCmdNext", "Go Forward");
            strings.put("menuCmdOpen", "Open");
            strings.put("menuCmdSelect", "Select");
            strings.put("statusLoading", "Loading");
            strings.put("statusStringGetting", "Getting");
            strings.put("statusStringimages", "images");
            
            strings.put("mainPageParams", "");
            strings.put("mainPage", mainPageUrl);
            
            strings.put("use_tunneling", new Boolean(false));
    }
    
    public AppConfig(MainMidlet midlet, String url) {
        // mainPageUrl is static, so each new instance replaces the main page for everyone who
        // reads the shared table.
        mainPageUrl = url;
        strings.put("mainPage", mainPageUrl);
        
        this.midlet = midlet;
        Browser browser = openBrowser();
        browser.openMainPage();
    }
    
    public final boolean isBackHandled() {
        return false;
    }
    
    public final void handleCommand(Command cmd) {
        if (cmd == closeCommand) {
            midlet.showMainScreen();
        }
    }
    
    public final Hashtable getStrings() {
        return strings;
    }
    
    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }
}
