/*
 * Loads numbered jar files into a table once, turns them into screen images and sound streams,
 * runs a frame loop that slides the shown image while keys are held, and keeps small byte records
 * in record stores named by number. midlet must be set before createGameCanvas reads the JAD
 * settings and makes the canvas. resumeEngine first runs the midlet on a new thread with phase 0,
 * and later with phase 2 while the engine runs. startEngine starts the canvas thread that runs
 * runLoop until stopEngine, and shutdown runs phase 3 and then releases each registered sound.
 * initResources must precede addResource, and prepareResources must precede createResource or
 * openSoundStream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 *  The game's engine: the loader's resources and sounds, the frame loop,
 *  the keys, the shown screen, the licence settings and the record stores.
 *  An instance is one loaded screen image (see createResource).
 */
public final class GameEngine
{
    /**
     * Must be set before createGameCanvas, which reads the JAD through it, and before
     * resumeEngine, which runs it as a Runnable.
     */
    public static GameMIDletTRANS midlet;

    public static Display display;

    /**
     * Read by runLoop, drawFrame and isIgnoredKey; set before the canvas thread starts so the
     * loop's first check passes.
     */
    public static boolean engineRunning = false;

    /**
     * The tests set this false before starting the MIDlet, to reach the game without a licence
     * check.
     */
    public static boolean licenseRequired = true;

    public static boolean licenseBlocked = false;

    public static String serverUrl;
    public static int gameId;
    public static String clientIdString;
    public static String userId;
    public static String version;

    public static int okPriority = 1;
    public static int failPriority = 2;

    /**
     * Chosen just before each midlet.run call: 0 on the loader thread, 2 on resume and 3 on
     * shutdown.
     */
    public static int phase = 0;
    public static int nesting = 0;

    /**
     * Indexed by shownScreen; handleKey never moves past its last index.
     */
    public static GameEngine[] resources;

    public static boolean needsReset = false;
    public static boolean inTransition = false;

    /**
     * The key code that handleCommand replays as a press and a release.
     */
    public static int softKey = -6;
    public static int minWidth = 128;
    public static int minHeight = 128;

    /**
     * Moved STALL_TIME ahead by each frame; GameCanvas.checkDeadline compares the next frame's
     * time with it, and a zeroed value makes the game pause.
     */
    public static long deadline;

    public static final int MESSAGE_SHOW_SCREEN = -2000000004;

    /**
     * Resource ids carry their type in bits 24 to 27, masked with 0x0F000000.
     */
    private static final int TYPE_IMAGE = 0x02000000;
    /**
     * Each pass of runLoop sleeps this long, so a held key moves the image by STEP pixels about 20
     * times a second.
     */
    private static final long FRAME_TIME = 50L;
    private static final long STALL_TIME = 3000L;
    private static final int STEP = 2;

    private static GameCanvas gameCanvas;
    private static boolean loaderStarted = false;
    private static boolean paused = false;
    /**
     * Held-key bits from setKeyMask; runLoop moves the image for bits 0x20 to 0x100 and
     * releaseKeys clears them all.
     */
    private static int keyMask = 0;
    private static int shownScreen = 0;
    /**
     * Offsets from the screen centre, added up frame by frame with no bound.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Maps each Integer id to its file's bytes; filled once per id by prepareResources.
     */
    private static Hashtable resourceData;
    private static Vector resourceIds;
    /**
     * Registered sound ids without duplicates, in order; sendMessage plays the sound whose index
     * equals the screen shown.
     */
    private static Vector sounds = new Vector();

    private Image image;

    //---------------------------------------------------------------------
    //  Start, pause and stop
    //---------------------------------------------------------------------
    /**
     *  Reads the licence settings from the JAD and makes the game canvas.
     */
    public static GameCanvas createGameCanvas()
    {
        serverUrl = midlet.getAppProperty("Glu-Mrc-Server-Url");
        // Integer.parseInt throws NumberFormatException when the property is absent or not a
        // number.
        gameId = Integer.parseInt(midlet.getAppProperty("Glu-Mrc-Game-Id"));
        clientIdString = midlet.getAppProperty("Glu-Mrc-Client-Id");
        userId = midlet.getAppProperty("Glu-Mrc-User-Id");
        version = midlet.getAppProperty("Glu-Mrc-Version");

        gameCanvas = new GameCanvas();
        gameCanvas.setCommandListener(gameCanvas);
        // Seeds the drawing size, which drawFrame halves to find the centre.
        resize(gameCanvas.getWidth(), gameCanvas.getHeight());

        return gameCanvas;
    }

    /**
     *  The first call loads and starts the game in a new thread,
     *  later calls unpause the running game.
     */
    public static synchronized void resumeEngine()
    {
        // The flag is set under the class lock before the thread starts, so a second call takes
        // the resume branch and never starts a second loader.
        if (!loaderStarted)
        {
            loaderStarted = true;
            phase = 0;
            new Thread(midlet).start();
        }
        else if (engineRunning)
        {
            // While the loader is still running, engineRunning is false and a resume does nothing;
            // otherwise midlet.run is called on the caller's thread.
            phase = 2;
            midlet.run();
        }
    }

    public static void pauseEngine()
    {
        paused = true;
        SoundPlayer.stopSound();
        // Clearing the mask stops a key held at pause time from still moving the image after the
        // resume.
        releaseKeys();
    }

    public static void setPaused(boolean value)
    {
        paused = value;

        if (!paused)
        {
            // A fresh deadline keeps the paused time from counting as a stall on the first frame
            // after the resume.
            deadline = System.currentTimeMillis() + STALL_TIME;
        }
    }

    public static void startEngine()
    {
        // Set before the thread starts, so the first frame does not compare against an old
        // deadline.
        deadline = System.currentTimeMillis() + STALL_TIME;
        engineRunning = true;
        new Thread(gameCanvas).start();
    }

    public static void stopEngine()
    {
        // The loop ends at its next check, after at most one FRAME_TIME sleep.
        engineRunning = false;
    }

    public static void shutdown()
    {
        phase = 3;
        midlet.run();

        SoundPlayer.stopSound();

        for (int i = 0; i < sounds.size(); i++)
        {
            // Only ids added by registerSound are released.
            SoundPlayer.release(((Integer)sounds.elementAt(i)).intValue());
        }
    }

    /**
     *  The frame loop, run by the game canvas's thread. A frame far past its
     *  deadline (the phone was suspended) pauses the game.
     */
    public static void runLoop()
    {
        while (engineRunning)
        {
            if (!paused)
            {
                long now = System.currentTimeMillis();

                // Must come before the new deadline is set, because it checks this frame's time
                // against the deadline set by the previous frame.
                GameCanvas.checkDeadline(now);
                deadline = now + STALL_TIME;

                // Each held bit moves the image STEP pixels per frame and opposite bits cancel;
                // with 0x20 held for 10 frames, offsetX grows by 20.
                if ((keyMask & 0x100) != 0) offsetY -= STEP;
                if ((keyMask & 0x80) != 0) offsetY += STEP;
                if ((keyMask & 0x40) != 0) offsetX -= STEP;
                if ((keyMask & 0x20) != 0) offsetX += STEP;

                // repaint only asks for a paint; drawFrame draws the offsets as they are when the
                // paint runs.
                gameCanvas.repaint();
            }

            delay(FRAME_TIME);
        }
    }

    public static void drawFrame(Graphics g)
    {
        // Clears to black on every paint, so the image moved last frame leaves no trail.
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (engineRunning)
        {
            // The image's centre lands at the screen centre plus the offsets; on a 176x220 screen
            // with no offset that is (88, 110).
            g.drawImage(resources[shownScreen].image,
                        (screenWidth >> 1) + offsetX, (screenHeight >> 1) + offsetY,
                        Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void resize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    public static void sendMessage(int message, int value, Object data)
    {
        // Any other message is ignored. value indexes both resources and sounds, so sounds needs
        // at least value + 1 entries, or elementAt throws.
        if (message == MESSAGE_SHOW_SCREEN)
        {
            shownScreen = value;
            SoundPlayer.play(((Integer)sounds.elementAt(value)).intValue(), 1);
        }
    }

    public static void delay(long millis)
    {
        try
        {
            // An interrupt is swallowed, so the delay may end early.
            Thread.sleep(millis);
        }
        catch (InterruptedException exception)
        {
        }
    }

    //---------------------------------------------------------------------
    //  Keys and commands
    //---------------------------------------------------------------------
    public static boolean isIgnoredKey(int keyCode)
    {
        // The key code plays no part; every key is ignored while the engine is stopped or paused.
        return !engineRunning || paused;
    }

    public static void setKeyMask(int mask)
    {
        keyMask = mask;
    }

    public static void releaseKeys()
    {
        keyMask = 0;
    }

    /**
     *  A key press shows the next screen, while there is one.
     */
    public static void handleKey(int mask)
    {
        // Any non-zero mask moves one screen on; with two resources, screen 0 goes to 1 and later
        // presses are ignored.
        if ((mask != 0) && (shownScreen + 1 < resources.length))
        {
            sendMessage(MESSAGE_SHOW_SCREEN, shownScreen + 1, null);
        }
    }

    public static void handleCommand(Command command)
    {
        // A command goes through the same key handling as a press and release of softKey.
        gameCanvas.keyPressed(softKey);
        gameCanvas.keyReleased(softKey);
    }

    //---------------------------------------------------------------------
    //  Resources and sounds: one file in the jar for each id
    //---------------------------------------------------------------------
    public static void initResources()
    {
        // Drops any table from before, so resources are read again after a new initResources.
        resourceData = new Hashtable();
        resourceIds = new Vector();
    }

    public static void addResource(int id)
    {
        resourceIds.addElement(new Integer(id));
    }

    public static void prepareResources()
    {
        for (int i = 0; i < resourceIds.size(); i++)
        {
            Integer id = (Integer)resourceIds.elementAt(i);

            // Ids already read are skipped, so duplicate adds and repeated calls read each file
            // only once.
            if (resourceData.get(id) == null)
            {
                resourceData.put(id, readResource(id.intValue()));
            }
        }
    }

    private static byte[] readResource(int id)
    {
        try
        {
            // The jar entry is named by the decimal id, so id 5 is read from "/5".
            InputStream stream = midlet.getClass().getResourceAsStream("/" + id);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            // read returns -1 at the end of the stream, which stops the loop.
            while ((count = stream.read(buffer)) > 0)
            {
                data.write(buffer, 0, count);
            }

            stream.close();
            return data.toByteArray();
        }
        catch (IOException exception)
        {
            // Turns the IOException into an unchecked exception, so callers need no throws clause.
            throw new RuntimeException("Cannot read resource " + id + ": " + exception);
        }
    }

    public static GameEngine createResource(int id)
    {
        // The id must have been read by prepareResources first.
        byte[] data = (byte[])resourceData.get(new Integer(id));

        GameEngine resource = new GameEngine();
        resource.image = Image.createImage(data, 0, data.length);

        return resource;
    }

    /**
     *  Preloads every loaded sound, in the order they were added.
     */
    public static void initAudio()
    {
        for (int i = 0; i < resourceIds.size(); i++)
        {
            int id = ((Integer)resourceIds.elementAt(i)).intValue();

            // Every id whose type field is not the image type is preloaded as a sound.
            if ((id & 0x0F000000) != TYPE_IMAGE)
            {
                SoundPlayer.preload(id);
            }
        }
    }

    public static void registerSound(int id)
    {
        Integer key = new Integer(id);

        // Registering an id twice keeps one entry, so shutdown releases it once.
        if (!sounds.contains(key))
        {
            sounds.addElement(key);
        }
    }

    public static int getSoundFormat(int id)
    {
        return id & 0x0F000000;
    }

    public static InputStream openSoundStream(int id)
    {
        // Each call returns a new stream over the same stored bytes, starting at the beginning.
        return new ByteArrayInputStream((byte[])resourceData.get(new Integer(id)));
    }

    //---------------------------------------------------------------------
    //  Record stores, named by their number
    //---------------------------------------------------------------------
    public static boolean hasRecord(int store)
    {
        try
        {
            // Opening without creating throws when the store is absent, which is reported as
            // false; store 3 is named "3".
            RecordStore.openRecordStore("" + store, false).closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    public static byte[] readRecord(int store, int id)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("" + store, false);
            byte[] data = recordStore.getRecord(id);
            recordStore.closeRecordStore();
            return data;
        }
        catch (Exception exception)
        {
            // Any failure, such as a missing store or record, gives null.
            return null;
        }
    }

    public static void writeRecord(int store, int id, byte[] data)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("" + store, true);

            // Record ids start at 1, so an id above the record count is added and any other is
            // overwritten; on an empty store, id 1 gives 0 < 1 and is added as record 1.
            if (recordStore.getNumRecords() < id)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(id, data, 0, data.length);
            }

            recordStore.closeRecordStore();
        }
        catch (Exception exception)
        {
        }
    }
}
