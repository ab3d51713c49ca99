/*
 * Full-screen editor for a TextInput's value. It is titled with the input's name, starts with its
 * value and constraints, and listens to its own commands. Either command returns the display to
 * the owning MenuScreen and repaints it, but only the OK command copies the edited text back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Edits the value of a text input; Select keeps the text, Cancel drops it, both return to the page.
 */
public final class InputBox extends TextBox implements CommandListener {
    private MenuScreen screen;
    private Display display;
    private TextInput data;
    public final Command okCommand = new Command((String) Browser.getInstance().getSetting("menuCmdSelect"), Command.OK, 1);
    private final Command cancelCommand = new Command((String) Browser.getInstance().getSetting("menuCmdCancel"), Command.CANCEL, 2);

    private InputBox(MenuScreen screen, Display display, TextInput data) {
        // Input is capped at 256 characters; a longer stored value, or one the constraints reject,
        // makes the TextBox constructor throw IllegalArgumentException.
        super(data.getName(), data.value, 256, data.constraints);
        this.screen = screen;
        this.display = display;
        this.data = data;
        addCommand(this.okCommand);
        addCommand(this.cancelCommand);
        setCommandListener(this);
    }

    public static InputBox create(MenuScreen screen, Display display, TextInput data) {
        return new InputBox(screen, display, data);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any other command, cancel included, leaves data.value as it was.
        if (command == this.okCommand) {
            this.data.value = getString();
        }
        this.display.setCurrent(this.screen);
        this.screen.repaint();
    }
}
