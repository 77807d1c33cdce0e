import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 *  Runs the real MIDlet in MicroEmulator's headless device, in the test's JVM, and reads what it shows.
 */
final class Phone
{
    static final int SCREEN_0 = 0x3366CC;
    static final int SCREEN_1 = 0xCC6633;
    static final int SOUND_0 = 50332412;
    static final int SOUND_1 = 50332413;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet as the phone does, with the JAD's settings. */
    static void start()
    {
        // The system class loader makes the game's classes the ones these tests load, so their
        // static fields are shared.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "GameMIDletTRANS"});
    }

    /** Starts the game behind the licence check, and returns its canvas once it runs. */
    static GameCanvas startGame() throws Exception
    {
        // Must be set before start, which reads it when the MIDlet starts.
        GameEngine.licenseRequired = false;
        start();
        waitFor(() -> GameEngine.engineRunning);
        return (GameCanvas)GameEngine.display.getCurrent();
    }

    static void waitFor(Condition condition) throws Exception
    {
        // Polls every 20 ms and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(20))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
        }
    }

    /** Paints the game canvas into a 176x220 image: {left, top, colour} of the screen image drawn. */
    static int[] shown()
    {
        Image image = Image.createImage(176, 220);
        ((GameCanvas)GameEngine.display.getCurrent()).paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);

        // Pixels are read row by row, so the first that is neither black nor white is the image's
        // top-left corner. It gives null when nothing is drawn.
        for (int i = 0; i < rgb.length; i++)
        {
            int colour = rgb[i] & 0xFFFFFF;
            if (colour != 0 && colour != 0xFFFFFF)
                return new int[] {i % 176, i / 176, colour};
        }
        return null;
    }

    static Object field(Class type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields can be read, since no instance is passed.
        return field.get(null);
    }
}
