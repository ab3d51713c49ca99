/*
 * Setup screen that chooses how the owner gets GPS positions: a Bluetooth receiver, or the
 * integrated GPS when the platform reports a location API version. rebuild lays out the text, the
 * optional checkbox and the commands from the owner's flags and the stored Bluetooth name.
 * commandAction either opens a device selector or applies the choice, stores it under intgps and
 * restarts the matching source. fromMain decides whether Next leads to the email form or ends
 * setup.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class GpsSettingsForm extends Form
    implements CommandListener
{

    /**
     * Creates only the two commands; owner stays null and rebuild is not called, so the form gets
     * no items.
     */
    public GpsSettingsForm()
    {
        super("GPS receiver");
        searchCommand = new Command("Search", Command.OK, 1);
        nextCommand = new Command("Next", Command.CANCEL, 1);
    }

    /**
     * fromMain marks that setup came from the main flow, which decides where Next leads.
     */
    public GpsSettingsForm(AppCore owner, boolean fromMain)
    {
        super("GPS receiver");
        searchCommand = new Command("Search", Command.OK, 1);
        nextCommand = new Command("Next", Command.CANCEL, 1);
        this.fromMain = fromMain;
        this.owner = owner;
        rebuild();
    }

    /**
     * Used with a picked device: stores the Bluetooth address and name in the shared settings and
     * on the owner before rebuild, which then displays that name.
     */
    public GpsSettingsForm(AppCore owner, String deviceName, String url, boolean fromMain)
    {
        super("GPS receiver");
        searchCommand = new Command("Search", Command.OK, 1);
        nextCommand = new Command("Next", Command.CANCEL, 1);
        this.owner = owner;
        this.fromMain = fromMain;
        AppCore.settings.put("bturl", url);
        AppCore.settings.put("btname", deviceName);
        owner.gpsUrl = url;
        owner.btName = deviceName;
        rebuild();
    }

    private void rebuild()
    {
        // Commands are removed first so repeated rebuilds do not register them twice; Search is
        // removed only when Bluetooth is available, the only case that adds it.
        if(owner.bluetoothAvailable)
            removeCommand(searchCommand);
        removeCommand(nextCommand);
        if(size() > 0)
        {
            while(size() > 0) 
                delete(0);
        }
        append(new StringItem("", "The application will now connect with your Bluetooth GPS receiver."));
        append(new StringItem("", "Please turn the GPS on and then click Search."));
        append(new StringItem("", "\n"));
        append(new Spacer(1, 4));
        // The checkbox appears only when the platform reports a location API version; otherwise
        // gpsChoice stays null and Next treats the choice as Bluetooth.
        if(System.getProperty("microedition.location.version") != null)
        {
            gpsChoice = new ChoiceGroup("", Choice.MULTIPLE);
            gpsChoice.append("integrated GPS", null);
            if(owner.useIntegratedGps)
                gpsChoice.setSelectedIndex(0, true);
            append(gpsChoice);
        }
        setCommandListener(this);
        if(!owner.useIntegratedGps)
            if(owner.bluetoothAvailable)
            {
                // The stored name must be non-null here, and an empty name means no receiver has
                // been chosen yet.
                if(AppCore.settings.get("btname").equals(""))
                {
                    append(new StringItem("GPS receiver:", "No device selected"));
                } else
                {
                    append(new StringItem("GPS receiver:", AppCore.settings.get("btname")));
                    // Once a receiver is known, the command types are swapped so Next becomes the
                    // OK action; commandAction compares by identity against these new objects.
                    searchCommand = new Command("Search", Command.CANCEL, 1);
                    nextCommand = new Command("Next", Command.OK, 1);
                }
                addCommand(searchCommand);
            } else
            {
                append(new StringItem("", "Please turn the Bluetooth communication on."));
            }
        addCommand(nextCommand);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == nextCommand)
        {
            try
            {
                // The integrated GPS is used only when the checkbox exists and is ticked. Each
                // message appears only when the mode actually changes, and the Bluetooth one only
                // when a receiver address is stored.
                if(gpsChoice != null && gpsChoice.isSelected(0))
                {
                    if(!owner.useIntegratedGps)
                        owner.messageBox.show(1, 0, "Active will now use the GPS integrated in your phone.", false);
                    owner.useIntegratedGps = true;
                } else
                {
                    if(owner.useIntegratedGps && !owner.gpsUrl.equals(""))
                        owner.messageBox.show(1, 0, "Active will now use your Bluetooth GPS receiver.", false);
                    owner.useIntegratedGps = false;
                }
                AppCore.settings.put("intgps", (new StringBuffer()).append(owner.useIntegratedGps).toString());
            }
            catch(Exception exception)
            {
                MapCanvas.logError((new StringBuffer()).append("btgps: ").append(exception.toString()).toString());
            }
            // With Bluetooth chosen but no stored address, neither source is started.
            if(owner.useIntegratedGps)
            {
                owner.canvas.stopGps();
                owner.canvas.startLocation();
            } else
            if(!owner.gpsUrl.equals(""))
            {
                owner.canvas.stopLocation();
                owner.canvas.connectGps();
            }
            if(fromMain)
                owner.display.setCurrent(new EmailForm(owner));
            else
            {
                owner.inSetup = false;
                owner.setupDone = true;
                owner.showMainScreen();
            }
        } else
        if(command == searchCommand)
        {
            // If the selector cannot be created, the error is logged and null is passed to
            // setCurrent.
            GpsDeviceSelector selector = null;
            try
            {
                selector = new GpsDeviceSelector(owner, fromMain);
            }
            catch(Exception exception)
            {
                MapCanvas.logError((new StringBuffer()).append(" BTGPS: ").append(exception.toString()).toString());
            }
            owner.display.setCurrent(selector);
        }
    }

    private AppCore owner;
    private Command searchCommand;
    private Command nextCommand;
    private boolean fromMain;
    private ChoiceGroup gpsChoice;
}
