/*
 * Canvas shown while a license check runs. It draws a status message and asks an HTTP server for
 * the license state. Server queries are throttled by a cached flag and a launch counter that are
 * kept in record 3. validate loads that state, decides whether to query, adjusts the result, and
 * saves the state back. describeResult turns a result code into the text shown on the
 * access-denied form.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LicenseCanvas extends Canvas
{
    public String userId;
    public byte clientId;
    public String serverUrl;
    public int gameId;
    /**
     * Number of launches between server queries; the Glu-Mrc-Check-Frequency application property
     * can override it.
     */
    public int checkFrequency = 10;
    public String version;
    public int licenseStatus = 0;
    public int canvasWidth;
    public int canvasHeight;
    public String statusText;

    /**
     * These statics are overwritten by loadState at the start of each validate.
     */
    private static boolean cachedValid = false;
    private static int checkCount = 0;
    private static boolean storeMissing = false;

    public LicenseCanvas(String serverUrl, int gameId, byte clientId, String userId, String version)
    {
        // Any exception during construction is swallowed, leaving the fields as far as they were
        // set.
        try
        {
            this.serverUrl = serverUrl;
            this.gameId = gameId;
            this.clientId = clientId;
            this.userId = userId;
            this.version = version;
            this.canvasWidth = this.getWidth();
            this.canvasHeight = this.getHeight();            
            this.statusText = "";
            this.checkFrequency = readIntProperty("Glu-Mrc-Check-Frequency", this.checkFrequency);
            // The canvas shows itself before validation, so the message is visible during the
            // blocking network call.
            GameEngine.midlet.showDisplayable(this);

            if (version.equals("128"))
            {
                setMessage("Validating Demo...");
            }
            else
            {
                setMessage("Validating License...");
            }
        }
        catch (Exception exception)
        {
        }
    }

    public static String describeResult(int returnCode)
    {
        switch (returnCode)
        {
        case 1: return "License Expired";
        case -1: return "There was a problem validating your license. Please make sure that network access is allowed for this game.";
        default: return "License validated. Response=" + returnCode;
        }
    }

    public final int validate()
    {
        loadState();

        this.licenseStatus = 0;
        // The server is queried when cachedValid is set, when no record exists, or when checkCount
        // has reached checkFrequency. For example, with frequency 10 and a stored count of 3,
        // there is no query and the count becomes 4.
        int check = ((cachedValid) || (storeMissing) || (checkCount >= this.checkFrequency)) ? 1 : 0;

        if (check != 0)
        {
            this.licenseStatus = fetchLicenseStatus();

            // -1 is turned into 0 when cachedValid was clear, and cachedValid is then set. The
            // next launch queries again, and a second consecutive -1 is kept, which blocks. 1
            // pushes the count past the frequency so the next launch queries. Any other result
            // restarts the count at 1, so with frequency 10 the next nine launches skip the
            // server.
            switch (this.licenseStatus)
            {
            default: cachedValid = false; checkCount = 1; break;
            case -1: if (!cachedValid) this.licenseStatus = 0; cachedValid = true; break;
            case 1: checkCount = this.checkFrequency + 1;
            }
        }
        else
        {
            checkCount += 1;
        }

        // State is saved after every call, including launches that only increment the counter.
        saveState();

        return this.licenseStatus;
    }

    /**
     * The server is tried up to three times. A first byte of 48 to 50 returns 0 to 2 at once. A
     * first byte of 51 parses bytes 2 to 5 as a decimal number and returns it if it is 6001 or
     * 6002. Any other reply is retried. After the third attempt, an HTTP 200 reply returns its
     * first byte minus 48, and a non-200 reply or an exception returns -1. A parse failure counts
     * as a failed attempt through the catch block.
     */
    private int fetchLicenseStatus()
    {
        HttpConnection connection = null;
        InputStream stream = null;
        int attempt = 0;

        do
        {
            try
            {
                String url = this.serverUrl + "?uid=" + this.userId +
                         "&cid=" + this.clientId + "&gid=" + this.gameId +
                         "&ver=" + this.version;

                connection = (HttpConnection)Connector.open(url);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Connection", "close");

                int responseCode = connection.getResponseCode();
                if (responseCode == 200)
                {
                    stream = ((InputConnection)connection).openInputStream();
                    byte[] buffer = new byte[6];
                    stream.read(buffer);

                    switch (buffer[0])
                    {
                    default: break;
                    case 48: case 49: case 50: return buffer[0] - 48;
                    case 51:
                    {
                        String codeStr = new String(buffer, 2, buffer.length - 2);
                        int code = Integer.parseInt(codeStr);
                        switch (code)
                        {
                        case 6001:
                        case 6002:
                            return code;
                        }
                        break;
                    }
                    }

                    if (++attempt > 2)
                    {
                        return buffer[0] - 48;
                    }
                }
                else
                {
                    if (++attempt > 2)
                    {
                        return -1;
                    }
                }
            }
            catch (Exception exception)
            {
                if (++attempt > 2)
                {
                    return -1;
                }
            }
            finally
            {
                // If closing fails, the method returns 2, and this value replaces any value
                // returned from the try block.
                try
                {
                    if (connection != null) connection.close();
                    if (stream != null) stream.close();
                }
                catch (Exception exception2)
                {
                    return 2;
                }
            }
        } while (true);
    }

    private void setMessage(String message)
    {
        this.statusText = message;
        // serviceRepaints makes the paint finish before setMessage returns.
        this.repaint();
        this.serviceRepaints();
    }

    public final void showNotify()
    {
    }

    public final void paint(Graphics g)
    {
        // Clears the screen to black and centers the text horizontally, with its baseline at
        // mid-height, using the size stored by sizeChanged.
        g.setColor(0x0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        g.setColor(0xF3CE00);
        g.drawString(this.statusText, this.canvasWidth >> 1, this.canvasHeight >> 1,
               Graphics.HCENTER | Graphics.BASELINE);
    }

    public final void sizeChanged(int width, int height)
    {
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    //--------------------------------------------------------------------------
    //  Utility methods for storing validation state
    //--------------------------------------------------------------------------

    private static void loadState()
    {
        // When record 3 exists, byte 0 gives cachedValid and byte 1 gives checkCount. Otherwise
        // the state is reset and storeMissing forces a server query.
        storeMissing = false;

        if (GameEngine.hasRecord(3))
        {
            byte[] data = GameEngine.readRecord(3, 1);
            cachedValid = data[0] != 0;
            checkCount = data[1];
        }
        else
        {
            cachedValid = false;
            checkCount = 0;
            storeMissing = true;
        }
    }

    private static void saveState()
    {
        // The count is stored as one signed byte, so a count above 127 reads back negative.
        byte[] data = cachedValid ? new byte[] { 1, (byte)checkCount } : new byte[] { 0, (byte)checkCount };

        GameEngine.writeRecord(3, 1, data);
    }

    /**
     * Returns the default when the property is absent or is not an integer after trimming.
     */
    private static int readIntProperty(String property, int default_value)
    {
        String str = GameEngine.midlet.getAppProperty(property);
        if (str != null)
        {
            str = str.trim();
            try
            {
                return Integer.parseInt(str);
            }
            catch (Exception exception)
            {
                return default_value;
            }
        }

        return default_value;
    }
}
