/*
 * MIDlet entry point: it registers itself in GameEngine and creates the game canvas. When
 * licensing is required, the first startApp only starts a LicenseChecker thread. The checker
 * validates through LicenseCanvas. On failure it shows an access-denied form whose OK command
 * destroys the MIDlet. On success it calls startApp again; because started is now set, that call
 * sets up the display, shows or restores the current screen and resumes the engine. run performs
 * one step chosen by GameEngine.phase: phase 0 loads resources and starts the engine, phase 2
 * unpauses it, and phase 3 stops it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class GameMIDletTRANS extends MIDlet implements Runnable
{
    private static GameCanvas gameCanvas;

    /**
     * Last screen shown through showDisplayable once a display exists; startApp restores it when
     * another screen has taken its place.
     */
    private static Displayable currentDisplayable;

    /**
     * Set when the license thread is launched, so later startApp calls (resumes or the checker's
     * callback) do not launch it again.
     */
    private static boolean started = false;

    //---------------------------------------------------------------------
    //  Constructors
    //---------------------------------------------------------------------
    public GameMIDletTRANS()
    {
        super();
        // Assigned before the canvas is created; LicenseCanvas and LicenseChecker reach this
        // MIDlet through GameEngine.midlet.
        GameEngine.midlet = this;
        gameCanvas = GameEngine.createGameCanvas();
    }

    public static LicenseCanvas licenseCanvas;

    /**
     * Result of LicenseCanvas.validate, written by the checker thread.
     */
    public int licenseStatus = 0;

    public Form accessForm = null;

    //============================================================================
    //  MIDlet methods
    //----------------------------------------------------------------------------
    /**
     *  MIDlet method that gets invoked when the MIDlet is being unloaded.
     */
    public final void destroyApp(boolean unconditional)
    {
        if (GameEngine.engineRunning)
        {
            GameEngine.shutdown();
        }
    }

    public final void pauseApp()
    {
        GameEngine.pauseEngine();
    }

    public final void showDisplayable(Displayable displayable)
    {
        Display display;

        // With no engine display yet, the screen is shown through Display.getDisplay but is not
        // recorded in currentDisplayable. With a display, it is recorded for later restoring. A
        // null screen does nothing.
        if ((GameEngine.display == null) && (displayable != null))
        {
            display = Display.getDisplay(this);
        }
        else if (displayable != null)
        {
            currentDisplayable = displayable;
            display = GameEngine.display;
        }
        else
        {
            return;
        }

        display.setCurrent(displayable);
    }

    public final void startApp()
    {
        // First licensed start: returns without showing the game; the checker thread calls
        // startApp again when it finishes.
        if ((GameEngine.licenseRequired) && (!started))
        {
            new Thread(new LicenseChecker()).start();
            started = true;
            return;
        }
        else if ((GameEngine.licenseRequired) && (GameEngine.licenseBlocked))
        {
            // While blocked, the engine is never resumed; the access form is shown again only if
            // it has already been built.
            if (accessForm != null) showDisplayable(accessForm);
            return;
        }

        // On the first pass the engine display is created and the canvas is shown. On later
        // passes, the recorded screen is put back only if something else is current.
        if (GameEngine.display == null)
        {
            GameEngine.display = Display.getDisplay(this);
            showDisplayable(gameCanvas);
        }
        else if (currentDisplayable != null &&
            GameEngine.display.getCurrent() != currentDisplayable)
        {
            GameEngine.display.setCurrent(currentDisplayable);

        }

        GameEngine.resumeEngine();
    }

    /**
     *  Checks the license and, depending upon the result,
     *  launches the game or shows an access denied form.
     */
    final class LicenseChecker implements Runnable, CommandListener
    {
        public Command okCommand;
        private final GameMIDletTRANS owner;

        public LicenseChecker()
        {
            this.owner = GameMIDletTRANS.this;
        }

        public final void run()
        {
            // GameEngine.clientIdString must parse as a byte, from -128 to 127. Validation runs
            // here, on the checker thread, because it performs network I/O.
            licenseCanvas = new LicenseCanvas(GameEngine.serverUrl,
                       GameEngine.gameId,
                       Byte.parseByte(GameEngine.clientIdString),
                       GameEngine.userId,
                       GameEngine.version);

            owner.licenseStatus = licenseCanvas.validate();

            // Only 1 (expired) and -1 (validation problem) block the game; any other result,
            // including 0, 2, 6001 or 6002, starts it.
            if ((owner.licenseStatus == 1) ||
                (owner.licenseStatus == -1))
            {
                owner.accessForm = new Form("Access Denied");
                owner.accessForm.append(LicenseCanvas.describeResult(owner.licenseStatus));

                this.okCommand = GameCanvas.licenseFailed
                     ? new Command("OK", Command.SCREEN, GameEngine.failPriority)
                     : new Command("OK", Command.SCREEN, GameEngine.okPriority);

                // Set before the form is shown, so a startApp arriving meanwhile shows this form
                // again instead of starting the game.
                GameEngine.licenseBlocked = true;

                owner.accessForm.addCommand(this.okCommand);
                owner.accessForm.setCommandListener(this);                

                GameEngine.midlet.showDisplayable(owner.accessForm);
            }
            else
            {
                GameEngine.midlet.startApp();
            }
        }

        public final void commandAction(Command command, Displayable displayable)
        {               
            // Only this checker's own OK command destroys the MIDlet.
            if (command == this.okCommand)
            {
                GameEngine.midlet.notifyDestroyed();
            }
        }
    }

    public final void run()
    {
        // nesting is raised for the whole phase step and lowered after it; a phase other than 0, 2
        // or 3 does nothing.
        GameEngine.nesting++;

        switch (GameEngine.phase)
        {
        default:
            break;

        case 0:
            // Phase 0 registers four resource ids, prepares them, waits 300 ms, initialises audio,
            // shows the first screen, and only then starts the engine.
            GameEngine.initResources();

            GameEngine.addResource(570557361);
            GameEngine.addResource(570557362);
            GameEngine.addResource(50332412);
            GameEngine.addResource(50332413);

            GameEngine.prepareResources();

            GameEngine.delay(300L);

            GameEngine.initAudio();

            GameEngine.sendMessage(GameEngine.MESSAGE_SHOW_SCREEN, 0, null);

            // The two entries are built from the first two ids registered above.
            GameEngine.resources = new GameEngine[2];
            GameEngine.resources[0] = GameEngine.createResource(570557361);
            GameEngine.resources[1] = GameEngine.createResource(570557362);

            GameEngine.startEngine();
            break;

        case 2:
            GameEngine.setPaused(false);
            break;

        case 3:
            GameEngine.stopEngine();
            // needsReset is cleared only after stopEngine returns.
            GameEngine.needsReset = false;
        }

        GameEngine.nesting--;
    }
}
