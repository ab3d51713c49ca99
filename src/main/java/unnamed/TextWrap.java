package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrap
{

    /**
     * Splits s at every c1 and keeps empty pieces, so "a,,b" gives three parts and a trailing
     * separator gives a trailing empty string.
     */
    public static String[] split(String s, char c1)
    {
        char ac[] = s.toCharArray();
        int i1 = 0;
        ComponentList componentlist = null;
        for(int j1 = 0; j1 < ac.length; j1++)
            if(ac[j1] == c1)
            {
                if(componentlist == null)
                    componentlist = new ComponentList();
                componentlist.add(new String(ac, i1, j1 - i1));
                i1 = j1 + 1;
            }

        // With no separator found, the original string comes back as a one-element array and no
        // list is built.
        if(componentlist == null)
            return new String[] {
                s
            };
        componentlist.add(new String(ac, i1, ac.length - i1));
        return (String[])componentlist.toArray(new String[componentlist.size]);
    }

    /**
     * Breaks s into lines no wider than i1 pixels for the first line and j1 pixels for every later
     * line; non-positive widths return s unchanged.
     */
    public static String[] wrap(String s, Font font, int i1, int j1)
    {
        int k1 = 0;
        if(i1 <= 0 || j1 <= 0)
            return new String[] {
                s
            };
        boolean flag = s.indexOf('\n') != -1;
        // The whole width is computed once here and passed to wrapWords so it is not measured
        // twice.
        if((k1 = font.stringWidth(s)) <= i1)
        {
            if(flag)
                return split(s, '\n');
            else
                return new String[] {
                    s
                };
        }
        ComponentList componentlist = new ComponentList();
        if(!flag)
            wrapWords(s, font, k1, i1, j1, componentlist);
        else
        {
            char ac[] = s.toCharArray();
            int l1 = 0;
            // Each explicit line break ends a segment; the last character closes the final segment
            // and is included in it unless it is a line break.
            for(int i2 = 0; i2 < ac.length; i2++)
                if(ac[i2] == '\n' || i2 == ac.length - 1)
                {
                    String s1;
                    if(i2 == ac.length - 1 && ac[i2] != '\n')
                        s1 = new String(ac, l1, (i2 + 1) - l1);
                    else
                        s1 = new String(ac, l1, i2 - l1);
                    int i3;
                    if((i3 = font.stringWidth(s1)) <= i1)
                        componentlist.add(s1);
                    else
                        wrapWords(s1, font, i3, i1, j1, componentlist);
                    l1 = i2 + 1;
                    // Only the first segment uses the first-line width; every later segment starts
                    // on a new line and gets the full width.
                    i1 = j1;
                }

        }
        return (String[])componentlist.toArray(new String[componentlist.size]);
    }

    /**
     * Estimates the break point from the average character width, moves back to the previous
     * space, then shrinks until the piece fits j1. Later lines use k1.
     */
    private static void wrapWords(String s, Font font, int i1, int j1, int k1, ComponentList componentlist)
    {
        try
        {
            char ac[] = s.toCharArray();
            // average character width, scaled by 100, used to estimate the characters per line
            int i2 = (i1 * 100) / ac.length;
            int j2 = 0;
            do
            {
                int k2 = (j1 * 100) / i2;
                // every line takes at least one character, even when it is wider than j1
                if(k2 == 0)
                    k2 = 1;
                int l2 = k2 + j2;
                if(l2 >= ac.length)
                {
                    componentlist.add(new String(ac, j2, ac.length - j2));
                    return;
                }
                // With no space between j2 and the estimate, the break falls back to the estimate
                // and a word is cut mid-way.
                while(ac[l2] != ' ')
                    if(--l2 < j2)
                    {
                        l2 = k2 + j2;
                        break;
                    }
                for(; l2 > j2 + 1 && font.charsWidth(ac, j2, l2 - j2) > j1; l2--);
                componentlist.add(new String(ac, j2, l2 - j2));
                // A break on a space or tab skips that character so the next line does not start
                // with it.
                if(ac[l2] == ' ' || ac[l2] == '\t')
                    j2 = l2 + 1;
                else
                    j2 = l2;
                j1 = k1;
            } while(true);
        }
        catch(ArithmeticException arithmeticexception)
        {
            System.out.println((new StringBuffer()).append("unable to split: ").append(arithmeticexception).toString());
            System.out.println((new StringBuffer()).append("complete width=").append(i1).append(" number of chars=").append(s.length()).toString());
        }
    }
}
