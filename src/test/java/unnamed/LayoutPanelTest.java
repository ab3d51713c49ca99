package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutPanelTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.init();
    }

    /**
     * A fixed-size child: its height is given and its width is always 10 px, whatever width is
     * offered.
     */
    private static ThemedItem box(final int boxHeight) {
        return new ThemedItem() {
            public void measureContent(int width, int lineWidth) {
                contentHeight = boxHeight;
                contentWidth = 10;
            }

            public void paintContent(int x, int y, int left, int right, Graphics g) {
            }
        };
    }

    @Test
    public void gridOfThreeColumnsMeasuresTheIncompleteLastRow() {
        // no margins or paddings, 2 px between rows and columns, 3 equal columns
        Style grid = new Style(0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, Styles.plainFont,
                null, null, null, new short[] {4, 5}, new Object[] {new Integer(3), "equal"});
        LayoutPanel panel = new LayoutPanel(null, false, grid, -1, -1);
        // Five children in three columns: the rows are 10, 12, 10 and 20, 8, so the last row is
        // short.
        panel.addChild(box(10));
        panel.addChild(box(12));
        panel.addChild(box(10));
        panel.addChild(box(20));
        panel.addChild(box(8));
        // row heights 12 and 20, each followed by the 2 px gap
        assertEquals(12 + 2 + 20 + 2, panel.getHeight(100, 100));
        // three columns of the widest child plus the gap after each
        assertEquals(3 * (10 + 2), panel.width);
    }

    @Test
    public void starColumnTakesTheWidthLeftWithoutAScreen() {
        // 2 columns: 20 px and "*"; the panel is on no screen
        Style grid = new Style(0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, Styles.plainFont,
                null, null, null, new short[] {4, 5}, new Object[] {new Integer(2), "20,*"});
        LayoutPanel panel = new LayoutPanel(null, false, grid, -1, -1);
        ThemedItem fixed = box(10);
        ThemedItem star = box(10);
        panel.addChild(fixed);
        panel.addChild(star);
        // Measuring lays out the children and sets their widths.
        panel.getHeight(100, 100);
        // both children get their natural width of 10 px
        assertEquals(10, fixed.width);
        assertEquals(10, star.width);
    }
}
