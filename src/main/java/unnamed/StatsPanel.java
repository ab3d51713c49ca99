/*
 * Draws a statistics page into an off-screen buffer and blits it below a 30-pixel top strip,
 * paging through 18 numbered stats two or three at a time. setSize must run first: it picks the
 * box count from the screen height and builds the tiled scroll bar background and the buffer that
 * loadIcons and renderStats lay out against. loadIcons then loads the digit, symbol and unit
 * images from which drawNumber pieces values together. renderStats reads route, GPS and speed
 * state from the app and the map canvas, fills one framed box per visible stat and marks the
 * buffer ready for paint. Key releases page the stats, switch screens or pass input to the map
 * canvas menu.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Screen that renders live session statistics and scroll navigation.
public final class StatsPanel extends View {
	
	/**
	 * Cleared while renderStats redraws the buffer and set again only at its end, so paint blits
	 * the buffer only after a full pass; a pass that throws leaves it false until a later pass
	 * succeeds.
	 */
	private boolean ready = false;
	/**
	 * Off-screen image of the panel, 30 pixels shorter than the screen, made by setSize;
	 * renderStats draws everything into it.
	 */
	private Image buffer;
	
	/**
	 * Glyph and unit images used by drawNumber; any that fail to load stay null, and a value that
	 * needs a null image stops drawNumber in its catch.
	 */
	private Image colonImage;
	/**
	 * The three unit images are picked from app.imperialUnits only inside loadIcons, so a later
	 * change of units shows only after loadIcons runs again.
	 */
	private Image altitudeUnitImage; 
	private Image speedUnitImage;
	private Image distanceUnitImage;
	private Image degreeImage;
	private Image percentImage;
	private Image dotImage;
	private Image commaImage;
	private Image scrollImage, scrollBackground, dashImage;
	/**
	 * Indexed by digit value, so drawNumber maps each character '0' to '9' straight to its slot.
	 */
	private Image[] digitImages = null;
	private MapCanvas mapCanvas;
	public static final Font statsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	/**
	 * 2 or 3, set by setSize; it is both the number of boxes on a page and the step of a page.
	 */
	private int boxCount = 0;
	/**
	 * Number of the stat in the top box, 0 to 17; box b shows stat scrollIndex+b.
	 */
	private int scrollIndex = 0;
	/**
	 * Left x of the scroll thumb, recomputed on every renderStats pass.
	 */
	private int scrollOffset = 0;
	/**
	 * Equals the buffer height; all bottom-aligned drawing in renderStats measures up from it.
	 */
	private int panelHeight;
	/**
	 * Y of the first box inside the buffer, computed in loadIcons.
	 */
	private int topY = 0;
	
	/**
	 * Shared by the date and time stats, each of which resets it to the current time before
	 * formatting.
	 */
	private Date dateBuffer = new Date();
	/**
	 * Buffer graphics held only while renderStats runs and set back to null at its end.
	 */
	private Graphics graphics;
	
	public StatsPanel(AppCore app, MapCanvas mapCanvas){
		this.app = app;
        this.mapCanvas = mapCanvas;
	}
	/**
	 * The buffer goes at y 30, matching the 30 pixels setSize leaves out of its height; when the
	 * map menu is open its overlay is drawn on top on every paint.
	 */
	public final void paint(final Graphics g) {
		if(this.ready && buffer!=null)
			g.drawImage(buffer, 0, 30, Graphics.TOP | Graphics.LEFT);
        if(mapCanvas.menuOpen)
			mapCanvas.drawMenuOverlay(g);
	}
	/**
	 * Each image has its own try, so one missing resource only logs its tag and leaves that field
	 * null while the others still load.
	 */
	public final void loadIcons(){
		try{

            try{
                this.colonImage = Image.createImage("/icons/doppelp.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt1 "+e.toString());}

            //unit
            try{
                // Altitude unit image, chosen by app.imperialUnits; the speed and distance unit
                // images below follow the same choice.
                if(app.imperialUnits)
                    this.altitudeUnitImage = Image.createImage("/icons/ft.png");
                else
                    this.altitudeUnitImage = Image.createImage("/icons/m.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt2 "+e.toString());}
            try{
                if(app.imperialUnits)
                    this.speedUnitImage = Image.createImage("/icons/mph.png");
                else
                    this.speedUnitImage = Image.createImage("/icons/kmh.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt3 "+e.toString());}

            try{
                if(app.imperialUnits)
                    this.distanceUnitImage = Image.createImage("/icons/mil.png");
                else
                    this.distanceUnitImage = Image.createImage("/icons/km.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt4 "+e.toString());}

            try{
                this.degreeImage = Image.createImage("/icons/grad.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt5 "+e.toString());}
            
            try{
                this.percentImage = Image.createImage("/icons/proz.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt6 "+e.toString());}

            //symbol
            try{
                this.dotImage = Image.createImage("/icons/punkt.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt7 "+e.toString());}

            try{
                this.commaImage = Image.createImage("/icons/komma.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt8 "+e.toString());}

            try{
                this.dashImage = Image.createImage("/icons/na.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt9 "+e.toString());}

            try{
                this.scrollImage = Image.createImage("/icons/scroll.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt10 "+e.toString());}
            // The topY layout below reads panelHeight and boxCount, so setSize must run before
            // loadIcons. If scrollImage failed to load, the outer catch ends the method here and
            // no digits are loaded.
            digitImages = new Image[10];
            // Center the stat boxes vertically in the space above the scroll bar
            topY = (panelHeight - scrollImage.getHeight() - AppCore.centerKeyImage.getHeight() - (boxCount * 69)) / 2;
            // Example for topY: with panelHeight 290 and 3 boxes the boxes take 207 pixels,
            // leaving 83; topY is then (83 minus the scroll image and centre key image heights) /
            // 2, and a negative result starts the first box above the buffer top.
            for(int digit=9; digit>=0; digit--){
                try{
                    this.digitImages[digit] = Image.createImage("/icons/"+digit+".png");
                }catch(Exception e){MapCanvas.logError(" loadPSt11 "+e.toString());}
            }

        }catch(Exception e){MapCanvas.logError(" loadPSt "+e.toString());}
    }
	/**
	 * Jumps straight to one stat and redraws; an index of 18 or more is reset to 0 inside
	 * renderStats.
	 */
	public final void setScrollIndex(final int currScrollIndex) {
		this.scrollIndex = currScrollIndex;
		this.renderStats();
	}
	/**
	 * Sets layout only; loadIcons has to follow, since it reads panelHeight and boxCount.
	 */
	public final void setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
		
		// Screens at least 319 pixels tall get three 69-pixel boxes, shorter ones two.
		if(height >= 319)//320
			this.boxCount = 3;
		else
			this.boxCount = 2;

        try{
            // The tile is stamped at every x with HCENTER anchoring to make a bar as wide as the
            // screen; if the tile cannot be read the IOException is dropped and scrollBackground
            // keeps its previous value, null on the first call.
            Image tile = Image.createImage("/icons/scroll_bg.png");
            scrollBackground = Image.createImage(width, tile.getHeight());
            Graphics g = scrollBackground.getGraphics();
            for(int x = 0; x < width; x++){
                g.drawImage(tile, x, 0, Graphics.TOP|Graphics.HCENTER);
            }
        }catch(IOException e){
		
        }
        // 30 pixels are left for the strip above, where paint places the buffer at y 30.
        buffer = Image.createImage(width, height-30);
        this.panelHeight = buffer.getHeight();
	}
	public final void renderStats() {
		try{
			this.ready = false;	
			Route route = null;
			
			// A route being recorded takes precedence over the current route; with neither, the
			// route-based stats show a dash.
			if(app.recordingRoute != null)
				route = app.recordingRoute;
			else if(app.currentRoute != null)
				route = app.currentRoute;	
			this.graphics = this.buffer.getGraphics();
			this.graphics.setColor(202, 210, 194);
			this.graphics.fillRect(0, 0, width, this.panelHeight);
			
			// Catches indexes set through setScrollIndex; the key handlers and scrollPage already
			// wrap on their own.
			if(scrollIndex >= 18){
                scrollIndex=0;
            }

            // Soft key images sit against the bottom edge at panelHeight; the left and centre keys
            // switch to their menu images while the map canvas menu is open.
            this.graphics.drawImage(AppCore.softKeyBar, width/2, panelHeight -AppCore.softKeyBar.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
            this.graphics.setFont(AppCore.defaultFont);
			this.graphics.setColor(40, 73, 7);
			if(mapCanvas.menuOpen){
                this.graphics.drawImage(AppCore.rightKeyImage, width, panelHeight -AppCore.rightKeyImage.getHeight()/2, Graphics.VCENTER | Graphics.RIGHT );
                this.graphics.drawImage(AppCore.leftKeyMenuImage, 0, panelHeight -AppCore.leftKeyMenuImage.getHeight()/2, Graphics.VCENTER | Graphics.LEFT );
                this.graphics.drawImage(AppCore.centerKeyMenuImage, width/2, panelHeight -AppCore.centerKeyMenuImage.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
            }else{
                this.graphics.drawImage(AppCore.rightKeyImage, width, panelHeight -AppCore.rightKeyImage.getHeight()/2, Graphics.VCENTER | Graphics.RIGHT );
                this.graphics.drawImage(AppCore.leftKeyImage, 0, panelHeight -AppCore.leftKeyImage.getHeight()/2, Graphics.VCENTER | Graphics.LEFT );
                this.graphics.drawImage(AppCore.centerKeyImage, width/2, panelHeight -AppCore.centerKeyImage.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
            }
            // The scroll bar background ends just above the centre key image, and the thumb is
            // drawn with its bottom on that same line.
            this.graphics.drawImage(scrollBackground, 0, panelHeight -AppCore.centerKeyImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

            // The 78-pixel thumb moves once per page. With width 240 and 3 boxes:
            // (int)(201/6)=33, times scrollIndex/3. Index 15 gives 165, which the clamp below
            // pulls back to 162.
            scrollOffset =  (int) ((width-39) / ( 18D / boxCount)) * (scrollIndex/boxCount);
            if(scrollOffset+78 > width){
                scrollOffset = width-78;
            }
            this.graphics.drawImage(this.scrollImage,scrollOffset, panelHeight -AppCore.centerKeyImage.getHeight()-this.scrollImage.getHeight()/2, Graphics.LEFT | Graphics.VCENTER );

            this.graphics.setFont(statsFont);
            // Draws boxCount stat boxes, each 69 pixels below the previous one. The stat shown
            // is scrollIndex+box.
            for (int box=0; box<boxCount; box++)
            {
            	// Frame at this box's top; drawLabel writes 2 pixels down into the title band and
            	// drawNumber 20 pixels down below it.
            	drawPanelFrame(graphics, topY + 69*box);
				this.graphics.setColor(934936);
				
				// A sum past 17 matches no case and leaves that box framed but empty.
				switch(scrollIndex+box){
				case 0:
					
					drawLabel(graphics, "Distance", width / 2, topY + 69*box);
					
					//Distance
					if(route != null && !route.predefined ){
						
						// While recording with a GPS status above 1 the live position is passed to
						// getTotalDistance, or zeros while paused; otherwise zeros are passed.
						// Either total is rounded to two places and drawn with unit code 5.
						if(app.recording && app.canvas.gpsStatus > 1){
						
							double  total = route.getTotalDistance(app.imperialUnits, mapCanvas.routePaused ? 0 : mapCanvas.gpsLat , mapCanvas.routePaused ? 0 : mapCanvas.gpsLon);
							total = MapCanvas.roundTo(total, 2);
							
							drawNumber(graphics, MapCanvas.formatDouble(total), width / 2, topY + 69*box, 5);
						}
						else{
							
							double  total = route.getTotalDistance(app.imperialUnits, 0, 0);
							total = MapCanvas.roundTo(total, 2);
							
							drawNumber(graphics, MapCanvas.formatDouble(total), width/2, topY + 69*box, 5);
						}
					}
					else
						drawNumber(graphics, "-", width / 2, topY + 69*box, 0);
					
					break;
				case 1:
					
					//Duration
					if(route != null && !route.predefined ){
						// End of the span: the pause start while paused, now while recording,
						// otherwise the route's end time; the route's accumulated pause time is
						// then subtracted.
						long end; 
						if(app.recording){
							if(mapCanvas.routePaused) end = mapCanvas.pauseStart; else end = System.currentTimeMillis();
						}
						else end = route.endTime;
						
						end = end - route.pausedTime;
						// After one hour since mapCanvas.routeStartTime, the display switches from MM:SS
						// to HH:MM.
						if(System.currentTimeMillis()-mapCanvas.routeStartTime > 3600000){
						
							drawLabel(graphics, "Duration HH:MM", width / 2, topY + 69 * box);
							drawNumber(graphics, MapCanvas.formatElapsedHours(mapCanvas.routeStartTime, end), width / 2, topY + 69 * box, 0);
						}
						else{
							drawLabel(graphics, "Duration MM:SS", width / 2, topY + 69 * box);						
							drawNumber(graphics, MapCanvas.formatElapsedMinutes(mapCanvas.routeStartTime, end), width / 2, topY + 69 * box, 0);
						}
					}
					else{
						drawLabel(graphics, "Duration MM:SS", width / 2, topY + 69*box);						
						drawNumber(graphics, "-", width / 2, topY + 69*box, 0);
					}
					
					break;
				case 2:
					
					if(app.imperialUnits)
						drawLabel(graphics, "min/mil", width / 2, topY + 69*box);
					else
						drawLabel(graphics, "min/km", width / 2, topY + 69*box);
					
					//Draw Min/KM over Duration and Distance
					if(route != null  && !route.predefined){
						
						// formatPace returns "00:00" for under a minute and a dash for zero
						// distance or any error.
						drawNumber(graphics, formatPace(route), width / 2, topY + 69*box, 0);
					}
					else
						drawNumber(graphics, "-", width / 2, topY + 69*box, 0);
					
					break;
				case 3:
					
					//Burned calories
					drawLabel(graphics, "KCAL", width / 2, topY + 69 * box);
					if(route != null  && !route.predefined )
						drawNumber(graphics, String.valueOf((int)mapCanvas.computeBurn()), width / 2, topY + 69 * box, 0);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * box, 0);
					
					break;
				case 4:
					
					//Highest Speed
					drawLabel(graphics, "Max. Speed", width / 2, topY + 69 * box);
					// Imperial speeds go through AppCore.toMph and are cut to whole numbers;
					// metric shows the stored value unchanged.
					drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)AppCore.toMph(mapCanvas.maxSpeed)) : String.valueOf(mapCanvas.maxSpeed)), width / 2, topY + 69 * box, 3);
					
					break;
				case 5:
					
					//Current Speed				
					drawLabel(graphics, "Current Speed", width / 2, topY + 69 * box);
					
					// The value -10000 in speed, heading and altitude is shown as a dash rather
					// than a number.
					if(mapCanvas.speed != -10000)
						drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)AppCore.toMph(mapCanvas.speed)) : String.valueOf(mapCanvas.speed)), width / 2, topY + 69 * box, 3);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * box, 0);
					
					break;
				case 6:
					
					//North / Latitude
					drawLabel(graphics, "North", width / 2, topY + 69*box);
					
					if(mapCanvas.gpsStatus > 1){                            
						
						// With grid coordinates on and the fix inside the grid area, element 0 of
						// GeoMath.toGrid is shown as a whole number without a unit; otherwise
						// latitude to three places with the degree image.
						if(app.gridCoordinates && GeoMath.inGridArea(mapCanvas.gpsLat, mapCanvas.gpsLon)){
							
							double mgrs[] = GeoMath.toGrid(mapCanvas.gpsLat, mapCanvas.gpsLon);
		                                    
							drawNumber(graphics, String.valueOf((int)mgrs[0]), width / 2, topY + 69*box, 0);
						}else{						
							drawNumber(graphics, MapCanvas.formatDouble(MapCanvas.roundTo(mapCanvas.gpsLat, 3)), width / 2, topY + 69*box, 4);
						}
					}
					else{						
						drawNumber(graphics, "-", width / 2, topY + 69*box, 0);
					}
					
					break;
				case 7:
					//East / Longitude
					drawLabel(graphics, "East", width / 2, topY + 69*box);
					
					if(mapCanvas.gpsStatus > 1){
						
						if(app.gridCoordinates && GeoMath.inGridArea(mapCanvas.gpsLat, mapCanvas.gpsLon)){
							// Same choice as for North, using element 1 and longitude.
							double mgrs[] = GeoMath.toGrid(mapCanvas.gpsLat, mapCanvas.gpsLon);
		                                    
							drawNumber(graphics, String.valueOf((int)mgrs[1]), width / 2, topY + 69*box, 0);
						}else{						
							drawNumber(graphics, MapCanvas.formatDouble(MapCanvas.roundTo(mapCanvas.gpsLon, 3)), width / 2, topY + 69*box, 4);
						}
					}
					else{						
						drawNumber(graphics, "-", width / 2, topY + 69*box, 0);
					}
					
					break;
				case 8:
					
					drawLabel(graphics, "Direction", width / 2, topY + 69 * box);
					
					if(mapCanvas.heading != -10000)
						drawNumber(graphics, String.valueOf(mapCanvas.heading), width / 2, topY + 69 * box, 4);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * box, 0);
					
					break;
				case 9:
					
					drawLabel(graphics, "Activity %", width / 2, topY + 69 * box);	
					// Zero shows a dash; any other value gets the percent image.
					if(mapCanvas.movingPercent != 0)
						drawNumber(graphics, String.valueOf(mapCanvas.movingPercent), width / 2, topY + 69 * box, 2);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * box, 0);
					
					break;
				case 10:
					
					//PASSED WAYPOINTS
					drawLabel(graphics, "Passed Wayp.", width / 2, topY + 69 * box);	
					if(route != null   && !route.predefined )
						drawNumber(graphics, String.valueOf(app.currentRoute.currentIndex()), width / 2, topY + 69 * box, 0);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * box, 0);
					
					break;
				case 11:
					
					//REMAINING WAYPOINTS
					drawLabel(graphics, "Remain. Wayp.", width / 2, topY + 69 * box);	
					if(route != null   && !route.predefined)
						drawNumber(graphics, String.valueOf(app.currentRoute.remainingCount()), width / 2, topY + 69 * box, 0);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * box, 0);
					
					break;
				case 12:
											
					//START ALTITUDE
					drawLabel(graphics, "Altitude at Start", width / 2, topY + 69 * box);
					// Imperial mode converts with AppCore.toFeet and truncates; unit code 1
					// appends the altitude unit image.
					if(route != null && !route.predefined )
						drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)AppCore.toFeet(route.startAltitude)) : String.valueOf(route.startAltitude)), width / 2, topY + 69 * box, 1);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * box, 0);
					
					break;
				case 13:
					
					//HIGHEST	
					drawLabel(graphics, "Max. Altitude", width / 2, topY + 69 * box);
					// Drawn without a route check, from the map canvas's running maximum.
					drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)AppCore.toFeet(mapCanvas.maxAltitude)) : String.valueOf(mapCanvas.maxAltitude)), width / 2, topY + 69 * box, 1);
					
					break;
				case 14:
					
					//CURRENT						
					drawLabel(graphics, "Current Altitude", width / 2, topY + 69 * box);
					if(mapCanvas.altitude != -10000)
						drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)AppCore.toFeet(mapCanvas.altitude)) : String.valueOf(mapCanvas.altitude)), width / 2, topY + 69 * box, 1);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * box, 0);
					
					break;
				case 15:
					
					drawLabel(graphics, "GPS Satellites", width / 2, topY + 69 * box);
					// Satellite count is drawn with no unit and with no check on GPS status.
					drawNumber(graphics, String.valueOf(mapCanvas.satellites), width / 2, topY + 69 * box, 0);
					break;
					
				case 16:
					//Current Date
					drawLabel(graphics, "Date", width / 2, topY + 69 * box);
					dateBuffer.setTime(System.currentTimeMillis());
				    drawNumber(graphics, MapCanvas.formatDate(dateBuffer), width / 2, topY + 69 * box, 0);						
				    break;
				case 17:
					//Current Time
					drawLabel(graphics, "Time", width / 2, topY + 69 * box);
					dateBuffer.setTime(System.currentTimeMillis());
				    drawNumber(graphics,  MapCanvas.formatTime(dateBuffer), width / 2, topY + 69 * box, 0);
						
				    break;	
				}	
			}
			this.ready = true;
			this.graphics = null;
		}catch(Exception e){MapCanvas.logError(" genStat "+e.toString());}			
	}
	/**
	 * Advances by one full page. With 2 boxes the pages start at 0, 2 … 16, and with 3 at 0, 3 …
	 * 15, then wrap to 0.
	 */
	public final void scrollPage() {
		scrollIndex += boxCount;
		if(scrollIndex >= 18){
            scrollIndex=0;
        }
	}
	/**
	 * Draws a 174 by 64 pixel box centred on width/2, with a darker 20-pixel title band, light
	 * inner lines, a mid-tone outline and a dark shadow line along the bottom and right; the
	 * 69-pixel step between boxes leaves room for the shadow.
	 */
	private void drawPanelFrame(final Graphics g, final int y){
		
		g.setColor(187, 208, 120);
		g.fillRect(width / 2 - 87, y, 174, 64);
		g.setColor(139, 169, 83);
		g.fillRect(width / 2 - 87, y, 174, 20);
		g.setColor(255, 255, 255);
		g.drawRect(width / 2 - 87, y + 1, 174	, 19);
		g.drawRect(width / 2 - 87, y + 20, 174, 44);
		g.setColor(92, 131, 47);
		g.drawRect(width / 2 - 88, y, 176, 20);
		g.drawRect(width / 2 - 88, y + 20, 176, 45);
		g.setColor(40, 73, 7);
		g.drawLine(width / 2 - 87, y + 66, width / 2 + 88, y + 66);
		g.drawLine(width / 2 + 89, y + 1, width / 2 + 89, y + 66);
	};
	/**
	 * Pace is elapsed seconds divided by distance, split into minutes and seconds. Example: 1530
	 * seconds over 4.5 units gives 340 seconds per unit, 340/60 = 5.67, so 5 minutes and 0.67*60 =
	 * 40 seconds, returned as padTwo(5) + ":" + padTwo(40). Errors are logged and return a dash.
	 */
	private String formatPace(final Route route){
		
		try{
			long difference;
			
			// Elapsed time runs from the map canvas start time to the pause start while paused, or
			// to now while recording; a finished route uses its own start and end times. Paused
			// time is removed in every case.
			if(app.recording){
				if(mapCanvas.routePaused) difference = mapCanvas.pauseStart - mapCanvas.routeStartTime - route.pausedTime; else difference = System.currentTimeMillis() - mapCanvas.routeStartTime - route.pausedTime ;
				difference = difference / 1000;
			}
			else difference = (route.endTime - route.startTime - route.pausedTime) / 1000;
			
			if(difference < 60)
				return "00:00";
			
			double minPerKm = 0;
			
			double distance  = 0;
			
			if(app.recording && app.canvas.gpsStatus > 1){
				
				distance = route.getTotalDistance(app.imperialUnits, mapCanvas.routePaused ? 0 : mapCanvas.gpsLat, mapCanvas.routePaused ? 0 : mapCanvas.gpsLon);	
				// Returning here keeps the division below from running with a zero distance.
				if(distance == 0) return "-";
				
				minPerKm = difference / distance;
				// Rounding is done on seconds per unit, before the conversion to minutes.
				minPerKm = MapCanvas.roundTo(minPerKm, 2);
				
				minPerKm = minPerKm / 60;
				// The cast truncates, so the fractional minute left over becomes the seconds.
				int minutes = (int)minPerKm;//23,14
				double secondsFraction = minPerKm - minutes;
				double seconds = secondsFraction * 60;
				
				return MapCanvas.padTwo(minutes) + ":" + MapCanvas.padTwo((int)seconds);
			}
			else{
				
				// Same calculation as the branch above, with zeros passed instead of a live
				// position.
				distance = route.getTotalDistance(app.imperialUnits, 0, 0);
				if(distance == 0) return "-";
				
				minPerKm = difference / distance;
				minPerKm = MapCanvas.roundTo(minPerKm, 2);
				
				minPerKm = minPerKm / 60;
				int minutes = (int)minPerKm;//23,14
				double secondsFraction = minPerKm - minutes;
				double seconds = secondsFraction * 60;
				
				return MapCanvas.padTwo(minutes) + ":" + MapCanvas.padTwo((int)seconds);
			}
		}
		catch(Exception e){
			
			MapCanvas.logError(" getminkm "+e.toString());
			return "-";
		}
	}	
	/**
	 * Label is centred on x, 2 pixels below the box top, in the same dark green as the frame's
	 * shadow line.
	 */
	private static void drawLabel(final Graphics g, String txt, int x, int y){
		
		g.setColor(40, 73, 7);
		g.drawString( txt, x, y + 2, Graphics.TOP | Graphics.HCENTER);
	}
	/**
	 * Makes two passes over value: the first sums glyph widths, the second draws the glyphs left
	 * to right from x minus half that sum, so the string is centred on x. Characters with no glyph
	 * add no width and draw nothing. Unit codes 1 to 5 append the altitude, percent, speed, degree
	 * or distance image after the last glyph; 0 or any other code appends none.
	 */
	private void drawNumber(final Graphics g, final String value, final int x, int y, final int unit){
		
		y+=20;
		try{
		int charsWidth = 0;
		for(int i = 0; i < value.length(); i++){
		
			char character = value.charAt(i);
			
			if(character == '0')
				charsWidth += digitImages[0].getWidth();
			else if(character == '1')
				charsWidth += digitImages[1].getWidth();
			else if(character == '2')
				charsWidth += digitImages[2].getWidth();
			else if(character == '3')
				charsWidth += digitImages[3].getWidth();
			else if(character == '4')
				charsWidth += digitImages[4].getWidth();
			else if(character == '5')
				charsWidth += digitImages[5].getWidth();
			else if(character == '6')
				charsWidth += digitImages[6].getWidth();
			else if(character == '7')
				charsWidth += digitImages[7].getWidth();
			else if(character == '8')
				charsWidth += digitImages[8].getWidth();
			else if(character == '9')
				charsWidth += digitImages[9].getWidth();
			else if(character == ':')
				charsWidth += colonImage.getWidth();
			else if(character == ',')
				charsWidth += commaImage.getWidth();
			else if(character == '.')
				charsWidth += dotImage.getWidth();
			else if(character == '-')
				charsWidth += dashImage.getWidth();
		}
		
		// From here on charsWidth is the x position of the next glyph, starting centered on x
		charsWidth = x - charsWidth / 2;
		
		for(int i = 0; i < value.length(); i++){
		
			char character = value.charAt(i);
			
			if(character == '0'){
				g.drawImage(digitImages[0], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[0].getWidth();
			}
			else if(character == '1'){
				g.drawImage(digitImages[1], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[1].getWidth();
			}
			else if(character == '2'){
				g.drawImage(digitImages[2], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[2].getWidth();
			}
			else if(character == '3'){
				g.drawImage(digitImages[3], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[3].getWidth();
			}
			else if(character == '4'){
				g.drawImage(digitImages[4], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[4].getWidth();
			}
			else if(character == '5'){
				g.drawImage(digitImages[5], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[5].getWidth();
			}
			else if(character == '6'){
				g.drawImage(digitImages[6], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[6].getWidth();
			}
			else if(character == '7'){
				g.drawImage(digitImages[7], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[7].getWidth();
			}
			else if(character == '8'){
				g.drawImage(digitImages[8], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[8].getWidth();
			}
			else if(character == '9'){
				g.drawImage(digitImages[9], charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += digitImages[9].getWidth();
			}
			else if(character == ':'){
				g.drawImage(colonImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += colonImage.getWidth();
			}
			else if(character == ','){
				g.drawImage(commaImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += commaImage.getWidth();
			}
			else if(character == '.'){
				g.drawImage(dotImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += dotImage.getWidth();
			}
			else if(character == '-'){
				g.drawImage(dashImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
				charsWidth += dashImage.getWidth();
			}
		}
		
		//Unit symbol after the value
		if(unit == 1)
			g.drawImage(altitudeUnitImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
		else if(unit == 2)
			g.drawImage(percentImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
		else if(unit == 3)
			g.drawImage(speedUnitImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);	
		else if(unit == 4)
			g.drawImage(degreeImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);	
		else if(unit == 5)
			g.drawImage(distanceUnitImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
		}
		catch(Exception e){
			
			// A null glyph image ends drawing here; any glyphs already drawn stay in the buffer.
			MapCanvas.logError(" drVal "+e.toString());
		}
	}
  	/**
  	 * While the menu is open, every key goes to the map canvas. Key -7 also redraws, since it may
  	 * close the menu.
  	 */
  	public final void onKeyRelease(final int keyCode, final int gameAction) {
        if(mapCanvas.menuOpen){
			mapCanvas.onKeyRelease(keyCode, gameAction);
			if(keyCode == -7)
				this.renderStats();
		}else{
            // LEFT and RIGHT page the stats and turn auto scroll off, showing the notice only when
            // it was on.
            if(gameAction == Canvas.LEFT){
                // Moves back one page. Going below 0 wraps to the last page, 18-boxCount.
                scrollIndex -= boxCount;
				if(scrollIndex < 0)
                   scrollIndex = 18-boxCount;
				
				this.renderStats();					
				if(app.autoScroll)
                   app.messageBox.show(1, 0, "Automatic statistics scrolling is now turned OFF.", true);
				app.autoScroll = false;
			}
			
            else if(keyCode == Canvas.KEY_NUM7){
                // Numeric key 7 switches to screen index 1, while keys -11, -8 and -7 switch to
                // index 2.
                app.screens.setCurrentIndex(1);
			}
			else if(gameAction == Canvas.RIGHT){
                scrollPage();
				this.renderStats();	
				if(app.autoScroll)
                   app.messageBox.show(1, 0, "Automatic statistics scrolling is now turned OFF.", true);
				app.autoScroll = false;								
			}
			else if((keyCode == -11 || keyCode == -8 ) ){
				app.screens.setCurrentIndex(2);
			}		
			else if(keyCode == -7){
				app.screens.setCurrentIndex(2);
			}
			else if(keyCode == -6 || gameAction == Canvas.FIRE){

				// Re-rendering after the menu opens swaps in the menu images for the left and
				// centre soft keys.
				mapCanvas.openMenu(2, 1);
					    
				this.renderStats();
			}
        }
	}
}
