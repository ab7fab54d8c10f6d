import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game started once in MicroEmulator, headless, in the tests' JVM, from the shipped JAD with
 * the game server moved to a free port of this machine; and the keys a player presses.
 */
final class Phone
{
    static final int LEFT_SOFT  = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT     = -5;
    /**
     * Directions go through the number keys 2, 8, 4 and 6.
     */
    static final int UP         = Canvas.KEY_NUM2;
    static final int DOWN       = Canvas.KEY_NUM8;
    static final int LEFT       = Canvas.KEY_NUM4;
    static final int RIGHT      = Canvas.KEY_NUM6;
    static final int KEY_0      = Canvas.KEY_NUM0;

    /**
     * 0 until the first start, which picks a port and starts the emulator only once.
     */
    static int                  serverPort;
    static GameCanvas           canvas;
    static MIDlet               midlet;

    private Phone()
    {
    }

    // the MIDlet at its main menu, started or restarted as needed
    static synchronized GameCanvas start() throws Exception
    {
        if (serverPort == 0)
        {
            // Binding port 0 gets a free port, and closing the socket leaves it for the server.
            try (ServerSocket socket = new ServerSocket(0))
            {
                serverPort = socket.getLocalPort();
            }
            File jad = File.createTempFile("fourinarow", ".jad");
            jad.deleteOnExit();
            String text = new String(Files.readAllBytes(Paths.get("fourinarow.jad")), "UTF-8");
            // Every occurrence of the JAD's server address gets the free port. The copy is
            // temporary.
            Files.write(jad.toPath(), text.replaceAll("localhost:8123", "localhost:" + serverPort).getBytes("UTF-8"));
            // Headless.main does not return while the emulator runs, so it gets a daemon thread
            // that does not hold the JVM open.
            Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--device",
                    "org/microemu/device/large/device.xml", "--propertiesjad", jad.getPath(), "Connect4MIDlet" }));
            host.setDaemon(true);
            host.start();
        }
        else if (!(MIDletBridge.getCurrentMIDlet() instanceof Connect4MIDlet) || canvas.screenId != 5)
        {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Display.getDisplay before the MIDlet's own call would make it a second Display
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Connect4MIDlet
                && get(MIDletBridge.getCurrentMIDlet(), "canvas") != null
                && ((GameCanvas) get(MIDletBridge.getCurrentMIDlet(), "canvas")).isShown(), 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) get(midlet, "canvas");
        // The first start can take long, hence 60 s.
        waitFor(() -> canvas.screenId == 5, 60000);
        // Leaves no UI work pending for the test's first read.
        sync();
        return canvas;
    }

    static boolean ended()
    {
        // True once the MIDlet seen at start is no longer current, whether it exited or was
        // restarted.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static void keys(int... aCodes) throws Exception
    {
        for (int code : aCodes)
        {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            // Each key is handled before the next is sent or any state is read.
            sync();
        }
    }

    // until the UI thread has handled all that was asked of it
    static void sync() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the count drops only when they are
        // done.
        Display.getDisplay(midlet).callSerially(done::countDown);
        // a MIDlet that has ended answers no more
        waitFor(() -> ended() || done.getCount() == 0, 10000);
    }

    static void waitFor(BooleanSupplier aCondition, long aMillis) throws Exception
    {
        long end = System.currentTimeMillis() + aMillis;
        while (!aCondition.getAsBoolean())
        {
            // The condition is always checked once; a timeout fails the test.
            assertTrue("waited " + aMillis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // a private field of the game, as the screen shows it
    static Object get(Object aOwner, String aName)
    {
        try
        {
            // getDeclaredField finds only fields of the object's own class, not its superclasses.
            Field field = aOwner.getClass().getDeclaredField(aName);
            field.setAccessible(true);
            return field.get(aOwner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static String dialog()
    {
        return (String) get(canvas, "dialogText");
    }

    static Menu menu()
    {
        return (Menu) get(canvas, "menu");
    }

    // moves the selection to the item that reads aLabel
    static void moveTo(String aLabel) throws Exception
    {
        // At most eight presses; an item further on fails the assertion below.
        for (int i = 0; i < 8 && !label().equals(aLabel); i++) keys(DOWN);
        assertTrue(aLabel + " is in the menu", label().equals(aLabel));
    }

    // moves the selection to the item that reads aLabel, and selects it
    static void choose(String aLabel) throws Exception
    {
        moveTo(aLabel);
        keys(SELECT);
    }

    static String label()
    {
        // mode is the selected item's position. A toggle reads the label at its current index.
        MenuItem item = menu().getItem(menu().mode);
        return item.getLabel(item.index);
    }
}
