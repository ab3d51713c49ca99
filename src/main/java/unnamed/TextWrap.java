package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrap
{

    /**
     * Splits text at every separator and keeps empty pieces, so "a,,b" gives three parts and a
     * trailing separator gives a trailing empty string.
     */
    public static String[] split(String text, char separator)
    {
        char chars[] = text.toCharArray();
        int start = 0;
        ComponentList parts = null;
        for(int i = 0; i < chars.length; i++)
            if(chars[i] == separator)
            {
                if(parts == null)
                    parts = new ComponentList();
                parts.add(new String(chars, start, i - start));
                start = i + 1;
            }

        // With no separator found, the original string comes back as a one-element array and no
        // list is built.
        if(parts == null)
            return new String[] {
                text
            };
        parts.add(new String(chars, start, chars.length - start));
        return (String[])parts.toArray(new String[parts.size]);
    }

    /**
     * Breaks text into lines no wider than firstLineWidth pixels for the first line and lineWidth
     * pixels for every later line; non-positive widths return text unchanged.
     */
    public static String[] wrap(String text, Font font, int firstLineWidth, int lineWidth)
    {
        int textWidth = 0;
        if(firstLineWidth <= 0 || lineWidth <= 0)
            return new String[] {
                text
            };
        boolean hasLineBreaks = text.indexOf('\n') != -1;
        // The whole width is computed once here and passed to wrapWords so it is not measured
        // twice.
        if((textWidth = font.stringWidth(text)) <= firstLineWidth)
        {
            if(hasLineBreaks)
                return split(text, '\n');
            else
                return new String[] {
                    text
                };
        }
        ComponentList lines = new ComponentList();
        if(!hasLineBreaks)
            wrapWords(text, font, textWidth, firstLineWidth, lineWidth, lines);
        else
        {
            char chars[] = text.toCharArray();
            int start = 0;
            // Each explicit line break ends a segment; the last character closes the final segment
            // and is included in it unless it is a line break.
            for(int i = 0; i < chars.length; i++)
                if(chars[i] == '\n' || i == chars.length - 1)
                {
                    String segment;
                    if(i == chars.length - 1 && chars[i] != '\n')
                        segment = new String(chars, start, (i + 1) - start);
                    else
                        segment = new String(chars, start, i - start);
                    int segmentWidth;
                    if((segmentWidth = font.stringWidth(segment)) <= firstLineWidth)
                        lines.add(segment);
                    else
                        wrapWords(segment, font, segmentWidth, firstLineWidth, lineWidth, lines);
                    start = i + 1;
                    // Only the first segment uses the first-line width; every later segment starts
                    // on a new line and gets the full width.
                    firstLineWidth = lineWidth;
                }

        }
        return (String[])lines.toArray(new String[lines.size]);
    }

    /**
     * Estimates the break point from the average character width, moves back to the previous
     * space, then shrinks until the piece fits width. Later lines use lineWidth.
     */
    private static void wrapWords(String text, Font font, int textWidth, int width, int lineWidth, ComponentList lines)
    {
        try
        {
            char chars[] = text.toCharArray();
            // average character width, scaled by 100, used to estimate the characters per line
            int averageCharWidth = (textWidth * 100) / chars.length;
            int start = 0;
            do
            {
                int charsPerLine = (width * 100) / averageCharWidth;
                // every line takes at least one character, even when it is wider than width
                if(charsPerLine == 0)
                    charsPerLine = 1;
                int end = charsPerLine + start;
                if(end >= chars.length)
                {
                    lines.add(new String(chars, start, chars.length - start));
                    return;
                }
                // With no space between start and the estimate, the break falls back to the
                // estimate and a word is cut mid-way.
                while(chars[end] != ' ')
                    if(--end < start)
                    {
                        end = charsPerLine + start;
                        break;
                    }
                for(; end > start + 1 && font.charsWidth(chars, start, end - start) > width; end--);
                lines.add(new String(chars, start, end - start));
                // A break on a space or tab skips that character so the next line does not start
                // with it.
                if(chars[end] == ' ' || chars[end] == '\t')
                    start = end + 1;
                else
                    start = end;
                width = lineWidth;
            } while(true);
        }
        catch(ArithmeticException e)
        {
            System.out.println((new StringBuffer()).append("unable to split: ").append(e).toString());
            System.out.println((new StringBuffer()).append("complete width=").append(textWidth).append(" number of chars=").append(text.length()).toString());
        }
    }
}
