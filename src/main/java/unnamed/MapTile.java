package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One map tile: its four corners, centre, map, layer and zoom, and its image. Id fields start at
 * -1 and layer starts at -3 until they are assigned.
 */
public final class MapTile {
	public boolean noData = false;
	public byte[] imageData = null;
	/**
	 * 0 empty, 1 loaded, 2 requested.
	 */
	public short loadState = 0;
	public int tileId = -1;
	public double topLeftLon = 0.0D;
	public double bottomRightLon = 0.0D;
	public double topRightLon = 0.0D;
	public double bottomLeftLon = 0.0D;
	public short mapType;

	public short zoom;
	public double topLeftLat = 0.0D;
	public double bottomRightLat = 0.0D;
	/**
	 * -2 marks a no-data tile, and chooseMapTile counts it in its vote.
	 */
	public int mapId = -1;
	public double centerLon = 0.0D;
	/**
	 * With recordId -1, setTileOnRoute never changes onRoute.
	 */
	public int recordId = -1;
	public double topRightLat = 0.0D;
	public double bottomLeftLat = 0.0D;

	public boolean onRoute;
	public Image image = null;

	public int layer = -3;
	public double centerLat = 0.0D;
}
