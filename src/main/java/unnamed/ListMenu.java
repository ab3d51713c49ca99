/*
 * Keeps a scrollable menu built from a vector of MenuEntry objects, shown either as a one-column
 * list or as a grid of rows three items wide. setItems must run first: it fills labels, loads each
 * item's images or only records their paths when stringMode is set, and sets the row count
 * (itemLimit), columns per row (pageSize) and rows shown (visibleCount). handleKey then moves the
 * selected row (selectedIndex) and column (subIndex), keeping scrollOffset so the selected row
 * stays among the visibleCount rows shown. Number keys set selectedItem and pass a FIRE release on
 * to menu; paint draws nothing here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListMenu {
	public String title;
	/**
	 * Doubles as the loop counter of setItems, so it equals itemCount once setItems returns.
	 */
	public int index;
	public int visibleCount;
	public MainMenu menu;
	public String[] labels;
	public int itemCount;
	/**
	 * Number of rows: every item in list layout, a third of the items rounded up in grid layout.
	 */
	public int itemLimit;
	/**
	 * First row shown; moveUp and moveDown keep it between 0 and itemLimit - visibleCount.
	 */
	public int scrollOffset;
	public String selectedItem;
	public Image[] normalImages;
	public Image[] inactiveImages;
	public Image[] textImages;
	public Image frameIcon;
	public int textX;
	public int layoutMode;
	public boolean stringMode;
	public boolean isList;
	public boolean scrollable;
	public int pageSize;
	public int subIndex;
	public int selectedIndex;
	public int screenHeight;

	public int marginX;

	public int row;

	public int titleY;

	public int panelBottom;
	public int width;

	public int scrollTick;

	public String[] normalImagePaths;
	public String[] inactiveImagePaths;
	public String[] textImagePaths;

	public void paint(Graphics graphics) {
	}


	/**
	 * Element 0 of the vector is a header whose label becomes the title and whose text image path
	 * "list" selects list layout; items start at element 1. An empty vector throws here.
	 */
	public final void setItems(Vector vector, int mode) {
		scrollable = false;
		layoutMode = mode;
		// The header at element 0 is not counted as an item.
		itemCount = vector.size() - 1;
		title = ((MenuEntry) vector.elementAt(0)).label;
		if (((MenuEntry) vector.elementAt(0)).textImagePath.equals("list")) {
			isList = true;
		}
		labels = new String[itemCount];
		subIndex = 0;
		selectedIndex = 0;
		if (layoutMode == 0) {
			if (isList) {
				pageSize = 1;
				itemLimit = itemCount;
			} else {
				pageSize = 3;
				// Rounds up so a partial last row counts: 7 items give (7+2)/3 = 3 rows, the last
				// holding one item.
				itemLimit = (itemCount + 2) / 3;
			}
			if (screenHeight < 230) {
				visibleCount = 2;
			} else {
				visibleCount = 3;
			}
		} else {
			// Modes other than 0 give one row per item and keep the earlier pageSize and
			// visibleCount.
			itemLimit = itemCount;
		}
		if (itemLimit > visibleCount) {
			scrollable = true;
		}
		// Mode 1 loads no images or paths at all, only labels.
		if (layoutMode != 1) {
			if (stringMode) {
				normalImagePaths = new String[itemCount];
				inactiveImagePaths = new String[itemCount];
				textImagePaths = new String[itemCount];
			} else {
				normalImages = new Image[itemCount];
				inactiveImages = new Image[itemCount];
				textImages = new Image[itemCount];
			}
		}
		for (index = 0; index < itemCount; ++index) {
			if (layoutMode != 1) {
				try {
					if (stringMode) {
						normalImagePaths[index] = ((MenuEntry) vector.elementAt(index + 1)).imagePath;
					} else {
						normalImages[index] = Image.createImage(((MenuEntry) vector.elementAt(index + 1)).imagePath);
					}
				} catch (Exception ex) {
					// A failed load is logged, its slot stays null, and the loop goes on with the
					// next item.
					MapCanvas.logError(new StringBuffer(" getaktimage ").append(ex.toString()).toString());
				}
				try {
					// An empty inactive or text image path means there is no such image, and that
					// slot stays null.
					if (!((MenuEntry) vector.elementAt(index + 1)).inactiveImagePath.equals("")) {
						if (stringMode) {
							inactiveImagePaths[index] = ((MenuEntry) vector.elementAt(index + 1)).inactiveImagePath;
						} else {
							inactiveImages[index] = Image.createImage(((MenuEntry) vector.elementAt(index + 1)).inactiveImagePath);
						}
					}
				} catch (Exception ex) {
					MapCanvas.logError(new StringBuffer(" getinaktimage ").append(((MenuEntry) vector.elementAt(index + 1)).inactiveImagePath)
							.append(ex.toString()).toString());
				}
				try {
					if (!((MenuEntry) vector.elementAt(index + 1)).textImagePath.equals("")) {
						if (stringMode) {
							textImagePaths[index] = ((MenuEntry) vector.elementAt(index + 1)).textImagePath;
						} else {
							textImages[index] = Image.createImage(((MenuEntry) vector.elementAt(index + 1)).textImagePath);
						}
					}
				} catch (Exception ex) {
					MapCanvas.logError(new StringBuffer(" gettextimage ").append(((MenuEntry) vector.elementAt(index + 1)).textImagePath)
							.append(ex.toString()).toString());
				}
			}
			// Labels are kept in every mode, and the number keys in handleKey choose from them.
			labels[index] = ((MenuEntry) vector.elementAt(index + 1)).label;
		}
	}

	/**
	 * Keys '1'..'9' pick that item directly when it exists. Otherwise game actions UP/DOWN
	 * move by row and RIGHT/LEFT move by column, wrapping to the next or previous row.
	 */
	public void handleKey(int keyCode, int action) {
		// '*' toggles between list and grid layout
		if (keyCode == Canvas.KEY_STAR) {
			// The star key only has an effect in mode 0, and it resets the selection and scroll to
			// the top.
			if (layoutMode == 0) {
				if (isList) {
					isList = false;
				} else {
					isList = true;
				}
				subIndex = 0;
				selectedIndex = 0;
				scrollOffset = 0;
				scrollable = false;
				if (isList) {
					pageSize = 1;
					itemLimit = itemCount;
				} else {
					pageSize = 3;
					itemLimit = (itemCount + 2) / 3;
					visibleCount = 3;
				}
				// Small screens show two rows in either layout, overriding the three set for the
				// grid.
				if (screenHeight < 230) {
					visibleCount = 2;
				}
				if (itemLimit > visibleCount) {
					scrollable = true;
				}
				if (scrollable) {
					return;
				}
			}
		} else {
			if (keyCode == Canvas.KEY_NUM1 && labels.length >= 1) {
				selectedItem = labels[0];
				// Number keys index labels directly, so in grid layout key 4 picks the fourth item
				// whatever its row.
				menu.onKeyRelease(-6, Canvas.FIRE);
				return;
			}
			if (keyCode == Canvas.KEY_NUM2) {
				if (labels.length >= 2) {
					selectedItem = labels[1];
					menu.onKeyRelease(-6, Canvas.FIRE);
					return;
				}
			} else if (keyCode == Canvas.KEY_NUM3) {
				if (labels.length >= 3) {
					selectedItem = labels[2];
					menu.onKeyRelease(-6, Canvas.FIRE);
					return;
				}
			} else if (keyCode == Canvas.KEY_NUM4) {
				if (labels.length >= 4) {
					selectedItem = labels[3];
					menu.onKeyRelease(-6, Canvas.FIRE);
					return;
				}
			} else if (keyCode == Canvas.KEY_NUM5) {
				if (labels.length >= 5) {
					selectedItem = labels[4];
					menu.onKeyRelease(-6, Canvas.FIRE);
					return;
				}
			} else if (keyCode == Canvas.KEY_NUM6) {
				if (labels.length >= 6) {
					selectedItem = labels[5];
					menu.onKeyRelease(-6, Canvas.FIRE);
					return;
				}
			} else if (keyCode == Canvas.KEY_NUM7) {
				if (labels.length >= 7) {
					selectedItem = labels[6];
					menu.onKeyRelease(-6, Canvas.FIRE);
					return;
				}
			} else if (keyCode == Canvas.KEY_NUM8) {
				if (labels.length >= 8) {
					selectedItem = labels[7];
					menu.onKeyRelease(-6, Canvas.FIRE);
					return;
				}
			} else if (keyCode == Canvas.KEY_NUM9) {
				if (labels.length >= 9) {
					selectedItem = labels[8];
					menu.onKeyRelease(-6, Canvas.FIRE);
					return;
				}
			} else {
				if (action == Canvas.UP) {
					// Any change of row restarts scrollTick.
					scrollTick = 0;
					selectedIndex--;
					moveUp();
					return;
				}
				if (action == Canvas.DOWN) {
					scrollTick = 0;
					selectedIndex++;
					moveDown();
					return;
				}
				if (action == Canvas.RIGHT) {
					subIndex++;
					// With pageSize 1 in list layout, every RIGHT press goes on to the next row.
					if (subIndex >= pageSize) {
						subIndex = 0;
						scrollTick = 0;
						selectedIndex++;
						moveDown();
						return;
					}
				} else if (action == Canvas.LEFT) {
					subIndex--;
					if (subIndex < 0) {
						subIndex = pageSize - 1;
						scrollTick = 0;
						selectedIndex--;
						moveUp();
					}
				}
			}
		}
	}

	private void moveUp() {
		if (selectedIndex < 0) {
			// Going up from row 0 wraps to the last row and scrolls so it is shown at the bottom:
			// 5 rows with 3 visible give selectedIndex 4 and scrollOffset 2.
			selectedIndex = itemLimit - 1;
			if (itemLimit > visibleCount) {
				scrollOffset = itemLimit - visibleCount;
			} else {
				scrollOffset = 0;
			}
		}
		// Scrolls by one row when the selection moves above the first row shown.
		if (selectedIndex < scrollOffset) {
			scrollOffset--;
		}
	}

	private void moveDown() {
		// Scrolls one row once the selection passes the last row shown: 3 visible rows at offset 0
		// and selectedIndex 3 give offset 1, and the offset is held at itemLimit - visibleCount.
		if (selectedIndex >= scrollOffset + visibleCount) {
			scrollOffset++;
			if (scrollOffset > itemLimit - visibleCount) {
				scrollOffset--;
			}
		}
		// Going down past the last row wraps to the first row and back to the top.
		if (selectedIndex >= itemLimit) {
			selectedIndex = 0;
			scrollOffset = 0;
		}
	}
}
