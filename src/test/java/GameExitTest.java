/*
 * Drives one running game through a command and then the MIDlet's destruction, checking that a
 * command counts as the soft key and that exit stops the frame loop and releases the sound
 * players.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Both tests share one MIDlet started once, so name order makes the command run before the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameExitTest
{
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception
    {
        canvas = Phone.startGame();
    }

    @Test
    public void test1CommandCountsAsTheSoftKey() throws Exception
    {
        // handleCommand replays softKey as a key, which handleKey turns into a move from screen 0
        // to screen 1.
        canvas.commandAction(new Command("Menu", Command.SCREEN, 1), canvas);
        assertEquals(Phone.SCREEN_1, Phone.shown()[2]);
    }

    @Test
    public void test2ExitStopsTheFrameLoopAndReleasesSounds() throws Exception
    {
        // Waits for the sound started by the screen change to finish, so no player is still
        // playing at exit.
        Phone.waitFor(() -> Phone.field(SoundPlayer.class, "currentPlayer") == null);
        MIDletBridge.getMIDletAccess(GameEngine.midlet).destroyApp(true);
        assertFalse(GameEngine.engineRunning);
        assertTrue(((Hashtable)Phone.field(SoundPlayer.class, "players")).isEmpty());
    }
}
