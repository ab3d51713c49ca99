package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import evvivex.MainMidlet;

public final class AppConfig extends BrowserHost {
    private static String mainPageUrl = "http://services-1-eu.services.example?s=eu&l=de&c=CLIENT_ID&v=0.76";
    
    private static Hashtable settings;
    
    private MainMidlet midlet;
    
    static {
        settings = new Hashtable();
            settings.put("menuCmdBack", "Back");
            settings.put("menuCmdCancel", "Cancel");
            settings.put("menuCmdClose", "Close");
            settings.put("menuCmdEdit", "Edit");
            settings.put("menuCmdMainPage", "Main Page");
            settings.put("menuCmdNext", "Go Forward");
            settings.put("menuCmdOpen", "Open");
            settings.put("menuCmdSelect", "Select");
            settings.put("statusLoading", "Loading");
            settings.put("statusStringGetting", "Getting");
            settings.put("statusStringimages", "images");
            
            settings.put("mainPageParams", "");
            settings.put("mainPage", mainPageUrl);
            
            settings.put("use_tunneling", new Boolean(false));
    }
    
    public AppConfig(MainMidlet midlet, String url) {
        // The URL is stored in a static field and in the shared table, so the latest instance
        // decides the main page for all of them.
        mainPageUrl = url;
        settings.put("mainPage", mainPageUrl);
        
        this.midlet = midlet;
        Browser browser = openBrowser();
        browser.openMainPage();
    }
    
    /**
     * Returning false leaves back handling to the caller; only the close command is acted on here.
     */
    public final boolean isBackHandled() {
        return false;
    }
    
    public final void handleCommand(Command cmd) {
        if (cmd == closeCommand) {
            midlet.showMainScreen();
        }
    }
    
    public final Hashtable getStrings() {
        return settings;
    }
    
    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }
}
