/*
 * Holds the spacing, colour, font, background, border and optional image that layout code reads
 * for one element, plus a table of extra attributes keyed by short tags. The constructor fixes
 * every value except the image fields. The four getters share one linear lookup and differ only in
 * how they return the found value.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Immutable style box for one layout element. When an image name is given, imageWidth and
 * imageHeight come from the loaded image.
 */
public final class Style {

    public int imageWidth;
    public int imageHeight;
    public Image image;
    public final Renderable background;
    public final Border border;
    public final Font font;
    public final int textColor;
    public final int paddingTop;
    public final int paddingLeft;
    public final int paddingBottom;
    public final int paddingRight;
    public final int verticalSpacing;
    public final int horizontalSpacing;
    public final int marginTop;
    public final int marginLeft;
    public final int marginBottom;
    public final int marginRight;
    public final int layoutFlags;
    /**
     * Parallel to attributeValues: a tag matches the value at the same index, so attributeValues
     * must be at least as long.
     */
    private final short[] attributeTags;
    private final Object[] attributeValues;

    static {
        new Boolean(true);
        new Boolean(false);
    }

    /**
     * Parameter order differs from field order: margins come top, bottom, left, right, and
     * paddings likewise, so callers must pass them in that order.
     */
    public Style(int marginTop, int marginBottom, int marginLeft, int marginRight, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, int verticalSpacing, int horizontalSpacing, int layoutFlags, int textColor, Font font, Renderable background, Border border, String imageName, short[] attributeTags, Object[] attributeValues) {
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.layoutFlags = layoutFlags;
        this.textColor = textColor;
        this.font = font;
        this.background = background;
        this.border = border;
        if (imageName != null) {
            try {
                // Any failure while loading leaves image null, and imageWidth and imageHeight stay 0.
                this.image = Styles.loadImage(imageName, true);
            } catch (Exception e) {
            }

            if (this.image != null) {
                this.imageWidth = this.image.getWidth();
                this.imageHeight = this.image.getHeight();
            }
        }

        // Both arrays are kept by reference, so later changes made by the caller show through the
        // getters.
        this.attributeValues = attributeValues;
        this.attributeTags = attributeTags;
    }

    /**
     * Attributes are parallel arrays searched linearly, so the first matching tag wins. A null
     * attributeTags, or a missing tag, yields null.
     */
    public final String getString(int tag) {
        if (this.attributeTags == null) {
            return null;
        } else {
            for (int index = 0; index < this.attributeTags.length; ++index) {
                if (this.attributeTags[index] == tag) {
                    // A null value under a matching tag throws NullPointerException here, whereas
                    // getObject would return it.
                    return this.attributeValues[index].toString();
                }
            }

            return null;
        }
    }

    /**
     * Returns the stored value as is, with no conversion.
     */
    public final Object getObject(int tag) {
        if (this.attributeTags == null) {
            return null;
        } else {
            for (int index = 0; index < this.attributeTags.length; ++index) {
                if (this.attributeTags[index] == tag) {
                    return this.attributeValues[index];
                }
            }

            return null;
        }
    }

    /**
     * A matching value that is not an Integer throws ClassCastException rather than yielding null.
     */
    public final Integer getInteger(int tag) {
        if (this.attributeTags == null) {
            return null;
        } else {
            for (int index = 0; index < this.attributeTags.length; ++index) {
                if (this.attributeTags[index] == tag) {
                    return (Integer)this.attributeValues[index];
                }
            }

            return null;
        }
    }

    /**
     * Likewise, a matching value that is not a Boolean throws ClassCastException.
     */
    public final Boolean getBoolean(int tag) {
        if (this.attributeTags == null) {
            return null;
        } else {
            for (int index = 0; index < this.attributeTags.length; ++index) {
                if (this.attributeTags[index] == tag) {
                    return (Boolean)this.attributeValues[index];
                }
            }

            return null;
        }
    }
}
