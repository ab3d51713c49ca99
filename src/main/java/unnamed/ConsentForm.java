/*
 * Shows one of three consent screens and turns the user's command into a callback on the owner. A
 * mandatory form shows the safety warning with a single OK. A Bluetooth notice shows only the
 * Bluetooth message. Otherwise the terms text is followed by marketing choices, with Accept and
 * Decline. The constructor's flags fix both the items and the commands, and commandAction later
 * relies on the mandatory flag to decide whether to store consent settings before calling back.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ConsentForm
	extends Form implements CommandListener
{

	private AppCore owner;
	/**
	 * Set once in the constructor; it decides which items are shown and, in commandAction, whether
	 * OK skips writing the settings records.
	 */
	private boolean mandatory;
	/**
	 * Index 0 is email and index 1 is SMS/MMS/telefax, the order commandAction reads to pick the
	 * stored marketing code.
	 */
	private ChoiceGroup marketingChoices = new ChoiceGroup("I give my consent to receive marketing messages from Northpath Ltd and any company in the same Northpath group via:", ChoiceGroup.MULTIPLE);
	/**
	 * Exclusive groups, each given one preselected Accept entry, so each always reads as chosen;
	 * both are appended only in the partner edition, where licenseChoiceAlt follows the safety
	 * text.
	 */
	private ChoiceGroup licenseChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
	private ChoiceGroup licenseChoiceAlt = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);

	public ConsentForm(AppCore owner, boolean notifyBtNotActive,
			String title, boolean mandatory) {
		super(title);
		this.owner = owner;
		this.mandatory = mandatory;
		// The mandatory branch is checked first, so it wins when notifyBtNotActive is also true.
		if (mandatory) {
            // The partner wording needs both the active and partner editions; any other mix gets
            // the plain Active text.
            if (owner.activeEdition && owner.partnerEdition) {
            	append(new StringItem("", "Accidents causing injury and sometimes death can occur as a result of distractions during ski-ing, cycling, snowmobiling, hiking, and other outdoor activities.  Always use caution when reviewing the Active software on your mobile phone." +
    					"Accessing Northpath Active – Ridgeline Gear Edition on your mobile phone should be done when stationary, away from traffic, other moving people and other distractions." +
    					"The maps and trails provided as a part of your Northpath Active – Ridgeline Gear Edition license are for recreational purposes, and should not be used for navigational purposes in a motorized vehicle." +
    					"Certain features of Northpath Active – Ridgeline Gear Edition, including loading of map data and the GET HELP feature will only work in areas with adequate network coverage.  For further information please see the user manual." +
    					"A mobile internet data subscription from a network service provider is required to use Northpath Active – Ridgeline Gear Edition.  For further details, activation and settings please contact your network service provider." +
    					"Northpath  Active – Ridgeline Gear Edition works only with compatible devices.   A list of compatible devices is found on the webpages of Ridgeline Gear and Northpath Ltd."));
            } else {
 				append(new StringItem("", "Accidents causing injury and sometimes death can occur as a result of distractions during ski-ing, cycling, snowmobiling, hiking, and other outdoor activities.  Always use caution when reviewing the Active software on your mobile phone." +
							"Accessing Northpath Active on your mobile phone should be done when stationary, away from traffic, other moving people and other distractions." +
							"The maps and trails provided as a part of your Northpath Active license are for recreational purposes, and should not be used for navigational purposes in a motorized vehicle." +
							"Certain features of Northpath Active, including loading of map data and the GET HELP feature will only work in areas with adequate network coverage.  For further information please see the user manual." +
							"A mobile internet data subscription from a network service provider is required to use Northpath Active – Ridgeline Gear Edition.  For further details, activation and settings please contact your network service provider." +
							"Northpath  Active works only with compatible devices.   A list of compatible devices is found on www.northpath.example."));
				
            } 
			
					      
		} else if (notifyBtNotActive) {
			String text;
			// Only activeEdition picks the product name here; partnerEdition is not consulted.
			if (owner.activeEdition) {
				text = "In order to use Northpath Active you need to activate Bluetooth!";
			} else {
				text = "In order to use Northpath Outdoor you need to activate Bluetooth!";
			}
			append(new StringItem("", text));
		} else {
		    // Only the partner edition adds the two Accept groups and repeats the safety text; the
		    // plain edition shows just the consent paragraph before the marketing choices.
		    if (owner.activeEdition && owner.partnerEdition) {
		    	append(new StringItem("", "I have read the \"Terms of Service and License\" as found in the user manual found on the CD in the Ridgeline Gear Active package and I give my consent to be bound by them.  I also give my consent to Northpath Ltd and any company in the same Northpath group to utilize my personal data, my customer data and my spatial data in their business activities according to section 5 of the \"Terms of Service and License\" and the privacy policy of Northpath Ltd."));
		    	licenseChoice.append("Accept", null);
		    	licenseChoice.setSelectedIndex(0, true);
		    	append(licenseChoice);

				append(new StringItem("", "Accidents causing injury and sometimes death can occur as a result of distractions during ski-ing, cycling, snowmobiling, hiking, and other outdoor activities.  Always use caution when reviewing the Active software on your mobile phone." +
						"Accessing Northpath Active – Ridgeline Gear Edition on your mobile phone should be done when stationary, away from traffic, other moving people and other distractions." +
						"The maps and trails provided as a part of your Northpath Active – Ridgeline Gear Edition license are for recreational purposes, and should not be used for navigational purposes in a motorized vehicle." +
						"Certain features of Northpath Active – Ridgeline Gear Edition, including loading of map data and the GET HELP feature will only work in areas with adequate network coverage.  For further information please see the user manual." +
						"A mobile internet data subscription from a network service provider is required to use Northpath Active – Ridgeline Gear Edition.  For further details, activation and settings please contact your network service provider." +
						"Northpath  Active – Ridgeline Gear Edition works only with compatible devices.   A list of compatible devices is found on the webpages of Ridgeline Gear and Northpath Ltd."));
		    	licenseChoiceAlt.append("Accept", null);
		    	licenseChoiceAlt.setSelectedIndex(0, true);
		    	append(licenseChoiceAlt);
		    } else {
		    	append(new StringItem("", "I have read the ”Terms of Service and License” (viewable at www.trailguide.example/terms) and I give my consent to be bound by them. I also give my consent to Northpath Ltd and any company in the same Northpath group to utilize my personal data, my customer data and my spatial data in their business activities according to section 5 of the ”Terms of Service and License” and the privacy policy of Northpath Ltd. "));

		    }
			marketingChoices.append("email", null);
			marketingChoices.append("SMS messages, MMS messages and telefax.", null);
			// Both marketing channels start selected, so an Accept with no changes stores
			// marketing=3.
			marketingChoices.setSelectedIndex(0, true);
			marketingChoices.setSelectedIndex(1, true);
			append(marketingChoices);
		}
		setCommandListener(this);
		// A Bluetooth notice gets no OK and a mandatory form gets no Decline; with both flags true
		// the form gets neither command.
		if (!notifyBtNotActive) {
			// Both labels use type Command.OK, which is what commandAction tests, so the label
			// alone changes nothing in handling.
			addCommand(new Command(mandatory ? "OK" : "Accept", Command.OK, 1));
		}
		if (!mandatory) {
			addCommand(new Command("Decline", Command.STOP, 1));
		}
	}

    public final void commandAction(Command c, Displayable s) {
        // Commands are told apart by type; the only other command this form adds is Decline, of
        // type STOP.
        if (c.getCommandType() == Command.OK) {
            if (mandatory) {
    			owner.onMandatoryAccepted();
            } else {
    			// The license record is written before the marketing record, and both are written
    			// before onAccepted is called.
    			AppCore.settings.writeRecord("license=true".getBytes());
    	        // The code works as a two-bit value: email gives 1 and SMS gives 2, so both give 3
    	        // and neither gives 0; for example, only SMS ticked writes marketing=2.
    	        if (marketingChoices.isSelected(0) && marketingChoices.isSelected(1)) {
    	        	AppCore.settings.writeRecord("marketing=3".getBytes());
    	        } else if (marketingChoices.isSelected(0)) {
    	        	AppCore.settings.writeRecord("marketing=1".getBytes());
    	        } else if (marketingChoices.isSelected(1)) {
    	        	AppCore.settings.writeRecord("marketing=2".getBytes());
    	        } else {
    	        	AppCore.settings.writeRecord("marketing=0".getBytes());
    	        }
    			owner.onAccepted();
            }
        } else {
			// Reached by Decline; no settings record is written on this path.
			owner.onDeclined();
        }
    }
}
