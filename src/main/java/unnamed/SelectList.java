package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Body of a SelectForm: one CheckableItem per entry. listType follows javax.microedition.lcdui.
 * Choice: 1 exclusive (one radio button is on), 2 multiple (check boxes), 3 implicit (FIRE runs
 * selectCommand, and the focused entry is the selected one).
 */
public class SelectList extends LayoutPanel {
    /**
     * Used only by an implicit list, and fired after the selection has been updated.
     */
    public Command selectCommand = SelectForm.SELECT_COMMAND;
    private int listType;

    public SelectList(String label, int listType, String[] texts, Image[] images, Style style, boolean autoFocus) {
        super(label, autoFocus, style, -1, -1);
        this.listType = listType;
        // images is indexed alongside texts, so it needs at least texts.length entries.
        for (int i = 0; i < texts.length; i++) {
            append(texts[i], images[i], style);
        }
    }

    /**
     * Returns the index of the new entry.
     */
    public int append(String text, Image image, Style style) {
        addChild(new CheckableItem(text, image, listType, style));
        return size() - 1;
    }

    /**
     * The first entry that is on, or for an implicit list the focused one; -1 if none.
     */
    public int selectedIndex() {
        if (listType == Choice.IMPLICIT) {
            return focusedIndex;
        }
        for (int i = 0; i < children.size; i++) {
            if (((CheckableItem) children.get(i)).selected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * FIRE acts on the focused entry; other keys move the focus.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        // Any other key, or FIRE with nothing focused, goes to the panel's focus movement.
        if (gameAction != Canvas.FIRE || focusedChild == null) {
            return super.handleKey(keyCode, gameAction);
        }
        CheckableItem item = (CheckableItem) focusedChild;
        if (listType == Choice.MULTIPLE) {
            item.toggle();
        } else {
            // Exclusive and implicit lists keep exactly the fired entry on: every other entry is
            // switched off in the same pass.
            for (int i = 0; i < children.size; i++) {
                ((CheckableItem) children.get(i)).setSelected(children.get(i) == item);
            }
        }
        ThemedScreen screen = getScreen();
        if (listType == Choice.IMPLICIT && selectCommand != null && screen != null) {
            screen.fireCommand(selectCommand);
        }
        // FIRE on a focused entry is always consumed, whether or not a command is fired.
        return true;
    }
}
