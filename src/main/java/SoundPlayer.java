/*
 * Static sound manager in which one shared listener tracks playback. preload caches MMAPI Players
 * by sound id, and play starts at most one sound at a time. playerUpdate clears the current player
 * and frees resources when playback stops, ends or fails. release removes and closes a cached
 * player. The content type comes from GameEngine's format value for the sound, and vibration uses
 * the engine's Display.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
    public static boolean soundEnabled = true;

    public static boolean vibrateEnabled = true;

    /**
     * The single sound playing now; play refuses to start another while this is set.
     */
    private static Player currentPlayer = null;

    /**
     * Created lazily by the first preload.
     */
    private static Hashtable players = null;

    private static SoundPlayer instance = new SoundPlayer();

    private SoundPlayer()
    {
    }

    public static void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
    }

    public static void setVibrateEnabled(boolean enabled)
    {
        vibrateEnabled = enabled;
    }

    public static void preload(int soundId)
    {
        // Id 0 means no sound in preload, play and release alike.
        if (soundId == 0)
            return;

        if (players == null)
        {
            players = new Hashtable();
        }

        Integer key = new Integer(soundId);

        // registerSound runs on every call that finds no cached player, including repeats after a
        // failed creation.
        if (players.get(key) == null)
        {
            Player player = createPlayer(soundId);

            if (player != null)
                players.put(key, player);

            GameEngine.registerSound(soundId);
        }
    }

    private static Player createPlayer(int soundId)
    {
        String type;

        int format = GameEngine.getSoundFormat(soundId);

        // Two format values select MIDI and MPEG; every other value is treated as WAV.
        if (format == 0xb000000)
            type = "audio/midi";
        else if (format == 0xa000000)
            type = "audio/mpeg";
        else
            type = "audio/x-wav";

        Player player = null;
        InputStream inputStream = null;

        try
        {
            inputStream = GameEngine.openSoundStream(soundId);
            player = Manager.createPlayer(inputStream, type);
            player.addPlayerListener(instance);
        }
        catch (Exception exception)
        {
            // On failure the stream is closed only if no player exists. A player created before
            // addPlayerListener failed is still returned.
            try
            {
                if (player == null && inputStream != null)
                    inputStream.close();
            }
            catch (Exception closeException)
            {
            }
        }

        return player;
    }

    public static void play(int soundId, int loopCount)
    {
        if (!soundEnabled)
            return;
        if (soundId == 0)
            return;
        // A request that arrives while another sound is playing is dropped, not queued.
        if (currentPlayer != null)
            return;

        Player player = null;

        if (players != null)
        {
            Integer key = new Integer(soundId);
            player = (Player)players.get(key);
        }

        if (player == null)
        {
            // An uncached sound gets a fresh player that is not cached, so playerUpdate closes it
            // once playback ends.
            player = createPlayer(soundId);
        }

        try
        {
            // Under MMAPI a loop count of -1 means repeat forever, so play(id, 0) loops until
            // stopped and play(id, 1) plays once. A null player fails here, and the catch block
            // clears currentPlayer.
            if (loopCount == 0)
                loopCount = -1;
            player.setLoopCount(loopCount);

            currentPlayer = player;
            player.start();
        }
        catch (Exception exception)
        {
            currentPlayer = null;
        }
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
        // Events are compared by reference with the PlayerListener constants.
        if (event == STOPPED || event == END_OF_MEDIA || event == ERROR)
        {
            if (player == currentPlayer)
                currentPlayer = null;
            try
            {
                player.deallocate();
                // Cached players are only deallocated, so they can start again. Players that hit
                // an error or are not cached are closed.
                if (event == ERROR || players == null || !players.contains(player))
                    player.close();
            }
            catch (Exception exception)
            {
            }
        }
    }

    public static void stopSound()
    {
        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
            }
            catch (Exception exception)
            {
            }
            // Cleared even if stop throws, so the next play is not blocked.
            currentPlayer = null;
        }
    }

    public static void vibrate(int duration)
    {
        if (vibrateEnabled)
        {
            // Needs GameEngine.display to be set before it is called.
            GameEngine.display.vibrate(duration);
        }
    }

    public static void release(int soundId)
    {
        if (soundId == 0)
            return;

        if (players == null)
            return;

        Integer key = new Integer(soundId);

        Player player = (Player)players.remove(key);

        // The current player is cleared before closing, so a released sound no longer blocks play.
        if (player == currentPlayer)
            currentPlayer = null;

        if (player != null)
            player.close();
    }
}
