/*
 * Tests online play end to end, with each test starting from the game's online menu, screen 8. The
 * server from stubs/ runs as a separate Java process. It is started the first time a test needs it
 * and shared until the class ends or a test stops it, so the tests work in any order. bob() sends
 * a second player's HTTP requests. reply() skips the network and hands a reply string straight to
 * the canvas's run() on the UI thread. Because replies arrive on other threads, assertions poll
 * private fields through Phone.get and Phone.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Online play against the stand-in server of stubs/, started here on this machine: the alias, a
 * game with a second player whose requests the test sends, the chat, the high scores, and what
 * run() makes of each reply.
 */
public class OnlineTest
{
    private static Process server;
    private GameCanvas     canvas;

    @Before
    public void start() throws Exception
    {
        canvas = Phone.start();
        Phone.choose("Play");
        Phone.choose("Play online");
        assertEquals(8, canvas.screenId);
    }

    static void startServer() throws Exception
    {
        // Only one server runs; a stopped one was set back to null, so a later call starts a new
        // process.
        if (server != null) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The JDK's java launcher runs the single source file directly, on the port Phone chose,
        // with output shared with the tests.
        server = new ProcessBuilder(java, "stubs/GameServer.java", "" + Phone.serverPort, "stubs/highscores.txt").inheritIO().start();
        // Ready once a plain socket connects to the port, which can take a while since the source
        // is compiled first.
        Phone.waitFor(() ->
        {
            try (Socket socket = new Socket("localhost", Phone.serverPort))
            {
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }, 30000);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        if (server != null) server.destroy();
        // Waits for the process to exit so the port is free before another server is started on
        // it.
        if (server != null) server.waitFor();
        server = null;
    }

    // the second phone's request, as its client sends it
    static String bob(String aOp, String aArg) throws Exception
    {
        // The alias is always bob; the argument is URL-encoded so text with spaces or newlines
        // reaches the server whole.
        URL url = new URL("http://localhost:" + Phone.serverPort + "/c4?op=" + aOp + "&alias=bob&arg=" + URLEncoder.encode(aArg, "UTF-8"));
        try (InputStream in = url.openStream())
        {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads the whole reply byte by byte until end of stream; an empty reply gives an
            // empty string.
            for (int b = in.read(); b != -1; b = in.read()) reply.write(b);
            return reply.toString("UTF-8");
        }
    }

    static String bobPollsFor(String aLine) throws Exception
    {
        StringBuilder got = new StringBuilder();
        Phone.waitFor(() ->
        {
            try
            {
                // The server clears a player's lines on each poll, so every reply is appended and
                // the line may be found in any of them.
                return got.append(bob("poll", "")).indexOf(aLine) >= 0;
            }
            catch (Exception e)
            {
                // BooleanSupplier cannot throw checked exceptions, so a failed request is wrapped
                // and fails the test.
                throw new AssertionError(e);
            }
        }, 10000);
        return got.toString();
    }

    // the alias form, filled in and confirmed (or cancelled)
    private void aliasForm(String aText, boolean aOk) throws Exception
    {
        Phone.choose("Set alias");
        assertEquals("Set alias", GameCanvas.aliasForm.getTitle());
        GameCanvas.aliasField.setString(aText);
        confirm(aOk);
    }

    private void confirm(boolean aOk) throws Exception
    {
        // Fires the form's OK or Cancel command through the emulator, as a press on the softkey
        // would.
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess()
                .commandAction(aOk ? GameCanvas.okCommand : GameCanvas.cancelCommand, GameCanvas.aliasForm);
        Phone.sync();
        // The canvas must be shown again before the next key goes to it.
        Phone.waitFor(canvas::isShown, 5000);
    }

    private void dialogReads(String aText) throws Exception
    {
        // The dialog text is read only after a repaint has been asked for, polling up to five
        // seconds; LEFT then dismisses it.
        canvas.repaint();
        Phone.waitFor(() -> aText.equals(Phone.dialog()), 5000);
        Phone.keys(Phone.LEFT);
        assertNull(Phone.dialog());
    }

    private Match match()
    {
        // The current game, or null while none has started.
        return (Match) Phone.get(canvas, "match");
    }

    @Test
    public void theAliasIsSetByItsForm() throws Exception
    {
        // With no alias, Play refuses to go online and asks for one.
        GameCanvas.playerAlias = null;
        Phone.choose("Play");
        dialogReads("Set an alias first");

        aliasForm("ann", true);
        dialogReads("Your alias: ann");
        assertEquals("ann", GameCanvas.playerAlias);

        // Cancelling the form also ends with the request for an alias.
        aliasForm("ann", false);
        dialogReads("Set an alias first");
        // An empty alias is refused, and Play still asks for an alias afterwards.
        aliasForm("", true);
        dialogReads("Alias is empty");
        Phone.choose("Play");
        dialogReads("Set an alias first");
    }

    @Test
    public void withNoServerPlayCannotConnectAndThereAreNoHighScores() throws Exception
    {
        // Stops any server from earlier tests, so the connection on the chosen port fails.
        stopServer();
        GameCanvas.playerAlias = "ann";
        Phone.choose("Play");
        Phone.waitFor(() -> canvas.screenId == 8, 10000);
        dialogReads("Could not connect");

        Phone.choose("High scores");
        Phone.waitFor(() -> canvas.screenId == 8, 10000);
        canvas.repaint();
        // The same missing server gives no high scores rather than an error.
        Phone.waitFor(() -> "No high scores".equals(Phone.dialog()), 5000);
        // the first key only clears it; Back then leaves the online menu
        Phone.keys(Phone.RIGHT_SOFT);
        assertNull(Phone.dialog());
        assertEquals(8, canvas.screenId);
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(102, canvas.screenId);
        assertNull(Phone.dialog());
    }

    @Test
    public void twoPhonesPlayAndChat() throws Exception
    {
        // Started here because the previous test may have stopped it.
        startServer();
        GameCanvas.playerAlias = "ann";
        // Cleared so that the wait below sees the first reply, the answer to ann's join.
        canvas.incomingData = null;
        Phone.choose("Play");
        assertEquals("Looking for an opponent...", Phone.dialog());
        Phone.waitFor(() -> canvas.incomingData != null, 10000);

        // ann waits already, so bob's join pairs them and bob's reply names ann as the first
        // mover, with the game number after the comma.
        String paired = bob("join", "");
        assertTrue(paired, paired.startsWith("OK:bob\npls:ann,"));
        Phone.waitFor(() -> (Boolean) Phone.get(canvas, "showOpponentInfo"), 10000);
        assertEquals("bob", Phone.get(canvas, "opponentName"));
        // The test expects this flag to be true when ann, who waited, moves first.
        assertTrue("ann waited, so ann starts", (Boolean) Phone.get(canvas, "opponentIsFirst"));
        // LEFT dismisses the opponent panel.
        Phone.keys(Phone.LEFT);
        Match match = match();

        // ann drops four pieces in column 3 and bob three in column 4, so ann's fourth piece makes
        // four in a row.
        for (int move = 0; move < 4; move++)
        {
            // the opponent's move left the selection on its column
            if (move > 0) Phone.keys(Phone.LEFT);
            // The first drop needs no LEFT because the selection starts on column 3, as bob's poll
            // for mov:ann:3 shows.
            Phone.keys(Phone.SELECT);
            bobPollsFor("mov:ann:3\n");
            if (move == 3) break;
            // After ann's move it is bob's turn, and the canvas says so while it waits.
            Phone.waitFor(() -> "Please wait...".equals(Phone.dialog()), 10000);

            assertEquals(Player.NETWORK, match.getCurrentPlayer().type);
            bob("mov", "4");
            // Copied because the lambda needs an effectively final value; bob's pieces stack in
            // rows 0, 1 and 2 of column 4, marked 2.
            int row = move;
            Phone.waitFor(() -> match.board[4][row] == 2 && match.getCurrentPlayer().type == Player.HUMAN, 10000);

            if (move == 0)
            {
                // Key 0 reuses the alias form, retitled, to write a chat message.
                Phone.keys(Phone.KEY_0);
                assertEquals("Message", GameCanvas.aliasForm.getTitle());
                GameCanvas.aliasField.setString("hello");
                confirm(true);
                bobPollsFor("msg:ann:hello\n");

                bob("msg", "hi");
                // bob's message appears as an Alert over the canvas, which comes back by itself.
                Phone.waitFor(() -> Display.getDisplay(Phone.midlet).getCurrent() instanceof Alert, 10000);
                assertEquals("hi", ((Alert) Display.getDisplay(Phone.midlet).getCurrent()).getString());
                Phone.waitFor(canvas::isShown, 10000);
            }
        }
        // Screen 16 shows the result, then the game returns to the play menu, screen 102, without
        // a key press.
        Phone.waitFor(() -> canvas.screenId == 16, 15000);
        Phone.waitFor(() -> "Red wins!".equals(canvas.gameOverText), 5000);
        Phone.waitFor(() -> canvas.screenId == 102, 15000);
    }

    @Test
    public void highScoresComeFromTheServerWithTheOwnScoreAdded() throws Exception
    {
        startServer();
        // zed has no score on the server, so its own entry is expected after the ten others with
        // 0.
        GameCanvas.playerAlias = "zed";
        // the first visit: "Getting high scores..." is drawn before the server answers
        canvas.highScoreNames = null;
        Phone.moveTo("High scores");
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        String[] shown = new String[1];
        // SELECT and paint run in one UI task, so the screen is caught before any answer from the
        // server can be handled.
        Display.getDisplay(Phone.midlet).callSerially(() ->
        {
            canvas.keyPressed(Phone.SELECT);
            canvas.paint(screen.getGraphics());
            shown[0] = Phone.dialog();
        });
        Phone.sync();
        assertEquals("Getting high scores...", shown[0]);
        int[] panel = new int[canvas.getWidth() * 16];
        screen.getRGB(panel, 0, canvas.getWidth(), 0, canvas.halfHeight, canvas.getWidth(), 16);
        // Looks for black pixels in the 16 rows from half the height down, with alpha masked off,
        // as proof that the panel's text was drawn.
        assertTrue("the panel's text is drawn", Arrays.stream(panel).anyMatch(p -> (p & 0xFFFFFF) == 0));
        // Eleven entries: the server's top ten and zed's own score.
        Phone.waitFor(() -> canvas.highScoreNames != null && canvas.highScoreNames.length == 11, 10000);
        Phone.sync();
        // The server sorts by score, highest first.
        assertEquals("ada", canvas.highScoreNames[0]);
        assertEquals(41, canvas.highScoreValues[0]);
        assertEquals("niklaus", canvas.highScoreNames[9]);
        assertEquals("zed", canvas.highScoreNames[10]);
        assertEquals(0, canvas.highScoreValues[10]);

        Phone.keys(Phone.RIGHT_SOFT);
        GameCanvas.playerAlias = "ken";
        Phone.choose("High scores");
        // ken is in the top ten, so there is no extra entry and the table stays at ten.
        Phone.waitFor(() -> canvas.highScoreNames.length == 10, 10000);
        Phone.sync();
        assertEquals("ken", canvas.highScoreNames[4]);

        // fewer than ten entries, and ken's own score after them
        reply("41;ada;37;grace;\n");
        Phone.waitFor(() -> canvas.highScoreNames.length == 3, 10000);
        Phone.sync();
        assertEquals("grace", canvas.highScoreNames[1]);
        assertEquals("ken", canvas.highScoreNames[2]);
        assertEquals(26, canvas.highScoreValues[2]);
        assertNull(Phone.dialog());

        // none at all: "No high scores", which the first key clears and the next leaves
        Phone.keys(Phone.RIGHT_SOFT);
        GameCanvas.playerAlias = null;
        Phone.choose("High scores");
        // With no alias no own score is added; waiting for the server's ten first keeps its answer
        // from overwriting the empty reply below.
        Phone.waitFor(() -> canvas.highScoreNames.length == 10, 10000);
        Phone.sync();
        reply("");
        canvas.repaint();
        Phone.waitFor(() -> "No high scores".equals(Phone.dialog()), 5000);
        Phone.keys(Phone.RIGHT_SOFT);
        // Painted directly so that the cleared dialog is read from a fresh frame.
        canvas.paint(screen.getGraphics());
        assertNull(Phone.dialog());
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(8, canvas.screenId);
    }

    // a reply, handed to run() as the client does
    private void reply(String aData) throws Exception
    {
        // Set before run() is queued, and sync waits until the UI thread has handled it.
        canvas.incomingData = aData;
        Display.getDisplay(Phone.midlet).callSerially(canvas);
        Phone.sync();
    }

    @Test
    public void runPairsAtTheSecondStartedIgnoresItsOwnEchoAndDropsOnError() throws Exception
    {
        startServer();
        GameCanvas.playerAlias = "ann";
        Phone.choose("Play");
        // Back while looking for an opponent returns to the online menu.
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals("the right soft key stops looking", 8, canvas.screenId);
        Phone.choose("Play");
        // the last line of a reply needs no newline
        reply("pls:bob,7\nbob started");
        assertNull("one started is not a match yet", match());
        reply("ann started\n");
        // Both players started, so the game begins with bob's turn.
        assertEquals(Player.NETWORK, match().getCurrentPlayer().type);
        assertFalse((Boolean) Phone.get(canvas, "opponentIsFirst"));
        // LEFT dismisses the opponent panel; SELECT then meets the wait message because it is not
        // ann's turn.
        Phone.keys(Phone.LEFT, Phone.SELECT);
        assertEquals("the opponent moves first", "Please wait...", Phone.dialog());

        // The server echoes ann's own move back to ann, so it is ignored and nothing drops.
        reply("mov:ann:2\n");
        assertEquals(-1, Phone.get(canvas, "dropRow"));
        reply("mov:bob:5\n");
        // bob's move sets the selection to its column and drops a piece into row 0.
        assertEquals(5, Phone.get(canvas, "selectedColumn"));
        assertEquals(0, Phone.get(canvas, "dropRow"));

        // An err line ends the game and returns to the online menu with a message that LEFT
        // clears.
        reply("err connection refused");
        assertEquals(8, canvas.screenId);
        assertEquals("Connection lost", Phone.dialog());
        Phone.keys(Phone.LEFT);
    }
}
