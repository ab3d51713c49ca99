/*
 * Shows one LayoutBlock page of the Browser singleton and keeps its soft-key commands in step with
 * loading state, NavigationHistory and the item focused by the FocusNavigator singleton. The
 * page's scrollX and scrollY hold offsets of zero or less that move content up and left.
 * getViewport turns these offsets into a rectangle in content coordinates, which isInView and the
 * focus helpers test items against. Key helpers move focus or scroll, and commandAction navigates,
 * edits form items, stops loading or destroys the browser. display and viewWidth must be set
 * before setPage, which reads viewWidth and posts its command update to display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class MenuScreen extends Menu implements CommandListener {

    /**
     * Field initializers run in declaration order, so browser must stay above the commands that
     * read their labels from its settings.
     */
    public Browser browser = Browser.getInstance();
    /**
     * Exit is shared with browser.host rather than created here, so commandAction compares against
     * the host's own Command object.
     */
    private final Command exitCommand = browser.host.closeCommand;
    /**
     * Labels come from browser settings keys; Back and Cancel use the BACK type, the rest ITEM,
     * and the priorities order them within the soft-key menu.
     */
    private final Command backCommand = new Command((String)this.browser.getSetting("menuCmdBack"), Command.BACK, 1);
    public final Command editCommand = new Command((String)this.browser.getSetting("menuCmdEdit"), Command.ITEM, 1);
    public final Command selectCommand = new Command((String)this.browser.getSetting("menuCmdSelect"), Command.ITEM, 1);
    public final Command openCommand = new Command((String)this.browser.getSetting("menuCmdOpen"), Command.ITEM, 1);
    private final Command nextCommand = new Command((String)this.browser.getSetting("menuCmdNext"), Command.ITEM, 2);
    private final Command cancelCommand = new Command((String)this.browser.getSetting("menuCmdCancel"), Command.BACK, 3);
    private final Command mainPageCommand = new Command((String)this.browser.getSetting("menuCmdMainPage"), Command.ITEM, 4);
    /**
     * Visible page size in pixels, set from outside; setPage copies viewWidth into the page, and
     * every scroll limit subtracts these from the content size.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    public Display display = null;
    /**
     * Null until setPage; every scroll and viewport method dereferences it.
     */
    public LayoutBlock page = null;
    private FocusNavigator navigator = FocusNavigator.getInstance();

    public final void show() {
        this.display.setCurrent(this);
    }

    public MenuScreen(String title) {
        super(title);
    }

    public final void setPage(LayoutBlock block) {
        this.page = block;
        this.setTitle(this.page.title);
        // A later change of viewWidth reaches the page only at the next setPage.
        block.availableWidth = this.viewWidth;
        this.updateCommands();
    }

    /**
     * Runs on the display's event thread: the emulator's soft-key menu is rebuilt there when the
     * screen is shown, and a change from the page loader at the same time broke it.
     */
    public final void updateCommands() {
        // setCommands runs later on the event thread, not before updateCommands returns.
        this.display.callSerially(new Runnable() {
            public void run() {
                setCommands();
            }
        });
    }

    private synchronized void setCommands() {
        // All eight commands are removed first so re-adding never doubles one; while loading, only
        // Cancel is offered.
        this.removeCommand(this.cancelCommand);
        this.removeCommand(this.openCommand);
        this.removeCommand(this.editCommand);
        this.removeCommand(this.selectCommand);
        this.removeCommand(this.nextCommand);
        this.removeCommand(this.mainPageCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.exitCommand);
        if (this.browser.loading) {
            this.addCommand(this.cancelCommand);
        } else {
            // Back appears only with an earlier history entry and away from the main page;
            // otherwise the exit command takes its place.
            this.addCommand(NavigationHistory.getInstance().hasBack() && !Browser.isMainPage() ? this.backCommand : this.exitCommand);
            Choice item;
            // The focused item's type picks at most one action command: Open for links, Edit for
            // editable choices, Select for buttons.
            if ((item = this.navigator.current()) != null) {
                if (item instanceof LinkItem) {
                    this.addCommand(this.openCommand);
                } else if (item instanceof EditableChoice) {
                    this.addCommand(this.editCommand);
                } else if (item instanceof Button) {
                    this.addCommand(this.selectCommand);
                }
            }

            if (NavigationHistory.getInstance().hasForward()) {
                this.addCommand(this.nextCommand);
            }

            // Main page is offered everywhere except on the main page itself.
            if (!Browser.isMainPage()) {
                this.addCommand(this.mainPageCommand);
            }
        }

    }

    public final void selectNext() {
        Element current = (Element)this.navigator.current();
        Element next = this.navigator.peekNext();
        Choice visible;
        // With nothing focused (the items of a cancelled first load are kept unfocused) the page
        // only scrolls, as the later branches read current.y.
        if (current != null && !this.isInView(current) && (visible = this.navigator.findFirstAt(this.getViewport())) != null && this.navigator.setFocus(visible)) {
            this.scrollIntoView((Element)visible);
        } else if (next != null && current != null) {
            // Focus moves to next only when it intersects the viewport; otherwise the page scrolls
            // 20 pixels, so far items are reached over several presses. Example: current.y 100,
            // next.y 140 and height 20 give 60, under half of a viewHeight of 200.
            if (next.y + next.height - current.y < this.viewHeight / 2 && this.isInView(next)) {
                this.navigator.next();
                this.scrollIntoView(next);
            } else if (this.isInView(next)) {
                this.navigator.next();
                this.scrollIntoView(next);
            } else {
                this.scrollDown(20);
            }
        } else {
            this.scrollDown(20);
        }

    }

    /**
     * Mirror of selectNext, working upwards and using scrollUp.
     */
    public final void selectPrevious() {
        Element current = (Element)this.navigator.current();
        Element previous = this.navigator.peekPrevious();
        Choice visible;
        // Same as the first branch of selectNext, but it focuses the last item inside the
        // viewport.
        if (current != null && !this.isInView(current) && (visible = this.navigator.findLastAt(this.getViewport())) != null && this.navigator.setFocus(visible)) {
            this.scrollIntoView((Element)visible);
        } else if (previous != null) {
            if (current.y - (previous.y + previous.height) < this.viewHeight / 2 && this.isInView(previous)) {
                this.navigator.previous();
                this.scrollIntoView(previous);
            } else if (this.isInView(previous)) {
                this.navigator.previous();
                this.scrollIntoView(previous);
            } else {
                this.scrollUp(20);
            }
        } else {
            this.scrollUp(20);
        }

    }

    /**
     * Compares in content coordinates, since getViewport converts the non-positive scroll offsets
     * to positive ones.
     */
    public final boolean isInView(Element element) {
        Rect viewport = this.getViewport();
        return FocusNavigator.intersects(element, viewport.left, viewport.top, viewport.right, viewport.bottom);
    }

    // scrolls just far enough for the element to lie inside the view
    private void scrollIntoView(Element element) {
        // left and top are the element's position on screen: its content position plus the scroll
        // offset.
        int left = element.x + this.page.scrollX;
        int top = element.y + this.page.scrollY;
        int dx = 0;
        int dy = 0;
        // Example: viewWidth 200 and an element 40 wide at screen x 210 give dx -(210 - 200 + 40)
        // = -50, putting its right edge on the view's right edge.
        if (left >= this.viewWidth) {
            dx = -(left - this.viewWidth + element.width);
        } else if (left < 0) {
            dx = -left;
        } else if (left + element.width >= this.viewWidth) {
            dx = (left + element.width - this.viewWidth) * -1;
        }

        // Example: viewHeight 200 and an element 30 tall at screen y 180 reach 210, so dy is -10;
        // at screen y -15, dy is 15 and the element's top meets the view top.
        if (top >= this.viewHeight) {
            dy = -(top - this.viewHeight + element.height);
        } else if (top < 0) {
            dy = -top;
        } else if (top + element.height >= this.viewHeight) {
            dy = -(top + element.height - this.viewHeight);
        }

        this.page.scrollX += dx;
        this.page.scrollY += dy;
    }

    private void scrollDown(int delta) {
        // maxOffset is how far the content can scroll. Example: contentHeight 500 and viewHeight
        // 200 give 300, so scrollY -290 with delta 20 is clamped to -300.
        int offset = this.page.scrollY - delta;
        int maxOffset;
        // Content shorter than the view is never scrolled.
        if ((maxOffset = this.page.contentHeight - this.viewHeight) < 0) {
            return;
        }
        if (Math.abs(offset) > maxOffset) {
            if (offset > 0) {
                this.page.scrollY = maxOffset;
            } else {
                this.page.scrollY = -maxOffset;
            }
        } else {
            this.page.scrollY = offset;
        }
    }

    void pageDown() {
        // Pages by the view height less 10, so 10 pixels of the previous view stay visible;
        // without horizontal scrolling the page also returns to its left edge.
        this.scrollDown(this.viewHeight - 10);
        if (!LayoutBlock.scrollsHorizontally()) {
            this.page.scrollX = 0;
        }
    }

    private void scrollUp(int delta) {
        int offset;
        // Clamps at 0 so the content top never moves below the view top.
        if ((offset = this.page.scrollY + delta) > 0) {
            offset = 0;
        }

        this.page.scrollY = offset;
    }

    void pageUp() {
        this.scrollUp(this.viewHeight - 10);
    }

    public final void scrollLeft() {
        // At the left edge the key pages up instead of doing nothing.
        if (this.page.scrollX == 0) {
            this.pageUp();
        } else {
            int offset;
            if ((offset = this.page.scrollX + 20) > 0) {
                offset = 0;
            }

            this.page.scrollX = offset;
        }
    }

    /**
     * Scrolls 20 pixels right. When horizontal scrolling is off, or the view was already at the
     * right edge (exactly 20 past the limit), it pages down instead.
     */
    public final void scrollRight() {
        if (!LayoutBlock.scrollsHorizontally()) {
            this.pageDown();
        } else {
            // Example: contentWidth 300 and viewWidth 200 give maxOffset 100; from scrollX -90 the
            // offset -110 is clamped to -100, and from -100 the offset -120 exceeds the limit by
            // exactly 20, so the key pages down.
            int offset = this.page.scrollX - 20;
            int maxOffset = Math.max(0, this.page.contentWidth - this.viewWidth);
            if (Math.abs(offset) > maxOffset) {
                if (Math.abs(offset) - maxOffset == 20) {
                    this.pageDown();
                    return;
                }

                this.page.scrollX = -maxOffset;
            } else {
                this.page.scrollX = offset;
            }

        }
    }

    /**
     * Exit and a Back with no history left both destroy the browser. The ComboBox and TextInput
     * branches return before repaint because another screen takes the display.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The focused item is read once before dispatch; Open, Select and Edit act only if it has
        // the matching type.
        Choice item = this.navigator.current();
        if (command == this.exitCommand) {
            System.gc();
            Browser.getInstance().destroy(true);
        } else {
            String url;
            if (command == this.backCommand) {
                if ((url = NavigationHistory.getInstance().peekBack()) != null) {
                    // peekBack() does not move the history cursor, so navigate is called with its
                    // flags set to false, and stepBackPending is set for the load.
                    this.browser.stepBackPending = true;
                    this.browser.navigate(url, false, false);
                } else {
                    Browser.getInstance().destroy(true);
                }
            } else if (command == this.openCommand) {
                if (item instanceof LinkItem) {
                    LinkItem link = (LinkItem)item;
                    // Links pass true and their own external flag to navigate, whereas history
                    // moves pass false for both.
                    this.browser.navigate(link.href, true, link.external);
                }
            } else if (command == this.selectCommand) {
                if (item instanceof Button) {
                    ((Button)item).submit();
                }
            } else if (command == this.editCommand) {
                if (item instanceof EditableChoice) {
                    if (item instanceof CheckBox) {
                        CheckBox checkBox = (CheckBox)item;
                        // Checkboxes toggle in place and rely on the repaint at the end.
                        checkBox.checked = !checkBox.checked;
                    } else if (item instanceof ComboBox) {
                        this.display.setCurrent(ChoiceList.create(this.display, this, (ComboBox)item));
                        return;
                    } else if (item instanceof TextInput) {
                        this.display.setCurrent(InputBox.create(this, this.display, (TextInput)item));
                        return;
                    }
                }
            } else if (this.nextCommand == command) {
                // forward() advances the history cursor itself before the page is requested.
                url = NavigationHistory.getInstance().forward();
                this.browser.navigate(url, false, false);
            } else if (this.cancelCommand == command) {
                this.browser.stopLoading();
            } else if (this.mainPageCommand == command && !Browser.isMainPage()) {
                this.browser.openMainPage();
            }
        }

        // Every branch that keeps this screen on the display ends here, so item changes and new
        // command state are drawn.
        this.repaint();
    }

    public final Rect getViewport() {
        // Math.abs turns the non-positive scroll offsets into content coordinates. Example:
        // scrollY -80 and viewHeight 200 give top 80 and bottom 280.
        int left = Math.abs(this.page.scrollX);
        int top = Math.abs(this.page.scrollY);
        int right = left + this.viewWidth;
        int bottom = top + this.viewHeight;
        return new Rect(left, top, right, bottom);
    }
}
