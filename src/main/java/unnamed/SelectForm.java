/*
 * A themed screen that shows a SelectList of items with a label and an optional icon. Its commands
 * follow the list type: an implicit list gets a select command once it holds an item, and other
 * types get the list's menu commands. In multi-select mode, switched on by style attribute 37,
 * item texts are removed from the items and kept in labels, and the title shows the label of the
 * selected item, updated after each key the list handles.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class SelectForm
        extends ThemedScreen {
    public static final Command SELECT_COMMAND =
            new Command("Select", Command.ITEM, 10);
    private Command selectCommand;
    private int listType;
    private SelectList list;
    private ComponentList labels;
    private boolean multiSelect;

    public SelectForm(String title, int listType, Style style) {
        this(title, listType, new String[0],
	  new Image[0], style);
    }

    public SelectForm(String title, int listType, String[] textLabels, Image[] icons, Style style) {
        super(title, style, false);
        this.selectCommand = SELECT_COMMAND;
        this.listType = listType;
        this.list = new SelectList(null, this.listType, textLabels, icons, style, true);
        this.list.autoFocus = true;

        this.list.parentScreen = this;
        this.body = this.list;

    }

    /**
     * In multi-select mode, an item with both text and image keeps only its image and its text
     * goes to labels; any other item gets an empty label, so labels stays index-aligned with the
     * list. The title is set only when the first label added is a text.
     */
    public final int append(String text, Image image, Style style) {

        if (this.multiSelect) {
            if ((image != null) && (text != null)) {
                this.labels.add(text);

                if (this.labels.size == 1) {
                    this.setTitle(text);
                }
                text = null;
            } else {
                this.labels.add("");
            }
        }

        int index = this.list.append(text, image, style);
        // Commands are added only when the first item, at index 0, goes in.
        if (index == 0) {
            if ((this.listType == Choice.IMPLICIT) && (this.selectCommand != null)) {
                this.addCommand(this.selectCommand);
            } else {
                addMenuCommands(this.list);
            }
        }
        return index;
    }

    public final int getSelectedIndex() {
        return this.list.selectedIndex();
    }

    /**
     * Removing the select command also forgets it, so a later first append does not add it back.
     */
    public void removeCommand(Command command) {
        if (command == this.selectCommand) {
            this.selectCommand = null;
        }
        super.removeCommand(command);
    }

    /**
     * Only implicit lists take a select command; it is shown at once if the list already has
     * items, and otherwise on the first append.
     */
    public final void setSelectCommand(Command command) {
        if (this.listType == Choice.IMPLICIT) {
            if (this.selectCommand != null) {
                super.removeCommand(this.selectCommand);
            }
            this.selectCommand = command;
            if (this.list.size() > 0) {
                this.addCommand(command);
            }
            this.list.selectCommand = command;
        }
    }

    public final void loadAttributes(Style style) {
        super.loadAttributes(style);
        Boolean multiSelect = style.getBoolean(37);
        if (multiSelect != null) {
            this.multiSelect = multiSelect.booleanValue();

            // in multi-select mode the item labels move to the title
            if ((this.multiSelect) && (this.labels == null)) {
                this.labels = new ComponentList();
                ThemedItem[] items = this.list.getChildArray();

                // Every child is cast to CheckableItem, so multi-select mode expects the list to
                // hold only such items.
                for (int i = 0; i < items.length; i++) {
                    CheckableItem item = (CheckableItem) items[i];
                    String text = item.text;
                    if (text != null) {
                        item.setContentText(null);
                        this.labels.add(text);
                        if (i == 0) {
                            this.setTitle(text);
                        }
                    } else {
                        this.labels.add("");
                    }
                }
            }
        }
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        boolean handled;
        int index;

        if ((handled = this.list.handleKey(keyCode, gameAction)) && (this.multiSelect)
                && (index = this.list.selectedIndex()) != -1) {
            this.setTitle((String) this.labels.get(index));
        }
        return handled;
    }
}
