package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * GPSselector searches for GPS receiver and lists the found ones for selection.
 */
public final class GpsDeviceSelector extends List implements DiscoveryListener, CommandListener
{
	private LocalDevice localDevice;
	private DiscoveryAgent agent;
	private static Command proceedCommand = new Command("Proceed", Command.OK, 0);
	private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 1);
	private Vector devices;
	private Vector services = new Vector();
	private AppCore midlet;
	private boolean fromMain;
	private boolean inquiring = false;

	/**
	 * Loads nearby devices.
	 */
	public GpsDeviceSelector(AppCore midlet, boolean fromMain)
	{
		// IMPLICIT list, so selecting an entry fires List.SELECT_COMMAND, which commandAction
		// treats the same as Proceed.
		super("Bluetooth", List.IMPLICIT);

		try
		{
			this.fromMain = fromMain;
			this.midlet = midlet;
			this.setCommandListener(this);
			this.addCommand(proceedCommand);
			this.addCommand(cancelCommand);
			this.addCommand(refreshCommand);

			// Create and acquire the local device class.
			localDevice = null;
			agent = null;
			devices = new Vector();

			try
			{
				localDevice = LocalDevice.getLocalDevice();
			}
			catch (Exception e)
			{
				MapCanvas.logError(" btdl: " + e.toString());
			}
			// Without a local device there is no discovery agent; the list stays empty and agent
			// stays null, which commandAction checks before use.
			if (localDevice == null)
			{
				return;
			}
			// Get the agent and start searching.
			agent = localDevice.getDiscoveryAgent();

			startSearch();
		}
		catch(Exception e)
		{
			MapCanvas.logError(" BTGPS " + e.toString());
		}
	}

	/**
	 * Returns "Unknown" rather than throwing when the Bluetooth stack is unavailable.
	 */
	public static String getLocalAddress() {
		try {
			return LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (Exception e) {
			MapCanvas.logDebug(" btid unknown ");
            return "Unknown";
		}
	}

	public static boolean isBluetoothAvailable() {
		try {
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			
			if (localDevice != null) {
				return true; 
			}
			
			return false;
		}
		catch (Exception e) {
			MapCanvas.logError(" bt error: " + e.toString());
		}
		
		return false;
	}

	/**
	 * Probes for a serial port by opening and closing "comm:at5"; any failure counts as
	 * unavailable.
	 */
	public static boolean isCommAvailable() {
		try
		{
			CommConnection comm = (CommConnection) Connector.open("comm:at5");
			comm.close();
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Starts searching for GPS receiver.
	 */
	private void startSearch()
	{
		try
		{
			// Locks devices so deviceDiscovered cannot add to the vector while it is being
			// cleared.
			synchronized(devices)
			{
				deleteAll();
				// Proceed and Refresh are hidden during an inquiry and re-added in
				// inquiryCompleted.
				this.removeCommand(proceedCommand);
				this.removeCommand(refreshCommand);
				setTitle("Searching...");
				devices.removeAllElements();
				// Cancels any running inquiry first, since starting a second one while one is
				// active can fail.
				agent.cancelInquiry(this);
				agent.startInquiry(DiscoveryAgent.GIAC, this);
				inquiring = true;
			}
		}
		catch(Exception e)
		{
			MapCanvas.logError(" refr " + e.toString());
		}
	}

	/**
	 * Device found. Add the to the list of devices.
	 * 
	 * @param btDevice
	 *            remote device found
	 * @param cod
	 *            class of device (not used)
	 */
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
	{
		try
		{	
			synchronized(devices)
			{
				devices.addElement(btDevice);
			}
		}
		catch(Exception e)
		{
			MapCanvas.logError(" deD: " + e.toString());
		}
	}

	/**
	 * Collects the found service records.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
		// Records from every call of this search are accumulated.
		for(int idx = 0; idx < servRecord.length; idx++)
		{
			ServiceRecord record = servRecord[idx];
			services.addElement(record);
		}
	}

	/**
	 * Opens the GPS settings with the connection URL of the first found
	 * service, or an empty URL if none was found.
	 */
	public final void serviceSearchCompleted(int transID, int respCode)
	{
		ServiceRecord serviceRecord = null;

		MapCanvas.logDebug(" Services: " + services.size());
		if (services.size() > 0)
		{
			serviceRecord = (ServiceRecord)services.elementAt(0);
		}
		if (serviceRecord != null)
		{
			midlet.display.setCurrent(new GpsSettingsForm(midlet, getString(this.getSelectedIndex()), serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false), fromMain));
		}
		else
		{
			midlet.display.setCurrent(new GpsSettingsForm(midlet, getString(this.getSelectedIndex()), "", fromMain));
		}
		return;
	}

	/**
	 * The search is complete. Display remote devices found not necessarily using
	 * their friendly name.
	 * 
	 * @param discType
	 *            type of the discovery
	 */
	public final void inquiryCompleted(int discType)
	{
		inquiring = false;
		
		// Names are appended only if the list is empty, so list indexes stay aligned with the
		// devices vector.
		if (size() == 0)
		{
			for(int i = 0; i < devices.size(); i++)
			{
				RemoteDevice device = (RemoteDevice)devices.elementAt(i);
				String devName = "";

				try
				{
					devName = device.getFriendlyName(false);
				}
				catch(IOException e)
				{
					MapCanvas.logError(" getfrN " + e.toString());
					try
					{
						devName = device.getBluetoothAddress();
					}
					catch(Exception ex)
					{
						// Logs the outer exception, not ex.
						MapCanvas.logError(" getfrName2 " + e.toString());
					}
				}
				// A device with no name (an empty one, or none and no address) is skipped and dropped
				// from devices, so list indexes stay aligned with devices indexes.
				if (!devName.equals(""))
				{
					append(devName, null);
				}
				else
				{
					devices.removeElementAt(i--);
				}
			}
		}
		
		if(size() != 0)
		{
			setTitle("Select GPS");
			// Every matching entry is selected in turn, so the last one whose name contains "gps"
			// or "rikaline" stays selected.
			for (int i=0;i<size(); i++) {
				if (getString(i).toLowerCase().indexOf("gps")!=-1 ||getString(i).toLowerCase().indexOf("rikaline")!=-1 ) {
					setSelectedIndex(i , true);
				}
			}
		}
		else
		{
			setTitle("No device found.");
		}
		this.addCommand(proceedCommand);
		this.addCommand(refreshCommand);
	}

	/**
	 * Command pressed.
	 * 
	 * @param c
	 *            command
	 * @param s
	 *            screen
	 */
	public final void commandAction(Command c, Displayable s)
	{
		RemoteDevice  device = null;
		if ((c == proceedCommand) || (c == List.SELECT_COMMAND))
		{
			if (agent != null)
			{
				agent.cancelInquiry(this);
			}
			if (this.getSelectedIndex() >= 0)
			{
				try
				{
					// List index equals devices index, since inquiryCompleted drops skipped devices.
					device = (RemoteDevice)devices.elementAt(this.getSelectedIndex());
					// Searches the selected device for UUID 3 only; the result arrives in
					// servicesDiscovered and serviceSearchCompleted.
					UUID uuid[] = new UUID[]{new UUID(3)};
					services.removeAllElements();
					agent.searchServices(null, uuid, device, this);
				}
				catch(Exception e)
				{
					MapCanvas.logError(" searSer " + e.toString());
				}
			}
		}
		else if (c == cancelCommand)
		{
			// During an inquiry Cancel only stops it; a second Cancel opens the settings form.
			if (inquiring)
			{
				if (agent != null)
				{
					agent.cancelInquiry(this);
				}
				inquiring = false;
			}
			else
			{
				midlet.display.setCurrent(new GpsSettingsForm(midlet, fromMain));
			}
		}
		else if (c == refreshCommand)
		{
			try
			{
				if (agent != null)
				{
					startSearch();
				}
			}
			catch(Exception e)
			{
				MapCanvas.logError(" btdl: " + e.toString());
			}
		}
	}
}
