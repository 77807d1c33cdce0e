/*
 * Starts the game once with the licence check off and plays it through name-ordered tests that
 * share its state, each reading the screen back through Phone.shown. Moves, pauses and size
 * changes are checked as changes in the painted image's corner and colour, and the frame loop is
 * seen running through changes in GameEngine.deadline.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 *  The game, started behind the licence check, played in order as a user would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception
    {
        canvas = Phone.startGame();
    }

    /**
     * The sound player now playing, or null when none is.
     */
    private static Object playing() throws Exception
    {
        return Phone.field(SoundPlayer.class, "currentPlayer");
    }

    @Test
    public void test1StartShowsScreen0AndRunsFrames() throws Exception
    {
        // The canvas is 176x220, so 88 and 110 are its centre; the centred image's top-left corner
        // is 32 pixels left of and above it.
        assertArrayEquals(new int[] {88 - 32, 110 - 32, Phone.SCREEN_0}, Phone.shown());
        long deadline = GameEngine.deadline;
        // Each frame moves the deadline, so a change shows the loop is running.
        Phone.waitFor(() -> GameEngine.deadline != deadline);
    }

    @Test
    public void test2KeysShowNextScreenAndMoveTheImage() throws Exception
    {
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyReleased(Canvas.KEY_NUM5);
        int[] start = Phone.shown();
        assertEquals(Phone.SCREEN_1, start[2]);

        int right = canvas.getKeyCode(Canvas.RIGHT);
        canvas.keyPressed(right);
        Phone.waitFor(() -> Phone.shown()[0] > start[0]);
        canvas.keyReleased(right);
        // After the release the picture must stay put for 300 ms, about six frames, which shows
        // the release cleared the key's bit.
        Thread.sleep(100);
        int[] stopped = Phone.shown();
        Thread.sleep(300);
        assertArrayEquals(stopped, Phone.shown());

        canvas.keyPressed(Canvas.KEY_NUM8);
        Phone.waitFor(() -> Phone.shown()[1] > stopped[1]);
        canvas.keyReleased(Canvas.KEY_NUM8);
    }

    @Test
    public void test3PauseStopsFramesSoundAndKeysUntilResumed() throws Exception
    {
        // Releasing first makes play start from a new player.
        SoundPlayer.release(Phone.SOUND_0);
        SoundPlayer.play(Phone.SOUND_0, 1);
        assertNotNull(playing());

        // pauseEngine stops the sound, so no player remains.
        GameEngine.midlet.pauseApp();
        assertNull(playing());
        long deadline = GameEngine.deadline;
        canvas.keyPressed(Canvas.KEY_NUM6);
        int[] shown = Phone.shown();
        GameEngine.midlet.startApp();
        Thread.sleep(300);
        // startApp resumes the game, and frames move the deadline again.
        assertNotEquals(deadline, GameEngine.deadline);
        assertArrayEquals("a key pressed while paused is ignored", shown, Phone.shown());

        // The canvas being hidden pauses the game, and being shown resumes it.
        canvas.hideNotify();
        assertTrue(GameEngine.isIgnoredKey(Canvas.KEY_NUM5));
        canvas.showNotify();
        assertFalse(GameEngine.isIgnoredKey(Canvas.KEY_NUM5));
    }

    @Test
    public void test4FrameFarPastItsDeadlinePausesTheGame() throws Exception
    {
        // Zeroes the deadline until a frame finds itself far past it and pauses the game.
        Phone.waitFor(() -> { GameEngine.deadline = 0; return GameEngine.isIgnoredKey(0); });
        GameEngine.midlet.startApp();
        assertFalse(GameEngine.isIgnoredKey(0));
    }

    @Test
    public void test5SizeChangedCentresTheGameAtOrOverTheMinimum() throws Exception
    {
        int[] full = Phone.shown();
        // 100x100 is below the 128 minimum, so the picture does not change.
        canvas.sizeChanged(100, 100);
        assertArrayEquals(full, Phone.shown());
        canvas.sizeChanged(160, 160);
        // The centre becomes 80,80, so the corner moves by 88 - 80 = 8 and 110 - 80 = 30.
        assertArrayEquals(new int[] {full[0] - 8, full[1] - 30, full[2]}, Phone.shown());
        canvas.sizeChanged(176, 220);
    }

    @Test
    public void test6SoundsPlayOneAtATimeOverTheEngineData() throws Exception
    {
        Phone.waitFor(() -> playing() == null);
        SoundPlayer.preload(Phone.SOUND_1 + 1); // not in the jar: no player is made, and none is kept
        SoundPlayer.release(Phone.SOUND_0);
        SoundPlayer.preload(Phone.SOUND_0);
        // With sound disabled, play makes no player.
        SoundPlayer.setSoundEnabled(false);
        SoundPlayer.play(Phone.SOUND_0, 1);
        assertNull(playing());

        SoundPlayer.setSoundEnabled(true);
        SoundPlayer.play(Phone.SOUND_0, 1);
        Object first = playing();
        assertNotNull(first);
        SoundPlayer.play(Phone.SOUND_1, 1);
        // A second sound asked for while one plays does not replace it.
        assertSame(first, playing());
        Phone.waitFor(() -> playing() == null);
        SoundPlayer.vibrate(100);
    }

    @Test
    public void test7OpenUrlAndExitEndsTheMidlet() throws Exception
    {
        // The running MIDlet ends, so the emulator's current MIDlet is another one.
        GameCanvas.openUrlAndExit(GameEngine.midlet, "http://localhost/");
        assertNotSame(GameEngine.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
