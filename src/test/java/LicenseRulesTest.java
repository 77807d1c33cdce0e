/*
 * Calls LicenseCanvas.validate directly on a running MIDlet, checking its result when the server
 * cannot be reached and how record 1 of store 3 counts the checks.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 *  The rules of LicenseCanvas.validate(), on the MIDlet started with the licence required
 *  and no licence server listening at the JAD's URL.
 */
public class LicenseRulesTest
{
    @BeforeClass
    public static void startMidlet()
    {
        Phone.start();
    }

    private static int validate()
    {
        return new LicenseCanvas(GameEngine.serverUrl, GameEngine.gameId, Byte.parseByte(GameEngine.clientIdString),
                                 GameEngine.userId, GameEngine.version).validate();
    }

    @Test
    public void unreachableServerPassesTheFirstCheckOnlyThenFails() throws Exception
    {
        // The engine running shows the start-up check has passed.
        Phone.waitFor(() -> GameEngine.engineRunning);
        // This second check fails with -1.
        assertEquals(-1, validate());
    }

    @Test
    public void checksAreCountedInRecordStore3UntilTheJadFrequency()
    {
        // Record 1 of store 3 holds the failure flag then the check count; 4 means the next check
        // reaches the frequency.
        GameEngine.writeRecord(3, 1, new byte[] {0, 4});
        assertEquals(0, validate());
        assertArrayEquals("counted, not asked", new byte[] {0, 5}, GameEngine.readRecord(3, 1));
        // With the count at 5 the server is asked and fails, yet this check still returns 0.
        assertEquals(0, validate());
        assertArrayEquals("asked at Glu-Mrc-Check-Frequency 5: failed, one grace", new byte[] {1, 5}, GameEngine.readRecord(3, 1));
    }
}
