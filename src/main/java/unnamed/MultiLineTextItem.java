package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MultiLineTextItem extends ThemedItem
{

    public MultiLineTextItem(String label, String text, Style style)
    {
        this(label, text, 0, style);
    }

    /**
     * appearanceMode is passed through to ThemedItem as its third argument.
     */
    public MultiLineTextItem(String label, String text, int appearanceMode, Style style)
    {
        super(label, 0, appearanceMode, style);
        this.text = text;
    }

    /**
     * Setting null also drops the cached lines; parents are invalidated so they can lay out again.
     */
    public final void setContentText(String text)
    {
        this.text = text;
        if(text == null)
            lines = null;
        invalidateParents();
    }

    /**
     * Draws the lines from the last measureContent; x is the x of the first line and left is the
     * left edge for the rest.
     */
    public void paintContent(int x, int y, int left, int right, Graphics g)
    {
        if(text != null)
        {
            g.setFont(font);
            g.setColor(color);
            // Line pitch is the font height plus verticalSpacing, used as spacing between lines.
            int linePitch = font.getHeight();
            linePitch += verticalSpacing;
            int centerX = 0;
            if(centered)
                centerX = left + (right - left) / 2;
            for(int i = 0; i < lines.length; i++)
            {
                String line = lines[i];
                if(rightAligned)
                    g.drawString(line, right, y, Graphics.TOP | Graphics.RIGHT);
                else
                if(centered)
                    g.drawString(line, centerX, y, Graphics.TOP | Graphics.HCENTER);
                else
                    g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
                // lines after the first start at the left edge
                x = left;
                y += linePitch;
            }

        }
    }

    /**
     * Wraps the text to widths firstLineWidth and lineWidth (later lines), then records height and
     * widest line.
     */
    public void measureContent(int firstLineWidth, int lineWidth)
    {
        if(text != null && font == null)
            font = Font.getDefaultFont();
        if(text == null)
        {
            contentHeight = 0;
            contentWidth = 0;
            return;
        }
        String wrapped[] = TextWrap.wrap(text, font, firstLineWidth, lineWidth);
        int fontHeight = font.getHeight();
        // Spacing sits only between lines: 3 lines of height 12 with spacing 2 give 14*3-2 = 40.
        contentHeight = (fontHeight + verticalSpacing) * wrapped.length - verticalSpacing;
        int widest = 0;
        for(int i = 0; i < wrapped.length; i++)
        {
            String line = wrapped[i];
            int textWidth;
            if((textWidth = font.stringWidth(line)) > widest)
                widest = textWidth;
        }

        contentWidth = widest;
        lines = wrapped;
    }

    public void applyStyle(Style style)
    {
        super.applyStyle(style);
        color = style.textColor;
        font = style.font;
    }

    public String text;
    public String lines[];
    public int color;
    public Font font;
}
