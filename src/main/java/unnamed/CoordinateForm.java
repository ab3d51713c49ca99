/*
 * Lets the user type a map position in one of several formats and moves the owner's map to it. The
 * format popup's selected index doubles as the mode. itemStateChanged reads it and updateFields
 * rebuilds the form with the matching fields. commandAction re-reads it, parses those fields into
 * decimal degrees, checks the range, applies the hemisphere popups and hands the result to
 * owner.canvas before returning to the main screen. A parse failure or an out-of-range value
 * rebuilds the same form with an error line instead.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class CoordinateForm extends Form
    implements CommandListener, ItemStateListener
{

    /**
     * Builds every text field once, and updateFields only appends the subset the mode needs, so
     * typed values survive format switches. The widths cap input at three digits for longitude
     * degrees and two for latitude degrees, minutes and seconds.
     */
    public CoordinateForm(AppCore core)
    {
        super("Enter Coordinates");
        formatChoice = new ChoiceGroup("Supportet Formats", Choice.POPUP);
        latitudeChoice = new ChoiceGroup("Latitude", Choice.POPUP, new String[] {
            "N", "S"
        }, null);
        longitudeChoice = new ChoiceGroup("Longitude", Choice.POPUP, new String[] {
            "E", "W"
        }, null);
        mode = 0;
        lonDecimal = new TextField("dec", "", 10, TextField.DECIMAL);
        lonDegrees = new TextField("deg", "", 3, TextField.NUMERIC);
        lonMinutes = new TextField("min", "", 2, TextField.NUMERIC);
        lonSeconds = new TextField("sec", "", 2, TextField.NUMERIC);
        eastField = new TextField("East", "", 6, TextField.NUMERIC);
        latDecimal = new TextField("dec", "", 10, TextField.DECIMAL);
        latDegrees = new TextField("deg", "", 2, TextField.NUMERIC);
        latMinutes = new TextField("min", "", 2, TextField.NUMERIC);
        latSeconds = new TextField("sec", "", 2, TextField.NUMERIC);
        northField = new TextField("North", "", 6, TextField.NUMERIC);
        openCommand = new Command("Open", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        owner = core;
        formatChoice.append("Decimal Degrees", null);
        formatChoice.append("Degrees, Minutes, Seconds", null);
        formatChoice.append("Degrees, Decimal Minutes", null);
        // The fourth format is offered only when the owner uses grid coordinates, and then it
        // starts selected; otherwise modes run from 0 to 2 and case 3 cannot be reached.
        if(owner.gridCoordinates)
        {
            formatChoice.append("CH1903", null);
            formatChoice.setSelectedIndex(3, true);
            mode = 3;
        }
        setItemStateListener(this);
        // Runs after mode is settled, so the first layout matches the preselected format.
        updateFields(0);
    }

    /**
     * Rebuilds the items for the current mode; error == 1 adds an error line above the format
     * choice.
     */
    private void updateFields(int error)
    {
        removeCommand(openCommand);
        removeCommand(cancelCommand);
        // The format choice and text fields are reused objects, and an LCDUI item may belong to
        // only one form at a time, so they are detached before being appended again.
        if(size() > 0)
        {
            while(size() > 0) 
                delete(0);
            deleteAll();
        }
        switch(error)
        {
        case 1:
            append(new StringItem("", "Incorrect GPS position!"));
            break;
        }
        append(formatChoice);
        // Mode 2 reuses the decimal fields for decimal minutes, so the same box holds degrees in
        // mode 0 and minutes in mode 2; only the labels change.
        switch(mode)
        {
        case 0:
            append(longitudeChoice);
            lonDecimal.setLabel("Decimal Degrees");
            append(lonDecimal);
            append(latitudeChoice);
            latDecimal.setLabel("Decimal Degrees");
            append(latDecimal);
            break;

        case 1:
            append(longitudeChoice);
            lonDegrees.setLabel("Degrees");
            append(lonDegrees);
            lonMinutes.setLabel("Minutes");
            append(lonMinutes);
            lonSeconds.setLabel("Seconds");
            append(lonSeconds);
            append(latitudeChoice);
            latDegrees.setLabel("Degrees");
            append(latDegrees);
            latMinutes.setLabel("Minutes");
            append(latMinutes);
            latSeconds.setLabel("Seconds");
            append(latSeconds);
            break;

        case 2:
            append(longitudeChoice);
            lonDegrees.setLabel("Degrees");
            append(lonDegrees);
            lonDecimal.setLabel("Decimal Minutes");
            append(lonDecimal);
            append(latitudeChoice);
            latDegrees.setLabel("Degrees");
            append(latDegrees);
            latDecimal.setLabel("Decimal Minutes");
            append(latDecimal);
            break;

        case 3:
            append(eastField);
            append(northField);
            break;
        }
        // Commands are removed at the start and added back last, so each stays registered once
        // however often the form is rebuilt.
        setCommandListener(this);
        addCommand(openCommand);
        addCommand(cancelCommand);
    }

    public final void itemStateChanged(Item item)
    {
        if(item == formatChoice)
        {
            // Switching format clears nothing; the text fields keep their contents and just move
            // in or out of the form.
            mode = formatChoice.getSelectedIndex();
            updateFields(0);
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // OK is Open and BACK is Cancel, as set in the constructor.
        if(command.getCommandType() == Command.OK)
        {
            double lat = 0.0D;
            double lon = 0.0D;
            mode = formatChoice.getSelectedIndex();
            try
            {
                double wgs84[];
                switch(mode)
                {
                case 0:
                    lat = Double.parseDouble(latDecimal.getString());
                    lon = Double.parseDouble(lonDecimal.getString());
                    break;

                case 1:
                    // Example: 47, 22 and 30 give 47 + 22/60 + 30/3600 = 47.375. An empty field
                    // makes parseDouble throw, which lands in the catch below.
                    lat = Double.parseDouble(latDegrees.getString()) + Double.parseDouble(latMinutes.getString()) / 60D + Double.parseDouble(latSeconds.getString()) / 3600D;
                    lon = Double.parseDouble(lonDegrees.getString()) + Double.parseDouble(lonMinutes.getString()) / 60D + Double.parseDouble(lonSeconds.getString()) / 3600D;
                    break;

                case 2:
                    // Example: degrees 8 and decimal minutes 32.4 give 8 + 32.4/60 = 8.54.
                    lat = Double.parseDouble(latDegrees.getString()) + Double.parseDouble(latDecimal.getString()) / 60D;
                    lon = Double.parseDouble(lonDegrees.getString()) + Double.parseDouble(lonDecimal.getString()) / 60D;
                    break;

                case 3:
                    // Northing is passed first and easting second; the returned array holds
                    // latitude at 0 and longitude at 1.
                    wgs84 = GeoMath.ch1903ToWgs84(Double.parseDouble(northField.getString()), Double.parseDouble(eastField.getString()));
                    lat = wgs84[0];
                    lon = wgs84[1];
                    break;
                }
            }
            catch(Exception exception)
            {
                // The error rebuild keeps the chosen mode and the typed values.
                updateFields(1);
                return;
            }
            // The range is checked on the raw value, so a typed sign still counts here, but the
            // popups below replace it: N and E give positive, S and W negative. For example, -12.5
            // with N becomes 12.5.
            if(lat < -90D || lat > 90D || lon < -180D || lon > 180D)
            {
                updateFields(1);
                return;
            }
            if(latitudeChoice.getSelectedIndex() == 0)
                lat = Math.abs(lat);
            else
                lat = Math.abs(lat) * -1D;
            if(longitudeChoice.getSelectedIndex() == 0)
                lon = Math.abs(lon);
            else
                lon = Math.abs(lon) * -1D;
            owner.canvas.setPosition(lat, lon, false);
            owner.screens.setCurrentIndex(1);
            owner.showMainScreen();
        }
        // Cancel leaves the map position unchanged.
        if(command.getCommandType() == Command.BACK)
            owner.showMainScreen();
    }

    private ChoiceGroup formatChoice;
    private ChoiceGroup latitudeChoice;
    private ChoiceGroup longitudeChoice;
    /**
     * Index of the selected format: 0 decimal degrees, 1 degrees-minutes-seconds, 2 degrees and
     * decimal minutes, 3 CH1903 grid.
     */
    private int mode;
    private TextField lonDecimal;
    private TextField lonDegrees;
    private TextField lonMinutes;
    private TextField lonSeconds;
    private TextField eastField;
    private TextField latDecimal;
    private TextField latDegrees;
    private TextField latMinutes;
    private TextField latSeconds;
    private TextField northField;
    private Command openCommand;
    private Command cancelCommand;
    private AppCore owner;
}
