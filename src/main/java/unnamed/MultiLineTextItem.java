package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MultiLineTextItem extends ThemedItem
{

    public MultiLineTextItem(String s, String s1, Style screenelement)
    {
        this(s, s1, 0, screenelement);
    }

    /**
     * i is passed through to ThemedItem as its third argument.
     */
    public MultiLineTextItem(String s, String s1, int i, Style screenelement)
    {
        super(s, 0, i, screenelement);
        text = s1;
    }

    /**
     * Setting null also drops the cached lines; parents are invalidated so they can lay out again.
     */
    public final void setContentText(String s)
    {
        text = s;
        if(s == null)
            lines = null;
        invalidateParents();
    }

    /**
     * Draws the lines from the last measureContent; i is the x of the first line and k is the left
     * edge for the rest.
     */
    public void paintContent(int i, int j, int k, int l, Graphics g)
    {
        if(text != null)
        {
            g.setFont(font);
            g.setColor(color);
            // Line pitch is the font height plus verticalSpacing, used as spacing between lines.
            int i1 = font.getHeight();
            i1 += verticalSpacing;
            int j1 = 0;
            if(centered)
                j1 = k + (l - k) / 2;
            for(int k1 = 0; k1 < lines.length; k1++)
            {
                String s = lines[k1];
                if(rightAligned)
                    g.drawString(s, l, j, 24);
                else
                if(centered)
                    g.drawString(s, j1, j, 17);
                else
                    g.drawString(s, i, j, 20);
                // lines after the first start at the left edge
                i = k;
                j += i1;
            }

        }
    }

    /**
     * Wraps the text to widths i (first line) and j (later lines), then records height and widest
     * line.
     */
    public void measureContent(int i, int j)
    {
        if(text != null && font == null)
            font = Font.getDefaultFont();
        if(text == null)
        {
            minHeight = 0;
            extraWidth = 0;
            return;
        }
        String as[] = TextWrap.wrap(text, font, i, j);
        int k = font.getHeight();
        // Spacing sits only between lines: 3 lines of height 12 with spacing 2 give 14*3-2 = 40.
        minHeight = (k + verticalSpacing) * as.length - verticalSpacing;
        int l = 0;
        for(int i1 = 0; i1 < as.length; i1++)
        {
            String s = as[i1];
            int j1;
            if((j1 = font.stringWidth(s)) > l)
                l = j1;
        }

        extraWidth = l;
        lines = as;
    }

    public void applyStyle(Style screenelement)
    {
        super.applyStyle(screenelement);
        color = screenelement.textColor;
        font = screenelement.font;
    }

    public String text;
    public String lines[];
    public int color;
    public Font font;
}
