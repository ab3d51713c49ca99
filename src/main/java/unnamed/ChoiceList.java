/*
 * Full-screen implicit list that shows a ComboBox's option texts over the page screen. Select and
 * cancel both put the MenuScreen back and repaint it, and only select copies the highlighted index
 * into the combo.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The options of a drop-down; choosing one selects it and returns to the page.
 */
public final class ChoiceList extends List implements CommandListener {
    private Display display;
    private MenuScreen screen;
    private ComboBox combo;
    /**
     * The cancel label comes from the browser setting menuCmdCancel, and the cast requires that
     * setting to be a String.
     */
    private final Command cancelCommand = new Command((String) Browser.getInstance().getSetting("menuCmdCancel"), Command.CANCEL, 2);

    private ChoiceList(Display display, MenuScreen screen, ComboBox combo) {
        super(combo.getName(), List.IMPLICIT);
        this.display = display;
        this.screen = screen;
        this.combo = combo;
        for (int i = 0; i < combo.optionTexts.size; ++i) {
            append((String) combo.optionTexts.get(i), null);
        }
        // Guards setSelectedIndex, which throws for an index past the list's end, for example a
        // combo with no options.
        if (combo.selectedIndex < size()) {
            setSelectedIndex(combo.selectedIndex, true);
        }
        addCommand(this.cancelCommand);
        setCommandListener(this);
    }

    public static ChoiceList create(Display display, MenuScreen screen, ComboBox combo) {
        return new ChoiceList(display, screen, combo);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            // An implicit list fires SELECT_COMMAND when an entry is chosen, so this is the only
            // path that changes the combo.
            this.combo.selectedIndex = getSelectedIndex();
        }
        this.display.setCurrent(this.screen);
        this.screen.repaint();
    }
}
