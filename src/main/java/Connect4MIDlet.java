import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It shows the one GameCanvas, and is the client of the game server named by the
 * JAD's C4-Server-URL: one HTTP GET at a time on its own thread, each reply handed to the canvas's
 * run() on the UI thread, a failed request as a line starting "err".
 */
public final class Connect4MIDlet extends MIDlet implements Runnable
{
    private GameCanvas          canvas;
    private final Vector        requests = new Vector();
    // a request is waiting or under way
    private boolean             busy;
    private final Object        read     = new Object();

    public final void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean aUnconditional)
    {
    }

    // asks the server for aOp, as this phone's alias, with aArg
    public final void send(String aOp, String aArg)
    {
        synchronized (requests)
        {
            busy = true;
            requests.addElement("?op=" + aOp + "&alias=" + encode(GameCanvas.playerAlias) + "&arg=" + encode(aArg));
            requests.notify();
        }
    }

    // fetches the lines that wait for this phone, unless a request is under way
    public final void poll()
    {
        if (!busy) send("poll", null);
    }

    public final void run()
    {
        while (true)
        {
            String query;
            synchronized (requests)
            {
                while (requests.isEmpty())
                {
                    busy = false;
                    try { requests.wait(); } catch (InterruptedException e) {}
                }
                query = (String) requests.elementAt(0);
                requests.removeElementAt(0);
            }
            deliver(get(getAppProperty("C4-Server-URL") + query));
        }
    }

    private void deliver(String aReply)
    {
        Display display = Display.getDisplay(this);
        synchronized (read)
        {
            canvas.incomingData = aReply;
            display.callSerially(canvas);
            // the next reply waits until the canvas has read this one
            display.callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized (read) { read.notify(); }
                }
            });
            try { read.wait(); } catch (InterruptedException e) {}
        }
    }

    private static String get(String aUrl)
    {
        try
        {
            HttpConnection connection = (HttpConnection) Connector.open(aUrl);
            try
            {
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) return "err " + connection.getResponseCode();

                InputStream in = connection.openInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) reply.write(b);
                in.close();
                return new String(reply.toByteArray(), "UTF-8");
            }
            finally
            {
                connection.close();
            }
        }
        catch (Exception e)
        {
            return "err " + e;
        }
    }

    private static String encode(String aText)
    {
        StringBuffer out = new StringBuffer();
        try
        {
            byte[] bytes = aText == null ? new byte[0] : aText.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++)
            {
                char c = (char) (bytes[i] & 0xFF);
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') out.append(c);
                else out.append('%').append(Integer.toHexString(0x100 | c).substring(1));
            }
        }
        catch (Exception e){}
        return out.toString();
    }
}
