package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Immutable style box for one layout element. When an image name is given, width and height come
 * from the loaded image.
 */
public final class ScreenElement {

    public int width;
    public int height;
    public Image image;
    public final Renderable renderable;
    public final Node node;
    public final Font font;
    public final int boxWidth;
    public final int paddingTop;
    public final int paddingLeft;
    public final int paddingBottom;
    public final int paddingRight;
    public final int color;
    public final int backgroundColor;
    public final int marginTop;
    public final int marginLeft;
    public final int marginBottom;
    public final int marginRight;
    public final int horizontalAlignment;
    private final short[] attributeTypes;
    private final Object[] attributeValues;

    static {
        new Boolean(true);
        new Boolean(false);
    }

    public ScreenElement(int marginTop, int marginBottom, int marginLeft, int marginRight, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, int color, int backgroundColor, int horizontalAlignment, int boxWidth, Font font, Renderable renderable, Node node, String imageName, short[] attributeTypes, Object[] attributeValues) {
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.horizontalAlignment = horizontalAlignment;
        this.boxWidth = boxWidth;
        this.font = font;
        this.renderable = renderable;
        this.node = node;
        if (imageName != null) {
            try {
                // Any failure while loading leaves image null, and width and height stay 0.
                this.image = Styles.loadImage(imageName, true);
            } catch (Exception e) {
            }

            if (this.image != null) {
                this.width = this.image.getWidth();
                this.height = this.image.getHeight();
            }
        }

        this.attributeValues = attributeValues;
        this.attributeTypes = attributeTypes;
    }

    /**
     * Attributes are parallel arrays searched linearly, so the first matching tag wins. A null
     * attributeTypes, or a missing tag, yields null.
     */
    public final String getString(int tag) {
        if (this.attributeTypes == null) {
            return null;
        } else {
            for (int index = 0; index < this.attributeTypes.length; ++index) {
                if (this.attributeTypes[index] == tag) {
                    return this.attributeValues[index].toString();
                }
            }

            return null;
        }
    }

    public final Object getObject(int tag) {
        if (this.attributeTypes == null) {
            return null;
        } else {
            for (int index = 0; index < this.attributeTypes.length; ++index) {
                if (this.attributeTypes[index] == tag) {
                    return this.attributeValues[index];
                }
            }

            return null;
        }
    }

    /**
     * The cast throws ClassCastException if the value stored for this tag is not an Integer.
     */
    public final Integer getInteger(int tag) {
        if (this.attributeTypes == null) {
            return null;
        } else {
            for (int index = 0; index < this.attributeTypes.length; ++index) {
                if (this.attributeTypes[index] == tag) {
                    return (Integer)this.attributeValues[index];
                }
            }

            return null;
        }
    }

    public final Boolean getBoolean(int tag) {
        if (this.attributeTypes == null) {
            return null;
        } else {
            for (int index = 0; index < this.attributeTypes.length; ++index) {
                if (this.attributeTypes[index] == tag) {
                    return (Boolean)this.attributeValues[index];
                }
            }

            return null;
        }
    }
}
