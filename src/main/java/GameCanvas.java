/*
 * Full-screen canvas that passes every platform callback on to the static state and methods of
 * GameEngine. Visibility changes pause or resume the engine unless a transition is in progress.
 * Key presses become bit masks that are stored and then handled by the engine. Painting, the
 * Runnable loop and command handling are delegated to the engine. Static helpers record a license
 * flag, pause the engine past a deadline, and open a URL before destroying the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Read by the license checker to choose the priority of the OK command on the access-denied
     * form; set through setLicenseFailed.
     */
    public static boolean licenseFailed = false;

    /**
     *  Creates a new GameCanvas with full screen mode turned on.
     */
    public GameCanvas()
    {
        super();

        this.setFullScreenMode(true);
    }

    /**
     *  Called when this GameCanvas is going to be hidden.
     */
    public final void hideNotify()
    {
        // Hide events that arrive while GameEngine.inTransition is set leave the engine running.
        if (!GameEngine.inTransition)
        {
            GameEngine.pauseEngine();
        }
    }

    /**
     *  Called when this GameCanvas is going to be shown again.
     */
    public final void showNotify()
    {
        // Show events during a transition do not resume the engine, which matches hideNotify.
        if (!GameEngine.inTransition)
        {
            GameEngine.resumeEngine();
        }
    }

    /**
     *  Called when one of the keys is pressed.
     */
    public final void keyPressed(int keyCode)
    {
        // Ignored keys return before any mask is stored, so they neither change the key mask nor
        // reach handleKey.
        if (GameEngine.isIgnoredKey(keyCode))
        {
            return;
        }

        int mask = keyCodeToMask(keyCode);

        // The mask is stored before handleKey runs, so the handler sees the new mask in the engine
        // state.
        GameEngine.setKeyMask(mask);

        GameEngine.handleKey(mask);
    }

    /**
     *   Called when one of the keys is released.
     */
    public final void keyReleased(int keyCode)
    {
        // The key code is not passed on, so the engine cannot tell which key was released.
        GameEngine.releaseKeys();
    }

    /**
     * The soft key is checked first, then raw digit, star and pound codes, then game actions. A
     * digit key therefore gets its digit mask even if the device also maps it to a game action.
     * Each of NUM2, NUM4, NUM5, NUM6 and NUM8 already includes a direction bit; for example, NUM2
     * gives 0x40100, which contains UP's 0x100.
     */
    private int keyCodeToMask(int keyCode)
    {
        if (keyCode == GameEngine.softKey)
            return 0x2200000;

        switch (keyCode)
        {
        case Canvas.KEY_POUND: return 0x400;
        case Canvas.KEY_STAR: return 0x200;
        case Canvas.KEY_NUM0: return 0x100000;
        case Canvas.KEY_NUM1: return 0x80000;
        case Canvas.KEY_NUM2: return 0x40100;
        case Canvas.KEY_NUM3: return 0x20000;
        case Canvas.KEY_NUM4: return 0x10040;
        case Canvas.KEY_NUM5: return 0x8010;
        case Canvas.KEY_NUM6: return 0x4020;
        case Canvas.KEY_NUM7: return 0x2000;
        case Canvas.KEY_NUM8: return 0x1080;
        case Canvas.KEY_NUM9: return 0x800;
        }

        int gameAction = 0;

        try
        {
            // getGameAction throws for a key code the device does not recognise. The exception is
            // swallowed, so gameAction stays 0, matches none of the Canvas action constants below,
            // and the method returns 0.
            gameAction = getGameAction(keyCode);
        }
        catch (Exception exception)
        {
        }

        switch (gameAction)
        {
        case Canvas.DOWN: return 0x80;
        case Canvas.FIRE: return 0x10;
        case Canvas.GAME_A: return 0x8;
        case Canvas.GAME_B: return 0x4;
        case Canvas.GAME_C: return 0x2;
        case Canvas.GAME_D: return 0x1;
        case Canvas.LEFT: return 0x40;
        case Canvas.RIGHT: return 0x20;
        case Canvas.UP: return 0x100;
        }

        return 0x0;
    }

    public static void setLicenseFailed(boolean failed)
    {
        licenseFailed = failed;
    }

    /**
     * Pauses only when now is strictly greater than the deadline; a time equal to it passes.
     */
    public static void checkDeadline(long now)
    {
        if (now > GameEngine.deadline)
        {
            GameEngine.pauseEngine();
        }
    }

    public static void openUrlAndExit(MIDlet midlet, String url)
    {
        try
        {
            // A failure of platformRequest is swallowed, so the MIDlet is destroyed whether or not
            // the request was accepted.
            midlet.platformRequest(url);
        }
        catch (Exception exception)
        {
        }

        midlet.notifyDestroyed();
    }

    public final void run()
    {
        GameEngine.runLoop();
    }

    public final void paint(Graphics g)
    {
        try
        {
            // Exceptions thrown while drawing are printed instead of escaping paint.
            GameEngine.drawFrame(g);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        GameEngine.handleCommand(command);
    }

    public final void sizeChanged(int width, int height)
    {
        // If either dimension is below the engine minimum, full-screen mode is requested again and
        // resize is skipped, so the engine keeps its previous size.
        if (height < GameEngine.minHeight || width < GameEngine.minWidth)
        {
            this.setFullScreenMode(true);
            return;
        }

        GameEngine.resize(width, height);
    }    
}
