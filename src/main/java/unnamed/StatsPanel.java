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
	 * False while renderStats is drawing into the buffer, so paint never blits a half-drawn frame.
	 */
	private boolean ready = false;
	private Image buffer;
	
	private Image colonImage;
	private Image altitudeUnitImage; 
	private Image speedUnitImage;
	private Image distanceUnitImage;
	private Image degreeImage;
	private Image percentImage;
	private Image dotImage;
	private Image commaImage;
	private Image scrollImage, scrollBackground, dashImage;
	private Image[] digitImages = null;
	/**
	 * Supplies the GPS, speed and altitude values and the menu overlay that this panel draws.
	 */
	private MapCanvas tracker;
	public static final Font statsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	private int columnCount = 0;
	private int scrollIndex = 0;
	private int scrollOffset = 0;
	private int panelHeight;
	private int topY = 0;
	
	private Date dateBuffer = new Date();
	private Graphics graphics;
	
	public StatsPanel(MainMidlet2 app, MapCanvas tracker){
		this.app = app;
        this.tracker = tracker;
	}
	/**
	 * The buffer is 30 pixels shorter than the screen (see setSize), so it is drawn at y 30 to
	 * fill the rest.
	 */
	public final void paint(final Graphics g) {
		if(this.ready && buffer!=null)
			g.drawImage(buffer, 0, 30, Graphics.TOP | Graphics.LEFT);
        if(tracker.menuOpen)
			tracker.drawMenuOverlay(g);
	}
	public final void loadIcons(){
		try{

            try{
                this.colonImage = Image.createImage("/icons/doppelp.png");
            }catch(Exception e){MapCanvas.logError(" loadPSt1 "+e.toString());}

            //unit
            try{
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
            // The topY layout below reads panelHeight and columnCount, so setSize must run before
            // loadIcons. If scrollImage failed to load, the outer catch ends the method here and
            // no digits are loaded.
            digitImages = new Image[10];
            // Center the stat boxes vertically in the space above the scroll bar
            topY = (panelHeight - scrollImage.getHeight() - MainMidlet2.centerKeyImage.getHeight() - (columnCount * 69)) / 2;
            // A digit that fails to load leaves a null entry. drawNumber then fails on that digit
            // and logs the error.
            for(int a=9; a>=0; a--){
                try{
                    this.digitImages[a] = Image.createImage("/icons/"+a+".png");
                }catch(Exception e){MapCanvas.logError(" loadPSt11 "+e.toString());}
            }

        }catch(Exception e){MapCanvas.logError(" loadPSt "+e.toString());}
    }
	/**
	 * Redraws right away, so the new index shows on the next paint.
	 */
	public final void setScrollIndex(final int currScrollIndex) {
		this.scrollIndex = currScrollIndex;
		this.renderStats();
	}
	public final void setSize(final int width, final int height) {
		this.width = width;
		this.height = height;
		
		// A height of 319 or more fits three 69-pixel stat boxes. Anything smaller gets two.
		if(height >= 319)//320
			this.columnCount = 3;
		else
			this.columnCount = 2;

        try{
            Image tile = Image.createImage("/icons/scroll_bg.png");
            // The tile is drawn centered at every x from 0 to width-1, so the strip is covered
            // across the full width.
            scrollBackground = Image.createImage(width, tile.getHeight());
            Graphics g = scrollBackground.getGraphics();
            for(int x = 0; x < width; x++){
                g.drawImage(tile, x, 0, Graphics.TOP|Graphics.HCENTER);
            }
        }catch(IOException e){
		
        }
        // The top 30 pixels are left for whatever paint draws above the stats.
        buffer = Image.createImage(width, height-30);
        this.panelHeight = buffer.getHeight();
	}
	public final void renderStats() {
		try{
			this.ready = false;	
			// A tracked route takes priority over a navigation route. With neither set, the
			// route-based stats show "-".
			Route route = null;
			
			if(app.recordingRoute != null)
				route = app.recordingRoute;
			else if(app.currentRoute != null)
				route = app.currentRoute;	
			this.graphics = this.buffer.getGraphics();
			this.graphics.setColor(202, 210, 194);
			this.graphics.fillRect(0, 0, width, this.panelHeight);
			
			// There are 18 stats (cases 0 to 17). An index at or past the end wraps to the first
			// page.
			if(scrollIndex >= 18){
                scrollIndex=0;
            }

            this.graphics.drawImage(MainMidlet2.softKeyBar, width/2, panelHeight -MainMidlet2.softKeyBar.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
            this.graphics.setFont(MainMidlet2.defaultFont);
			this.graphics.setColor(40, 73, 7);
			if(tracker.menuOpen){
                this.graphics.drawImage(MainMidlet2.rightKeyImage, width, panelHeight -MainMidlet2.rightKeyImage.getHeight()/2, Graphics.VCENTER | Graphics.RIGHT );
                this.graphics.drawImage(MainMidlet2.leftKeyMenuImage, 0, panelHeight -MainMidlet2.leftKeyMenuImage.getHeight()/2, Graphics.VCENTER | Graphics.LEFT );
                this.graphics.drawImage(MainMidlet2.centerKeyMenuImage, width/2, panelHeight -MainMidlet2.centerKeyMenuImage.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
            }else{
                this.graphics.drawImage(MainMidlet2.rightKeyImage, width, panelHeight -MainMidlet2.rightKeyImage.getHeight()/2, Graphics.VCENTER | Graphics.RIGHT );
                this.graphics.drawImage(MainMidlet2.leftKeyImage, 0, panelHeight -MainMidlet2.leftKeyImage.getHeight()/2, Graphics.VCENTER | Graphics.LEFT );
                this.graphics.drawImage(MainMidlet2.centerKeyImage, width/2, panelHeight -MainMidlet2.centerKeyImage.getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
            }
            this.graphics.drawImage(scrollBackground, 0, panelHeight -MainMidlet2.centerKeyImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

            // The 78-pixel thumb moves once per page. With width 240 and 3 columns:
            // (int)(201/6)=33, times scrollIndex/3. Index 15 gives 165, which the clamp below
            // pulls back to 162.
            scrollOffset =  (int) ((width-39) / ( 18D / columnCount)) * (scrollIndex/columnCount);
            // Keeps the whole 78-pixel thumb inside the screen width.
            if(scrollOffset+78 > width){
                scrollOffset = width-78;
            }
            this.graphics.drawImage(this.scrollImage,scrollOffset, panelHeight -MainMidlet2.centerKeyImage.getHeight()-this.scrollImage.getHeight()/2, Graphics.LEFT | Graphics.VCENTER );

            this.graphics.setFont(statsFont);
            // Draws one stat box per column, each 69 pixels below the previous one. The stat shown
            // is scrollIndex+a.
            for (int a=0; a<columnCount; a++)
            {
            	drawPanelFrame(graphics, topY + 69*a);
				this.graphics.setColor(934936);
				
				switch(scrollIndex+a){
				case 0:
					
					drawLabel(graphics, "Distance", width / 2, topY + 69*a);
					
					//Distance
					if(route != null && !route.predefined ){
						
						if(app.recording && app.canvas.gpsStatus > 1){
						
							// While the route is paused, a 0,0 position is passed instead of the
							// live fix, just as the no-fix branch does.
							double  total = route.getTotalDistance(app.imperialUnits, tracker.routePaused ? 0 : tracker.gpsLat , tracker.routePaused ? 0 : tracker.gpsLon);
							total = MapCanvas.roundTo(total, 2);
							
							drawNumber(graphics, MapCanvas.formatDouble(total), width / 2, topY + 69*a, 5);
						}
						else{
							
							double  t = route.getTotalDistance(app.imperialUnits, 0, 0);
							t = MapCanvas.roundTo(t, 2);
							
							drawNumber(graphics, MapCanvas.formatDouble(t), width/2, topY + 69*a, 5);
						}
					}
					else
						drawNumber(graphics, "-", width / 2, topY + 69*a, 0);
					
					break;
				case 1:
					
					//Duration
					if(route != null && !route.predefined ){
						long durat; 
						if(app.recording){
							if(tracker.routePaused) durat = tracker.pauseStart; else durat = System.currentTimeMillis();
						}
						else durat = route.endTime;
						
						durat = durat - route.pausedTime;
						// After one hour since tracker.routeStartTime, the display switches from MM:SS
						// to HH:MM.
						if(System.currentTimeMillis()-tracker.routeStartTime > 3600000){
						
							drawLabel(graphics, "Duration HH:MM", width / 2, topY + 69 * a);
							drawNumber(graphics, String.valueOf(MapCanvas.formatElapsedHours(tracker.routeStartTime, durat)), width / 2, topY + 69 * a, 0);
						}
						else{
							drawLabel(graphics, "Duration MM:SS", width / 2, topY + 69 * a);						
							drawNumber(graphics, String.valueOf(MapCanvas.formatElapsedMinutes(tracker.routeStartTime, durat)), width / 2, topY + 69 * a, 0);
						}
					}
					else{
						drawLabel(graphics, "Duration MM:SS", width / 2, topY + 69*a);						
						drawNumber(graphics, "-", width / 2, topY + 69*a, 0);
					}
					
					break;
				case 2:
					
					if(app.imperialUnits)
						drawLabel(graphics, "min/mil", width / 2, topY + 69*a);
					else
						drawLabel(graphics, "min/km", width / 2, topY + 69*a);
					
					//Draw Min/KM over Duration and Distance
					if(route != null  && !route.predefined){
						
						drawNumber(graphics, getMInKm(route), width / 2, topY + 69*a, 0);
					}
					else
						drawNumber(graphics, "-", width / 2, topY + 69*a, 0);
					
					break;
				case 3:
					
					//Burned calories
					drawLabel(graphics, "KCAL", width / 2, topY + 69 * a);
					if(route != null  && !route.predefined )
						drawNumber(graphics, String.valueOf((int)tracker.computeBurn()), width / 2, topY + 69 * a, 0);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * a, 0);
					
					break;
				case 4:
					
					//Highest Speed
					drawLabel(graphics, "Max. Speed", width / 2, topY + 69 * a);
					// The last argument of drawNumber picks the unit image: 1 altitude, 2 percent,
					// 3 speed, 4 degree, 5 distance, anything else none.
					drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)MainMidlet2.toMph(tracker.maxSpeed)) : String.valueOf(tracker.maxSpeed)), width / 2, topY + 69 * a, 3);
					
					break;
				case 5:
					
					//Current Speed				
					drawLabel(graphics, "Current Speed", width / 2, topY + 69 * a);
					
					// -10000 marks a value that is not available, so a dash is shown instead of
					// the number.
					if(tracker.speed != -10000)
						drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)MainMidlet2.toMph(tracker.speed)) : String.valueOf(tracker.speed)), width / 2, topY + 69 * a, 3);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * a, 0);
					
					break;
				case 6:
					
					//North / Latitude
					drawLabel(graphics, "North", width / 2, topY + 69*a);
					
					if(tracker.gpsStatus > 1){                            
						
						if(app.gridCoordinates && GeoMath.inGridArea(tracker.gpsLat, tracker.gpsLon)){
							
							double mgrs[] = GeoMath.toGrid(tracker.gpsLat, tracker.gpsLon);
		                                    
							drawNumber(graphics, String.valueOf((int)mgrs[0]), width / 2, topY + 69*a, 0);
						}else{						
							drawNumber(graphics, MapCanvas.formatDouble(MapCanvas.roundTo(tracker.gpsLat, 3)), width / 2, topY + 69*a, 4);
						}
					}
					else{						
						drawNumber(graphics, "-", width / 2, topY + 69*a, 0);
					}
					
					break;
				case 7:
					//East / Longitude
					drawLabel(graphics, "East", width / 2, topY + 69*a);
					
					if(tracker.gpsStatus > 1){
						
						if(app.gridCoordinates && GeoMath.inGridArea(tracker.gpsLat, tracker.gpsLon)){
							double mgrs[] = GeoMath.toGrid(tracker.gpsLat, tracker.gpsLon);
		                                    
							drawNumber(graphics, String.valueOf((int)mgrs[1]), width / 2, topY + 69*a, 0);
						}else{						
							drawNumber(graphics, MapCanvas.formatDouble(MapCanvas.roundTo(tracker.gpsLon, 3)), width / 2, topY + 69*a, 4);
						}
					}
					else{						
						drawNumber(graphics, "-", width / 2, topY + 69*a, 0);
					}
					
					break;
				case 8:
					
					drawLabel(graphics, "Direction", width / 2, topY + 69 * a);
					
					if(tracker.heading != -10000)
						drawNumber(graphics, String.valueOf(tracker.heading), width / 2, topY + 69 * a, 4);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * a, 0);
					
					break;
				case 9:
					
					drawLabel(graphics, "Activity %", width / 2, topY + 69 * a);	
					// Zero is treated as no value and shown as a dash.
					if(tracker.movingPercent != 0)
						drawNumber(graphics, String.valueOf(tracker.movingPercent), width / 2, topY + 69 * a, 2);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * a, 0);
					
					break;
				case 10:
					
					//PASSED WAYPOINTS
					drawLabel(graphics, "Passed Wayp.", width / 2, topY + 69 * a);	
					if(route != null   && !route.predefined )
						drawNumber(graphics, String.valueOf(app.currentRoute.currentIndex()), width / 2, topY + 69 * a, 0);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * a, 0);
					
					break;
				case 11:
					
					//REMAINING WAYPOINTS
					drawLabel(graphics, "Remain. Wayp.", width / 2, topY + 69 * a);	
					if(route != null   && !route.predefined)
						drawNumber(graphics, String.valueOf(app.currentRoute.remainingCount()), width / 2, topY + 69 * a, 0);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * a, 0);
					
					break;
				case 12:
											
					//START ALTITUDE
					drawLabel(graphics, "Altitude at Start", width / 2, topY + 69 * a);
					if(route != null && !route.predefined )
						drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)MainMidlet2.toFeet(route.startAltitude)) : String.valueOf(route.startAltitude)), width / 2, topY + 69 * a, 1);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * a, 0);
					
					break;
				case 13:
					
					//HIGHEST	
					drawLabel(graphics, "Max. Altitude", width / 2, topY + 69 * a);
					drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)MainMidlet2.toFeet(tracker.maxAltitude)) : String.valueOf(tracker.maxAltitude)), width / 2, topY + 69 * a, 1);
					
					break;
				case 14:
					
					//CURRENT						
					drawLabel(graphics, "Current Altitude", width / 2, topY + 69 * a);
					if(tracker.altitude != -10000)
						drawNumber(graphics, (app.imperialUnits ? String.valueOf((int)MainMidlet2.toFeet(tracker.altitude)) : String.valueOf(tracker.altitude)), width / 2, topY + 69 * a, 1);
					else
						drawNumber(graphics, "-", width / 2, topY + 69 * a, 0);
					
					break;
				case 15:
					
					drawLabel(graphics, "GPS Satellites", width / 2, topY + 69 * a);
					drawNumber(graphics, String.valueOf(tracker.satellites), width / 2, topY + 69 * a, 0);
					break;
					
				case 16:
					//Current Date
					drawLabel(graphics, "Date", width / 2, topY + 69 * a);
					dateBuffer.setTime(System.currentTimeMillis());
				    drawNumber(graphics, MapCanvas.formatDate(dateBuffer), width / 2, topY + 69 * a, 0);						
				    break;
				case 17:
					//Current Time
					drawLabel(graphics, "Time", width / 2, topY + 69 * a);
					dateBuffer.setTime(System.currentTimeMillis());
				    drawNumber(graphics,  MapCanvas.formatTime(dateBuffer), width / 2, topY + 69 * a, 0);
						
				    break;	
				}	
			}
			// Set only after every box is drawn. If an exception is thrown, ready stays false and
			// paint shows nothing from the buffer.
			this.ready = true;
			this.graphics = null;
		}catch(Exception e){MapCanvas.logError(" genStat "+e.toString());}			
	}
	/**
	 * Advances by one full page. With 2 columns the pages start at 0, 2 … 16, and with 3 at 0, 3 …
	 * 15, then wrap to 0.
	 */
	public final void scrollPage() {
		scrollIndex += columnCount;
		if(scrollIndex >= 18){
            scrollIndex=0;
        }
	}
	/**
	 * Draws a 174-wide box centered on the screen: a 20-pixel header for the label, a 44-pixel
	 * value area, then a right and bottom shadow line. Boxes are 69 pixels apart, so neighbours do
	 * not overlap.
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
	private String getMInKm(final Route route){
		
		try{
			long difference;
			
			if(app.recording){
				if(tracker.routePaused) difference = tracker.pauseStart - tracker.routeStartTime - route.pausedTime; else difference = System.currentTimeMillis() - tracker.routeStartTime - route.pausedTime ;
				difference = difference / 1000;
			}
			else difference = (route.endTime - route.startTime - route.pausedTime) / 1000;
			
			// Less than a minute of elapsed time gives a fixed "00:00" rather than an unstable
			// pace.
			if(difference < 60)
				return "00:00";
			
			double minPerKm = 0;
			
			double komf  = 0;
			
			if(app.recording && app.canvas.gpsStatus > 1){
				
				komf = route.getTotalDistance(app.imperialUnits, tracker.routePaused ? 0 : tracker.gpsLat, tracker.routePaused ? 0 : tracker.gpsLon);	
				if(komf == 0) return "-";
				
				// Pace is seconds per distance unit, then turned into minutes and seconds. For
				// example, 1388 s over 1 km gives 23.13 min, which prints as "23:08".
				minPerKm = difference / komf;
				minPerKm = MapCanvas.roundTo(minPerKm, 2);
				
				minPerKm = minPerKm / 60;
				int minutes = (int)minPerKm;//23,14
				double secondsDoulbe = minPerKm - minutes;
				double seconds = secondsDoulbe * 60;
				
				return String.valueOf(MapCanvas.padTwo(minutes)) + ":" + String.valueOf(MapCanvas.padTwo((int)seconds));
			}
			else{
				
				komf = route.getTotalDistance(app.imperialUnits, 0, 0);
				if(komf == 0) return "-";
				
				minPerKm = difference / komf;
				minPerKm = MapCanvas.roundTo(minPerKm, 2);
				
				minPerKm = minPerKm / 60;
				int minutes = (int)minPerKm;//23,14
				double secondsDoulbe = minPerKm - minutes;
				double seconds = secondsDoulbe * 60;
				
				return String.valueOf(MapCanvas.padTwo(minutes)) + ":" + String.valueOf(MapCanvas.padTwo((int)seconds));
			}
		}
		catch(Exception e){
			
			MapCanvas.logError(" getminkm "+e.toString());
			return "-";
		}
	}	
	/**
	 * The label sits 2 pixels below the top of the box, in the header strip.
	 */
	private static void drawLabel(final Graphics g, String txt, int x, int y){
		
		g.setColor(40, 73, 7);
		g.drawString( txt, x, y + 2, Graphics.TOP | Graphics.HCENTER);
	}
	private void drawNumber(final Graphics g, final String value, final int x, int y, final int addUnit){
		
		// Moves the value below the 20-pixel header of the stat box.
		y+=20;
		try{
		int charsWidth = 0;
		// First pass adds up the glyph widths so the value can be centered on x. Characters other
		// than digits and : , . - add no width and are not drawn.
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
		if(addUnit == 1)
			g.drawImage(altitudeUnitImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
		else if(addUnit == 2)
			g.drawImage(percentImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
		else if(addUnit == 3)
			g.drawImage(speedUnitImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);	
		else if(addUnit == 4)
			g.drawImage(degreeImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);	
		else if(addUnit == 5)
			g.drawImage(distanceUnitImage, charsWidth, y, Graphics.TOP | Graphics.LEFT);
		}
		catch(Exception e){
			
			MapCanvas.logError(" drVal "+e.toString());
		}
	}
  	/**
  	 * While the menu is open, every key goes to the tracker. Key -7 also redraws, since it may
  	 * close the menu.
  	 */
  	public final void onKeyRelease(final int keyCode, final int type) {
        if(tracker.menuOpen){
			tracker.onKeyRelease(keyCode, type);
			if(keyCode == -7)
				this.renderStats();
		}else{
            if(type == Canvas.LEFT){
                // Moves back one page. Going below 0 wraps to the last page, 18-columnCount.
                scrollIndex -= columnCount;
				if(scrollIndex < 0)
                   scrollIndex = 18-columnCount;
				
				this.renderStats();					
				// Manual scrolling always turns auto-scroll off. The notice is shown only if it
				// was on.
				if(app.autoScroll)
                   app.messageBox.show(1, 0, "Automatic statistics scrolling is now turned OFF.", true);
				app.autoScroll = false;
			}
			
            else if(keyCode == 55){
                app.screens.setCurrentIndex(1);
			}
			else if(type == Canvas.RIGHT){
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
			else if(keyCode == -6 || type == Canvas.FIRE){

				tracker.openMenu(2, 1);
					    
				this.renderStats();
			}
        }
	}
}
