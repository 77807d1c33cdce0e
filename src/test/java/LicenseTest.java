/*
 * Starts a refusing licence server as a separate process, then the MIDlet with the licence
 * required, and checks that the refusal shows an access-denied form, keeps the engine stopped,
 * sends the JAD's values in the request, and that the form's first command ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 *  The MIDlet started with the licence required, against the refusing licence server from stubs/.
 */
public class LicenseTest
{
    private static Process server;

    private static BufferedReader serverOutput;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception
    {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenseServer.java")
            .redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The server prints one line once it listens, so reading it waits until requests can be
        // answered.
        serverOutput.readLine();
        Phone.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    @Test(timeout = 60000)
    public void refusedLicenceShowsAccessDeniedAndOkEndsTheMidlet() throws Exception
    {
        Phone.waitFor(() -> GameEngine.midlet.accessForm != null
                            && Display.getDisplay(GameEngine.midlet).getCurrent() == GameEngine.midlet.accessForm);
        Form form = GameEngine.midlet.accessForm;
        assertEquals("License Expired", ((StringItem)form.get(0)).getText());
        assertFalse(GameEngine.engineRunning);

        Properties jad = new Properties();
        jad.load(new FileInputStream("game.jad"));
        // The server prints each request it gets, so this line shows the query built from the
        // JAD's user, client, game and version values.
        assertEquals("GET /?uid=" + jad.getProperty("Glu-Mrc-User-Id") + "&cid=" + jad.getProperty("Glu-Mrc-Client-Id")
                     + "&gid=" + jad.getProperty("Glu-Mrc-Game-Id") + "&ver=" + jad.getProperty("Glu-Mrc-Version"),
                     serverOutput.readLine());

        DisplayAccess display = MIDletBridge.getMIDletAccess(GameEngine.midlet).getDisplayAccess();
        // The form's first command is its OK command.
        Command ok = ((CommandUI)display.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        display.commandAction(ok, form);
        assertNotSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
