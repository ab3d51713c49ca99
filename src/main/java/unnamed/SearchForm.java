package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks what to search for and of which type, near the map centre ("Search here") or near the GPS
 * position when there is one; the server's results reach the core's onSearchResults.
 */
public final class SearchForm extends Form implements CommandListener {
    private AppCore app;
    private boolean atMapCentre;
    private TextField textField;
    private ChoiceGroup typeChoice;
    private Command searchCommand = new Command("Search", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);

    public SearchForm(AppCore app, boolean atMapCentre, String text, String title, int typeIndex,
            Object state, Object unused) {
        super("Find a Location");
        this.app = app;
        this.atMapCentre = atMapCentre;
        // At most 40 characters.
        textField = new TextField("Search for", text, 40, TextField.ANY);
        typeChoice = new ChoiceGroup("Search in", ChoiceGroup.POPUP, app.poiTypeNames, null);
        // A negative index keeps the choice group's default selection.
        if (typeIndex >= 0) {
            typeChoice.setSelectedIndex(typeIndex, true);
        }
        append(textField);
        append(typeChoice);
        addCommand(searchCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Back only returns to the main screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        app.showMainScreen(); // first, so that a quick answer's list is shown after it
        if (command == searchCommand) {
            MapCanvas map = app.canvas;
            // The GPS position is used only when not searching at the map centre and gpsStatus is
            // above 1; otherwise the map centre.
            boolean nearGps = !atMapCentre && map.gpsStatus > 1;
            app.searchText = textField.getString();
            app.searchMode = false;
            // The same index picks from poiTypeIds, so that array must follow the order of
            // poiTypeNames.
            app.searchTypeIndex = typeChoice.getSelectedIndex();
            app.messageBox.show(5, 0, "Searching...", true);
            app.server.sendSearch(app.searchText, 0, nearGps ? map.gpsLat : map.centerLat,
                    nearGps ? map.gpsLon : map.centerLon, "", app.userId, app.poiTypeIds[app.searchTypeIndex]);
        }
    }
}
