package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain mutable actor record. Id fields start at -1 and layer starts at -3 until they are
 * assigned.
 */
public final class ActorState {
	public boolean dead = false;
	public byte[] data = null;
	public short frameIndex = 0;
	public int groupId = -1;
	public double accelerationX = 0.0D;
	public double accelerationY = 0.0D;
	public double angle = 0.0D;
	public double angularSpeed = 0.0D;
	public short width;

	public short height;
	public double posX = 0.0D;
	public double posY = 0.0D;
	public int parentId = -1;
	public double scale = 0.0D;
	public int targetId = -1;
	public double velocityX = 0.0D;
	public double velocityY = 0.0D;

	public boolean visible;
	public Image image = null;

	public int layer = -3;
	public double opacity = 0.0D;
}
