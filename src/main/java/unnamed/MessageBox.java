package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal dialog. state picks the look: 1 is info with OK, 2 is yes/no, 3 and 4 have Cancel, 5 is a
 * wait box, and 6 is a small centered busy box. action picks what is run on a button press or
 * through doAction.
 */
public final class MessageBox {
	
	private AppCore owner;
	public int state = 0;
	private int action = 0;
	private int boxX = 0;
	private int boxY = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;
	private int iconX = 0;
	private int iconY = 0;
	private int textX = 0;
	private int textRight = 0;
	private int lineX = 0;
	private int textY = 0;
	private int spaceWidth = 0;
	private int textPos = 0;
	private int wordEnd = 0;
	private int animFrame = 0;
	private int scrollOffset = 0;
	private int lineCount = 0;
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private String text = "";
	private String word = "";
	
	private boolean dismissable = true;
	private boolean busy = false;
	private boolean wasPainted = false;
	private boolean textChanged = false;
	private boolean yesSelected = true;
	
	private Vector lines = null;
	private long shownAt;
	
	
    public MessageBox(AppCore core) {
        this.owner = core;
    }
    
    
    public final void setScreenSize(int width, int height){
    	screenWidth = width;
    	screenHeight = height;
    }
    
    
    /**
     * On touch screens the select action is turned into a soft-key code according to the
     * highlighted button, and then handled like that key.
     */
    public final void handleKey(int keyCode, int gameAction) {
    	if (state == 2) { // handle confirmation messageboxes
    		boolean selectKey = false;
    		if (owner.touchScreen && gameAction == Canvas.FIRE) selectKey = true; // select button pressed (touch screen)
            if (selectKey) {
                if (yesSelected){
                   keyCode = -7;   
                } else {
                    keyCode = -6;   
                }
            }

    		if(keyCode == -6){
            	// yes was selected, check what to do
    			if (action == 1) {
    				owner.exitApp();
    				hide();
    			} else if (action == 2) {
                    this.hide();
                    this.owner.showMenu();
                } else if (action == 3) { // buy the maps of this area
                    this.owner.showMenu();
                    this.owner.purchaseMaps();
                    this.hide();
                } else if (action == 5) {
                    this.owner.continueAction();
                } else if (action == 6  || action == 11) {
                    this.hide();
                    owner.canvas.startRoute();
                } else if (action == 7) {
                    this.hide();
                    owner.confirmSelection();
                } else if (action == 8) { // re-record same route
                    this.hide();
                    owner.currentRoute = owner.receivedRoute;
                    owner.routeLeft = false;
                    owner.canvas.routePaused = false;
                    owner.receivedRoute = null;
                    owner.canvas.setPosition(((Sample) owner.currentRoute.points.elementAt(0)).lat, ((Sample) owner.currentRoute.points.elementAt(0)).lon, false);
                    
                    // Immediate start is offered only with a fix quality above 1.
                    if(owner.canvas.gpsStatus > 1){
                    	this.show(2, 6, "Start route immediatelly?", true); // start immediatelly
                    } else {
                    	owner.messageBox.show(1, 0, "You need a valid GPS position for route recording!", false);
                    }
                } else if (action == 9) {
                    this.hide(); // before the server's answer can show
                    this.owner.server.sendEvent(this.owner.canvas.gpsLat, this.owner.canvas.gpsLon, 1);
                    this.owner.sendCommand("0xf00b", "");
                } else if (action == 14) {
                    this.hide();
                    this.owner.sendRouteByMail();
                } else if (action == 19) { // reverse the current route 
                	hide();
                	owner.currentRoute.reverse();
                } else if (action == 20) { // move the map to the GPS position
                	hide();
                	owner.screens.setCurrentIndex(1); // show the map tab
                	owner.canvas.enableFollow(true);
                } else if (action == 23) { // search again in all of the type
                	hide();
                	owner.searchMode = true; // the retry searches in all of the type
                	owner.server.sendSearch(owner.searchText, 1, 0.0d, 0.0d, "", owner.userId, owner.poiTypeIds[owner.searchTypeIndex]); // search again in all of the type
                } else if (action == 24) { // continue the route past the destination
                	hide();
                	owner.routeLeft = true;
                } else if (action == 25) { //save route
                	// Replaced by a wait box with action 16, whose doAction saves the recording
                	// and then hides.
                	show(5, 16, "Saving route...", true);
                } else if (action == 27) {
                	hide();
                	owner.routeLeft = true;
                	owner.canvas.mapView.offTrack = 0;
                }
            } else if(keyCode == -7){ // second button is pressed normally no
    			if (action == 11) {
                        owner.screens.setCurrentIndex(1); // show the map tab
                        owner.canvas.enableFollow(true);
                        hide();
                } else if (action == 2) {
                	this.hide();
                } else if (action == 3) {
                	this.hide();
                	owner.showMenu(); //goto menu
                } else if (action == 8) { // expired route handling 
                    owner.receivedRoute = null;
                    this.hide();
                } else if (action == 24) {
                	show(5, 16, "Saving route...", true);
                } else if (action == 25) {
                	owner.exitApp();
                } else if (action == 27) {
                	this.hide();
                	owner.pathConfirmed = true;
                } else { //other screen states
                	this.hide();
                }
            }
    	} else if (state == 3 || state == 4) {
            if (gameAction == Canvas.FIRE) {
                this.owner.cancelRequested = true;
                this.hide();
            }
        } else{
            // All other states close with fire or '#'. Action 4 stops the off-track sound first.
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_POUND) {
                if (action == 4) {
                    this.owner.canvas.mapView.stopSound();
                }
                this.hide();
            }
        }
        
        // Scrolling keeps scrollOffset between 0 and the last line index.
        if (gameAction == Canvas.UP) {  // the scroll keys of the text
            --this.scrollOffset;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }// end if -scroll

        } else if (gameAction == Canvas.DOWN) {
            ++this.scrollOffset;
            if (this.lines == null || this.scrollOffset >= this.lines.size()) {
                --this.scrollOffset;
            }// end if +scroll
        
        } else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT){
        	if(yesSelected){
        		yesSelected = false;
        	} else {
        		yesSelected = true;
        	}
        }// end UP + scroll
    }// end handkeKey()
    

    
    /**
     * Any unfinished action of the dialog being replaced runs first. States 4, 5 and 6 leave busy
     * false, so their action runs from paint once the box has been shown.
     */
    public final void show(int state, int action, String message, boolean closeable) {
    	if(!busy){
    		doAction();
    	}
        this.state = state;
        this.action = action;
        
        // A null lines list makes the next paint lay out the text again.
        lines = null; // force text re-layout
        dismissable = closeable;
        text = (message.trim());
        
    	if ( state == 5 || state == 6 || state == 4) {
    		this.busy = false;
    	} else { 
    		this.busy = true;
    	}
        wasPainted = false;
    	owner.cancelRequested = false;
        this.owner.dialogVisible = true;
        shownAt = System.currentTimeMillis();
        this.owner.mainScreen.repaint();
    }
    
    
    public final void paint(Graphics g){ 
    	// A box that cannot be dismissed hides itself on the first paint more than 3000 ms after
    	// show.
    	if(!dismissable){ // messages that can't be dismissed close themselves after 3 seconds
    		if(System.currentTimeMillis() - shownAt > 3000) hide(); 
    	}
    	
    	//  draw button graphics
        paintButtons(g);
        
        // draw the box
        if(state == 6){
            boxX = (screenWidth/2) - 40;
        	boxY = (screenHeight/2) - 40;
        	boxWidth = 80;
        	boxHeight = 80;
        } else {
	        if (lines == null || textChanged) {
	        	// The box is 90% of the screen width and two text lines taller than its text, but
	        	// at least 60 px, with its bottom 30 px above the screen bottom. For example, 3
	        	// lines in a 14 px font give 70 px.
	        	boxWidth = (int)(screenWidth * 0.9);
	            boxX = (screenWidth/2) - (boxWidth/2);
	            layoutText();
	            textChanged = false;
	            // add one free line to get some distance to the bottom
	            boxHeight = (lineCount + 2) * AppCore.textFont.getHeight();
	            if(boxHeight < 60) boxHeight = 60;
	            boxY = screenHeight - (30 + boxHeight);
	        }
        }
        g.setColor(153, 204, 102); // fill first, draw edges after
        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 15, 15);
        g.setColor(0, 0, 0);
        g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 15, 15);
        
       
        // draw the 'banner' rectangle
        if(state != 6){
            g.setColor(18, 67, 28);
            g.fillRoundRect(boxX, boxY - (AppCore.titleFont.getHeight() / 2) - 5, boxWidth + 1, AppCore.titleFont.getHeight() + 4 , 10, 10);
            
            //draw 'pipe' for icon
            g.drawLine(boxX + 51, boxY + (boxHeight/2) - 20, boxX + 51, boxY + (boxHeight/2) + 20);
        }
            g.setFont(AppCore.titleFont); // set the banner text font
            g.setColor(255, 255, 255); // set the banner text font color
      
            if(state == 5){ // draw the title based wth current state
                g.drawString("Please wait...", (boxX + (boxWidth/2)), (boxY - (AppCore.titleFont.getHeight()/4) - 5), Graphics.TOP | Graphics.HCENTER);
            } else if(state == 4){
                g.drawString("Search", (boxX + (boxWidth/2)), (boxY - (AppCore.titleFont.getHeight()/4) - 5), Graphics.TOP | Graphics.HCENTER);
            } else if(state == 3){
                g.drawString("Download", (boxX + (boxWidth/2) ), (boxY - (AppCore.titleFont.getHeight()/4) - 5), Graphics.TOP | Graphics.HCENTER);
            } else if (state == 1 || state == 2) {
                g.drawString("Info", (boxX + (boxWidth/2)), (boxY - (AppCore.titleFont.getHeight()/4) - 5), Graphics.TOP | Graphics.HCENTER);
            }
            
            g.setColor(0, 0, 0);
            
            //draw waiting icon if in busy state
            if (state == 3 || state == 4 || state == 5 || state == 6){
            	if(!owner.dmsMode){          // no animation icons if in dms mode!
            	    if(state == 6){
            	        iconX = screenWidth/2;
            	        iconY = screenHeight/2; // center the icon on screen
            	    } else {
	            		iconX = boxX + 25;
	            		iconY = boxY + (boxHeight/2);
            	    }

            		try {
            			// animFrame cycles through 0 to 3, one step per paint, and each frame's
            			// image is loaded when it is drawn.
            			if(animFrame == 0){
            				g.drawImage(Image.createImage("/icons/waiting1.png"), iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
            			} else if(animFrame == 1){
                			g.drawImage(Image.createImage("/icons/waiting2.png"), iconX, iconY, Graphics.VCENTER | Graphics.HCENTER); 
            			} else if(animFrame == 2){
                			g.drawImage(Image.createImage("/icons/waiting3.png"), iconX, iconY, Graphics.VCENTER | Graphics.HCENTER); 
            			} else if(animFrame == 3){
                			g.drawImage(Image.createImage("/icons/waiting4.png"), iconX, iconY, Graphics.VCENTER | Graphics.HCENTER); 
            			}
            		} catch (IOException ex) {
            		    MapCanvas.logError(" waiting "+ ex.toString());
            		}
		            animFrame++;
            		if(animFrame > 3){
            			animFrame = 0;
            		}
            	}
            } else if(state == 1){
            	try {
        			g.drawImage(Image.createImage("/icons/services.png"), boxX + 25, boxY + (boxHeight/2), Graphics.VCENTER | Graphics.HCENTER);
        		} catch (IOException ex) {
        		    MapCanvas.logError("infop1 "+ ex.toString());
        		}
            	
            } else if(state == 2){
                try {
                	g.drawImage(Image.createImage("/icons/mm_help_active.png"), boxX + 25, boxY + (boxHeight/2), Graphics.VCENTER | Graphics.HCENTER);
                } catch (IOException ex) {
        		    MapCanvas.logError("infop2 "+ ex.toString());
                }
            }
            
        // print the message lines
        g.setFont(AppCore.textFont);
    	if (this.lines != null) {
            paintLines(g);
        }// enf if - paint
       
    	// The action runs on the second paint after show, so the wait box is on screen before the
    	// possibly long work starts.
    	if(!busy && wasPainted){
    		doAction();
    	}    	
        wasPainted = true;
    }
    
    
    
    private void paintLines(Graphics g) {
        // The text block is centered vertically in the box.
        this.textY = boxY + ((boxHeight/2) - ((lineCount * AppCore.textFont.getHeight())/2));

        // up chevron
        if (this.scrollOffset > 0) {
            g.fillTriangle(textRight, this.textY + 15, textRight + 10, this.textY + 15, textRight + 5, this.textY + 5);
        }
        int linesPainted = 0;
        int i = scrollOffset;
        
        while (linesPainted < lineCount && i < lines.size()) {
            
        	g.drawString((String) lines.elementAt(i), textX, this.textY, Graphics.TOP | Graphics.LEFT);
            ++linesPainted;
            ++i;
            this.textY += AppCore.textFont.getHeight();
            
        }// end while
    }// end parint lines
    
    
    
    /**
     * Greedy word wrap. Text starts 56 px in, right of the icon and its divider at 51, and ends at
     * the box's right edge.
     */
    private void layoutText() {
        this.textPos = 0;   // reset the position in the text
        this.textX = boxX + 56;
        this.textRight = boxX + boxWidth; // right edge of the text area
        this.lineX = textX;   // line start offset
        // calculate space width in advanced:
        this.spaceWidth = AppCore.textFont.stringWidth(" ");

        this.lines = new Vector(5, 2);
        
    	StringBuffer buf = new StringBuffer();
        
    	while(!(word = nextWord(text)).equals("")){ // get the 'next word' in the string
        	if(lineX + AppCore.textFont.stringWidth(word) + spaceWidth <= textRight ){ // if current line is not filled
        		//add the word and a space to the current line
        		buf.append(word).append(" ");
        		lineX += AppCore.textFont.stringWidth(word) + spaceWidth;
        	} else { // line is filled
        		lineX = textX; // reset textX for new line
        		if(buf.length() > 0){ // apperently there are words in the current line buffer
        			lines.addElement(buf.toString()); // adding line to vector
        			buf = new StringBuffer(); // clear stringbuffer with new
        		}
        		if(lineX + AppCore.textFont.stringWidth(word) >= textRight){ // current word is still too big for the screen line
        			// take out a substring of the word that's small enough to fit the line, and add it to the line and
        			// continue until the current word is entirely added in bits and pieces
        			buf = new StringBuffer(takeRemainder() + " ");
        		} else { // current word still doesn't fill the empty buf line
        			buf.append(word).append(" ");
        		}
        		lineX += AppCore.textFont.stringWidth(word) + spaceWidth; // the word, or the remainder left of it
        	}
        	
        }        
        if(buf.length() > 0){
			lines.addElement(buf.toString());
		}
    	this.lineCount = lines.size();        
    }
   
       
    
    
    /**
     * Cuts the overlong word into line-sized prefixes, shrinking the cut one character at a time
     * until the prefix fits. It returns the remainder once that fits on a line. A cut of 0 is
     * accepted, so the loop always advances.
     */
    private String takeRemainder(){
    	int cut = word.length();
    	while(true){
        	if(cut <= 0 || lineX + AppCore.textFont.substringWidth(word, 0, cut) <= textRight){
        		lines.addElement(word.substring(0, cut));
        		word = word.substring(cut, word.length());
        		cut = word.length();
        		if(lineX + AppCore.textFont.stringWidth(word) < textRight){
        			return word;
        		}
        	} else {
        		cut--;
        	}
        }
    }
    
    
    
    /**
     * Returns the next space-separated word and moves textPos past it, or "" at the end of the
     * text. Spaces before the word are skipped.
     */
    private String nextWord(String text){
    	while(textPos < text.length() && text.charAt(textPos) == ' ') textPos++; // a run of spaces is one break
    	wordEnd = text.indexOf(" ", textPos);
    	if(wordEnd != -1){
    		word =  text.substring(textPos, wordEnd);
        	textPos = wordEnd + 1;
        	return word;
    	} else if(textPos != text.length()) {
    		word =  text.substring(textPos, text.length());
        	textPos = text.length();
        	return word;
    	} else {
    		return "";
    	}  	
    }
    
    
    
    public final void setMessage(String text) {
        this.text = text;
        this.textChanged = true;
    }
    
    
    
    /**
     * Only a wait box closes here. Code 0 matches any action.
     */
    public final void dismissIfMatch(int code){
    	if(state == 5 && (code == action || code == 0)){
    		hide(); // remove wait screen
    	}
    }
    
    
    
    /**
     * Runs a pending action unless busy. Action 25 chains to the publish question (action 14)
     * instead of resetting state.
     */
    public final void hide() {
    	wasPainted = false;
    	if(!busy){
    		doAction();
    	}
        owner.redrawAll = true;
        this.owner.dialogVisible = false;
        this.owner.mainScreen.repaint();
        lines = null;
        
        //show route save method after all info is removed
        if(action == 25 ){
        	show(2, 14, "Publish to your trailmap.example account and receive a copy via e-mail?", true);
        } else {
            scrollOffset = 0;
            action = 0;
            state = 0;
        }
    }
    
    
    
    /**
     * busy is set first, so the hide calls inside the cases do not run the action a second time.
     */
    private void doAction() {
    	try {
    		busy = true;
	        switch (action) {
	            case 1: {
	                this.owner.quit(1);
	                return;
	            }
	            case 2: {
                	this.owner.quit(2);
	                return;
	            }
	            case 3: {
	                return;
	            }
	            case 4: {
	            	owner.canvas.mapView.reloadAt(owner.canvas.centerLat, owner.canvas.centerLon);
	                return;
	            }
	            case 10: {
	                AppCore.settings.removeOldMaps();
	                return;
	            }
	            case 12: {
                    AppCore.settings.showLogs();
                    this.hide();
	            	return;
	            }
	            case 13: {
	            	owner.canvas.finishRecording();
	            	this.hide();
	            	return;
	            }
	            case 16: {
	            	owner.canvas.confirmRoute();
	            	this.hide();
	            	return;
	            }
	            case 18: { // when activating gps
	            	owner.canvas.setPosition(owner.canvas.gpsLat, owner.canvas.gpsLon, false);
	            	this.hide();
	            	return;
	            }
	            case 22: {
	            	this.owner.handlePointLimit();
	            	return;
	            }
	            
	        }
	    } catch (Exception e) {
    	    MapCanvas.logError(" doact "+ e.toString());
    	    show(1, 0, "An error occurred: " + e.toString(), true); // replaces the box that the failed action would have hidden
	    }
    }
    
    
    
    private void paintButtons(Graphics g){
    	// draw bottom banner
        g.drawImage(AppCore.softKeyBar, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.setFont(AppCore.buttonFont);
        g.setColor(0, 0, 0);
        
        // paint the right button
        
        if(state == 2){
            
            //if highlighted change color
            if (yesSelected && owner.touchScreen) {
                g.setColor(255, 0, 0);
            }//end if - highlighted
            
        	g.drawString("No", screenWidth-(AppCore.buttonFont.stringWidth("No") + 12), screenHeight - AppCore.buttonFont.getHeight(), 0);
        	
            //if not highlighted change color
            if (owner.touchScreen) {
                if (!yesSelected) {
                    g.setColor(255, 0, 0);
                } else {
                    g.setColor(0, 0, 0);
                }// end if - else
            }// end if - touch screen check

        	g.drawString("Yes", 12, screenHeight - AppCore.buttonFont.getHeight(), 0);

        } else if(state == 1){
            g.drawString("OK", (screenWidth / 2), screenHeight - AppCore.buttonFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else if(state == 3 || state == 4){
            g.drawString("Cancel", (screenWidth / 2), screenHeight - AppCore.buttonFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    
}
