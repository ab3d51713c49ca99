/*
 * Form with name and e-mail fields prefilled from the owner's current values. Its Next command
 * stores both on the owner and in the settings table, ends setup mode and shows the main screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The last step of the first-run setup: the owner's name and e-mail address, which the server
 * gets with the next connection; then the main screen.
 */
public final class EmailForm extends Form implements CommandListener {
    private AppCore owner;
    private TextField nameField;
    private TextField emailField;
    private Command nextCommand = new Command("Next", Command.OK, 1);

    public EmailForm(AppCore owner) {
        super("Your details");
        this.owner = owner;
        // Prefilled values are trimmed, and the fields cap input at 40 and 60 characters.
        nameField = new TextField("Name", owner.ownerName.trim(), 40, TextField.ANY);
        emailField = new TextField("E-mail", owner.ownerEmail.trim(), 60, TextField.EMAILADDR);
        append(nameField);
        append(emailField);
        addCommand(nextCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Every command reaches this method and Next is the only one added, so the values are
        // saved without checking which command fired.
        owner.ownerName = nameField.getString();
        owner.ownerEmail = emailField.getString();
        AppCore.settings.put("ownername", owner.ownerName);
        AppCore.settings.put("owneremail", owner.ownerEmail);
        // Both flags are updated before showMainScreen runs, so anything it reads sees setup as
        // finished.
        owner.inSetup = false;
        owner.setupDone = true;
        owner.showMainScreen();
    }
}
