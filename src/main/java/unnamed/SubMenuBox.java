package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup submenu drawn as a framed panel with a scrolling list of labels; string mode skips
 * the framed artwork.
 */
public final class SubMenuBox extends ListMenu {

    private Image backgroundImage = null;
    private Image rowBackground = null;
    private int fitLength = 0;
    private int textAreaWidth = 0;
    private int listAreaHeight = 0;
    private int rowHeight = 0;
    private int highlightY = 0;
    private int panelHeight = 0;
    private String ellipsis = "";

    /**
     * top and bottom are the free area between the top bar and the soft key bar; the panel is
     * centred on the screen, with the title at titleY and the frame icon ending at panelBottom.
     */
    public SubMenuBox(int screenWidth, int screenHeight, int top, int bottom, Vector fields, MainMenu menu, boolean stringMode) {
        super();

        this.width = screenWidth;
        this.screenHeight = screenHeight;
        this.titleY = top;
        this.panelBottom = bottom;
        this.stringMode = stringMode;
        this.menu = menu;
        scrollOffset = 0;

        Image topBar = null;
        Image bottomBar = null;
        Image leftBar = null;
        Image rightBar = null;
        Image listEntryRightBar = null;
        Image listEntryLeftBar = null;
        Image topRightCorner = null;
        Image topLeftCorner = null;
        Image bottomRightCorner = null;
        Image bottomLeftCorner = null;
        Image listBg = null;

        try {
            // Elements for Submenu border and List area in Submenu
            topBar = Image.createImage("/icons/submenutop.png");
            bottomBar = Image.createImage("/icons/submenubot.png");
            leftBar = Image.createImage("/icons/submenuleft.png");
            rightBar = Image.createImage("/icons/submenuright.png");
            listEntryRightBar = Image.createImage("/icons/listright_empty.png");
            listEntryLeftBar = Image.createImage("/icons/listleft.png");
            // Corner and list background images load only outside string mode, so they stay
            // null there and must not be drawn.
            if (stringMode == false) {
                // Elements for Panel border in Submenu
                topRightCorner = Image.createImage("/icons/submenutopright.png");
                topLeftCorner = Image.createImage("/icons/submenutopleft.png");
                bottomRightCorner = Image.createImage("/icons/submenubotright.png");
                bottomLeftCorner = Image.createImage("/icons/submenubotleft.png");

                // Background Pixel for List area in a Submenu
                listBg = Image.createImage("/icons/listbg.png");
            }

        } catch (IOException e) {
            // On a load failure the rest stay null and the size calculations below throw on them.
            MapCanvas.logError(" subicon " + e.toString());
        }
        // The panel is 90% of the incoming span, e.g. 200 pixels high for a 222-pixel span.
        int boxHeight = (int) ((this.panelBottom - this.titleY) * 0.9);
        panelHeight = boxHeight;
        // titleY and panelBottom are recomputed around the screen centre; paint uses panelHeight.
        this.titleY = this.screenHeight / 2 - boxHeight / 2 + topBar.getHeight();
        this.panelBottom = this.screenHeight / 2 + boxHeight / 2 - bottomBar.getHeight() / 2;
        int boxWidth = (int) (this.width * 0.9);
        //Create the Panel/Submenu
        if (stringMode == false) {
            backgroundImage = Image.createImage(boxWidth, boxHeight);
            Graphics g = backgroundImage.getGraphics();
            g.setColor((95), (165), (24));
            
            g.fillRect(leftBar.getWidth(), topBar.getHeight(), 
                    boxWidth - leftBar.getWidth() - rightBar.getWidth(),
                    boxHeight - topBar.getHeight() - bottomBar.getHeight());
            
            //Top and Bottom
            for (int x = boxWidth - rightBar.getWidth(); x >= leftBar.getWidth(); x--) {
                g.drawImage(topBar, x, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(bottomBar, x, boxHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
            //Left and Right
            for (int y = boxHeight - bottomBar.getHeight(); y >= topBar.getHeight(); y--) {
                g.drawImage(leftBar, 0, y, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(rightBar, boxWidth, y, Graphics.VCENTER | Graphics.RIGHT);
            }


            //Corners
            g.drawImage(topRightCorner, boxWidth, 0, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(topLeftCorner, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(bottomRightCorner, boxWidth, boxHeight, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(bottomLeftCorner, 0, boxHeight, Graphics.BOTTOM | Graphics.LEFT);

        }//stringMode == false

        //Get the Frameicon
        try {
            // Only screens taller than 250 pixels show the first field's frame icon; smaller ones
            // get a 1x1 image so size sums still work.
            if (this.screenHeight > 250) {
                frameIcon = Image.createImage(((MenuEntry) fields.elementAt(0)).imagePath);
            } else {
                frameIcon = Image.createImage(1, 1);
            }
        } catch (IOException e) {
            MapCanvas.logError(" frameicon" + e.toString());
            frameIcon = Image.createImage(1, 1); // as on smaller screens, so the sums below work
        }

        //some calculations
        rowHeight = listEntryRightBar.getHeight(); // row height
        textAreaWidth = boxWidth - leftBar.getWidth() - rightBar.getWidth() - listEntryRightBar.getWidth(); //available width for text
        // List space is what remains after the border, frame icon and one text line.
        listAreaHeight = boxHeight - topBar.getHeight() - bottomBar.getHeight() - frameIcon.getHeight() - AppCore.listFont.getHeight(); //available height for Listpane
        textX = this.width / 2 - boxWidth / 2 + leftBar.getWidth() + listEntryLeftBar.getWidth();
        marginX = this.titleY + AppCore.titleFont.getHeight() + 2;
        // Integer division drops a partial row, so only fully visible lines are counted.
        visibleCount = listAreaHeight / rowHeight; // visible lines in Listbox

        // Create the SubmenuList field
        setItems(fields, 1);

        // Create the listbox Panel for Submenu
        if (stringMode == false) {
            //Framesize
            //From all Labels looking for the longest
            int maxStringWidth = 0;
            // The widest label is computed but only the row background width is used later.
            for (int i = 0; i < labels.length; i++) {
                if (AppCore.listFont.stringWidth(labels[i]) > maxStringWidth) {
                    maxStringWidth = AppCore.listFont.stringWidth(labels[i]);
                }
            }
            rowBackground = Image.createImage(textAreaWidth - listEntryRightBar.getWidth() + 3, listBg.getHeight());
            Graphics rowGraphics = rowBackground.getGraphics();
            for (int x = listEntryLeftBar.getWidth(); x < rowBackground.getWidth() - listEntryRightBar.getWidth(); x++) {
                rowGraphics.drawImage(listBg, x, 0, Graphics.TOP | Graphics.HCENTER);
            }
            rowGraphics.drawImage(listEntryLeftBar, 0, 0, Graphics.TOP | Graphics.LEFT);
            rowGraphics.drawImage(listEntryRightBar, rowBackground.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
            // Centres the highlight bar vertically on the text baseline row, shifted up one pixel.
            highlightY = this.marginX - (rowBackground.getHeight() - AppCore.listFont.getHeight()) / 2 - 1;
        } //stringMode == false
    }

    public final void paint(Graphics g) {
        // The height used for backgroundImage in the constructor.
        int boxHeight = panelHeight;
        int boxWidth = (int) (width * 0.9);
        g.setColor((114), (175), (30));
        //Rounded panel centered on the screen
        g.fillRoundRect(width / 2 - boxWidth / 2, screenHeight / 2 - boxHeight / 2, boxWidth, boxHeight, 10, 10);
        if (stringMode == false) {
            g.drawImage(backgroundImage, width / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        //Change the Color
        g.setColor(0, 0, 0);
        //==============Plot Title
        g.setFont(AppCore.titleFont);
        g.drawString(title, width / 2, titleY, Graphics.HCENTER | Graphics.TOP);
        //Paint the Framesymbol
        g.drawImage(frameIcon, width / 2, panelBottom, Graphics.BOTTOM | Graphics.HCENTER);
        
        //=============Plot theActual List labels box
        g.setFont(AppCore.listFont);
        g.setColor(0, 0, 0);
        //scroll indicators
        if (selectedIndex < labels.length - 1 && visibleCount < labels.length) {
            g.fillTriangle(50, panelBottom - 15 - 10, 40, panelBottom - 15 - 10, 45, panelBottom - 15 + 10 - 10);
        }
        if (scrollOffset > 0) {
            g.fillTriangle(60, panelBottom - 15, 50, panelBottom - 15, 55, panelBottom - 15 - 10);
        }

        index = scrollOffset;

        // A negative scroll offset is clamped to start from the first label.
        if (scrollOffset < 0) {
            index = 0;
        }
        //Paint the List
        for (row = 0; row < visibleCount // loop through until Height found
                && row < itemLimit &&
                labels.length > index; row++, index++) {
            //Selection backcolor
            if (row == (selectedIndex - scrollOffset)) // determine the mark position and color accordingly
            {
                selectedItem = labels[index];

                if (stringMode == false) {
                    g.drawImage(rowBackground, textX - 4, highlightY + row * rowHeight, Graphics.LEFT | Graphics.TOP);
                }
                g.setColor(255, 255, 255);
                // A too-long selected label scrolls by one character per repaint and restarts
                // halfway through its length.
                if (AppCore.listFont.stringWidth(labels[index]) > textAreaWidth) {

                    //cut string to textAreaWidth
                    String scrolledText = labels[index].substring(scrollTick, labels[index].length());
                    String shownText = truncateText(scrolledText, textAreaWidth, false);


                    g.drawString(shownText, textX,
                            marginX + row * rowHeight, Graphics.LEFT | Graphics.TOP);
                    scrollTick++;
                    if (scrollTick >= labels[index].length() / 2) {
                        scrollTick = 0;
                    }
                } else //fits in textAreaWidth
                {
                    g.drawString(labels[index], textX,
                            marginX + row * rowHeight, Graphics.LEFT | Graphics.TOP);

                }
                g.setColor(0, 0, 0);
            } //row == ...
            else //writte unselected
            if (AppCore.listFont.stringWidth(labels[index]) > textAreaWidth) {
                // Unselected long labels are cut to fit and end with an ellipsis.
                String shownText = truncateText(labels[index], textAreaWidth, true);
                g.drawString(shownText, textX,
                        marginX + row * rowHeight, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(labels[index], textX,
                        marginX + row * rowHeight, Graphics.LEFT | Graphics.TOP);

            }
        } // Paintend of List
    }

    /**
     * Shortens the text one character at a time until it plus the ellipsis fits; it can return
     * just the ellipsis when nothing fits.
     */
    private String truncateText(String displayString, int availableWidth, boolean addEllipsis) {
        if (addEllipsis) {
            ellipsis = "...";
        } else {
            ellipsis = "";
        }

        fitLength = displayString.length();

        while ((fitLength > 0) && (AppCore.listFont.stringWidth(displayString.substring(0, fitLength) + ellipsis) > availableWidth)) {
            fitLength--;
        }

        return displayString.substring(0, fitLength) + ellipsis;
    }
}
