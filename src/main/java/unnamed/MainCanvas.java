package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that hands painting and keys to the midlet, remapping some device key codes
 * first.
 */
public final class MainCanvas extends Canvas
{
    private AppCore owner;
    /** The key last pressed on this screen: a release of a key pressed on another screen is not acted on */
    private int pressedKey;
    
    public MainCanvas(final AppCore owner)
    {
        this.owner = owner;
        setFullScreenMode(true);
    }

    public final void paint(final Graphics graphics)
    {
        owner.paint(graphics);
    }

    public final void keyPressed(int keyCode)
    {
        pressedKey = keyCode;
        // Both remap sets turn vendor keys into codes -6, -7, -8 and '*'. Releases use the same
        // table, so press and release codes match.
        if (owner.remapKeysA)
        {
            if (keyCode == 112)
            {
                keyCode = -6;
            }
            if (keyCode == 113)
            {
                keyCode = -7;
            }
            if (keyCode == KEY_NUM8)
            {
                keyCode = KEY_STAR;
            }
        }
        
        if (owner.remapKeysB)
        {
            if (keyCode == -10)
            {
                keyCode = -6;
            }
            if (keyCode == -11)
            {
                keyCode = -7;
            }
            if (keyCode == 8)
            {
                keyCode = -8;
            }
        }
        owner.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        // A soft key's command (e.g. the browser's Close) acts on the press and shows this screen;
        // the emulator then hands the release to it.
        if (keyCode != pressedKey)
        {
            return;
        }
        pressedKey = 0;
        if (owner.remapKeysA)
        {
            if (keyCode == 112)
            {
                keyCode = -6;
            }
            if (keyCode == 113)
            {
                keyCode = -7;
            }
            if (keyCode == KEY_NUM8)
            {
                keyCode = KEY_STAR;
            }
        }
        if (owner.remapKeysB)
        {
            if (keyCode == -10)
            {
                keyCode = -6;
            }
            if (keyCode == -11)
            {
                keyCode = -7;
            }
            if (keyCode == 8)
            {
                keyCode = -8;
            }
        }
        
        owner.keyReleased(keyCode, getGameAction(keyCode));
    }
}
