package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The list of maps the server offers (the core's mapInfos); choosing one asks the server for that
 * map's data, which makes it the current map.
 */
public final class MapSelectForm extends SelectForm implements CommandListener {
    private AppCore app;
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public MapSelectForm(AppCore app, boolean allMaps, boolean unused) {
        super(allMaps ? "All maps" : "Maps here", Choice.IMPLICIT, Styles.defaultStyle);
        this.app = app;
        for (int i = 0; i < app.mapInfos.size(); i++) {
            // Row i of the list is mapInfos element i, and commandAction relies on this to find
            // the id.
            append(((MapInfo) app.mapInfos.elementAt(i)).label, null, Styles.defaultStyle);
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any command, Back included, ends on the main screen.
        if (command == SELECT_COMMAND && getSelectedIndex() != -1) {
            // An empty pendingMap marks a switch in progress. chooseMapTile starts no other switch
            // while it is set.
            app.pendingMap = new MapInfo();
            app.server.sendMapData(1, 2, false, 0.0D, 0.0D, ((MapInfo) app.mapInfos.elementAt(getSelectedIndex())).id, "", "");
        }
        app.showMainScreen();
    }
}
