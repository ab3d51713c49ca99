/*
 * Builds the program's shared text styles once, when the class loads, from fonts, fills and
 * frames, and keeps some of them in static fields and in stylesById. Static initialisers run from
 * top to bottom, so plainFont and defaultStyle exist before the block below, and styles that
 * reference other styles come after them. loadImage reads images from resources and, on request,
 * keeps them in a lazily created cache shared by all callers.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Styles {
    /**
     * Null until the first load with cacheIt true; its keys are resource names.
     */
    public static Hashtable imageCache;
    
    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Named nulls, passed where a style has no fill or no border.
     */
    public static final Renderable noBackground = null;
    public static final Border noBorder = null;
    
    public static final Style highlightStyle;
    public static final Style iconStyle;
    public static final Style softkeyStyle;
    /**
     * Initialised before the static block, since field initialisers and static blocks run in
     * textual order.
     */
    public static final Style defaultStyle =
            new Style(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 
            plainFont, noBackground, noBorder, null, null, null);  
    
    public static final Style titleStyle;
    public static final Style headerStyle;
    public static final Style subtitleStyle;
    public static final Style buttonStyle;
    public static final Style selectedStyle;
    
    /**
     * Filled below with ids "0", "1" and "2", mapping to highlightStyle, iconStyle and
     * selectedStyle.
     */
    public static final Hashtable stylesById;
        
    public static ThemedScreen activeScreen;
    
    public static PollingThread activeTheme;
    
    static {
        // Built and discarded: Style objects whose result is not stored are kept only if the
        // constructor records them itself.
        new Style(
                0, 0, 0, 1,
                2, 2, 2, 1,
                2, 2, 2051, 0,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), null, null, null, null, null
        );
        
        titleStyle = new Style(
                0, 0, 0, 1,
                2, 2, 2, 1,
                2, 2, 2051, 0xffffff,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 
                new ColorFill(0x203d69),
                null, null, null, null
        );
        
        headerStyle = new Style(
                6, 0, 1, 1,
                2, 2, 2, 2, 
                2, 2, 0x11, 0, 
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 
                null, null, null, null, null);
        
        // The RoundedRectFill paints colour 0x203d69 with 8-pixel arcs and squares off its lower
        // half.
        new Style(
                0, 0, 0, 0,
                10, 8, 1, 1,
                1, 1, 0, 0xffffff,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 
                new RoundedRectFill(0x203d69, 8, 8),
                null, null, null, null
        );
        
        new Style(
                2, 2, 0, 0,
                6, 4, 1, 1,
                1, 1, 0, 0,
                Font.getDefaultFont(), 
                new RoundedRectFill(0xeef1e5, 8, 8), 
                null, null, null, null
        );
        
        new Style(
                0, 0, 2, 0,
                5, 2, 2, 2,
                2, 2, 1, 0,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 
                null, null, null, null, null
        );
        
        subtitleStyle = new Style(
                0, 0, 0, 0,
                1, 1, 1, 1,
                1, 1, 0, 0,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 
                null, null, null, null, null
        );

        buttonStyle = new Style(
                0, 0, 3, 3, 
                2, 2, 2, 2, 
                2, 2, 0x2833, 0,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 
                new FrameFill(0, 0, 2), 
                null, null, null, null
        );
       
        selectedStyle = new Style(
                0, 0, 2, 0,
                5, 2, 2, 2,
                2, 2, 

                2049, 0xffffff,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 
                new ColorFill(0x203d69), 
                null, null, null, null
        );
        
        iconStyle = new Style(
                5, 0, 0, 0, 
                2, 2, 2, 2, 
                2, 2, 0x2811, 0, 
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 
                new FrameFill(0xffffff, 0, 1), 
                null, null, null, null
        );
        
        highlightStyle = new Style(
                0, 0, 0, 0, 
                1, 1, 1, 1, 
                1, 1, 0x2831, 0, 
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 
                new FrameFill(0xf2f6fa, 0, 1), 
                null, null, null, null
        );
        
        // Must follow highlightStyle, which it references. The short and Object arrays have equal
        // lengths, so their entries pair by index.
        new Style(
                0, 0, 0, 0, 
                1, 1, 1, 0, 1, 1, 2048, 0, plainFont, new ColorFill(0xffffff), 
                null, null,
                new short[]{
                    1, 47, 36
                },
                new Object[]{
                    highlightStyle, 
                    new Integer(0), 
                    new Integer(0xffffff)
                }
        );
        
        // Follows iconStyle, which it references; its arrays pair 4, 1 and 36 with 1, iconStyle
        // and 0xffffff.
        softkeyStyle = new Style(
                0, 0, 0, 0, 
                2, 2, 2, 2, 
                2, 2, 0x2813, 0,
                plainFont,
                new ColorFill(0xffffff), 
                null, 
                null,
                new short[]{
                    4, 
                    1, 
                    36
                },
                new Object[]{
                    new Integer(1),
                    iconStyle, 
                    new Integer(0xffffff)
                }
        );
        // References selectedStyle, so it must stay after that assignment.
        new Style(
                2, 0, 0, 0,
                2, 2, 2, 2,
                2, 2, 0, 0xffffff,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 
                new FrameFill(0xffffff, 0x203d69, 2), 
                null, 
                null,
                new short[]{
                    1, 
                    16
                },
                new Object[]{
                    selectedStyle,
                    new Integer(0x203d69)
                }
        );
        
        // Built last, so all three styles are already assigned; the capacity of 15 is only an
        // initial size.
        stylesById = new Hashtable(15);
        stylesById.put("0", highlightStyle);
        stylesById.put("1", iconStyle);
        stylesById.put("2", selectedStyle);
    }
    
    static {
        new Command("OK", Command.OK, 2);
        new Command("Cancel", Command.CANCEL, 3);
    }
    
    /**
     * The cache is consulted whatever cacheIt is, so an image cached once is returned to every
     * later caller. A name that is not cached yields a new Image on each call.
     */
    public static Image loadImage(String name, boolean cacheIt) throws IOException {
        
        Image image = null;
        
        if ((Styles.imageCache != null) && ((image = (Image) Styles.imageCache.get(name)) != null)) {
            return image;
        }
        
        // A missing resource throws IOException here, before anything is cached.
        image = Image.createImage(name);
        
        if (cacheIt) {
            if (Styles.imageCache == null) {
                Styles.imageCache = new Hashtable();
            }
            
            Styles.imageCache.put(name, image);
        }
        
        return image;
    }
}
