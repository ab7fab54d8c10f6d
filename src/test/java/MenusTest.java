/*
 * Drives the running game through its emulator by key presses, one test per job of the main menu.
 * Each test starts from the main menu, screen 5, that Phone.start returns; it restarts the MIDlet
 * when an earlier test ended it or left it on another screen. After each key the test reads screen
 * ids from the canvas, and it reads settings from the record store named 4inarow, which keeps them
 * across restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the menus, on the MIDlet in MicroEmulator: start, main menu, settings, instructions,
 * about, buy and exit.
 */
public class MenusTest
{
    private GameCanvas canvas;

    @Before
    public void start() throws Exception
    {
        // A fresh canvas each time, since the exit and buy tests end the MIDlet and the next test
        // needs it running again.
        canvas = Phone.start();
    }

    @Test
    public void startsAtTheMainMenuWithItsSettingsStored() throws Exception
    {
        assertEquals(5, canvas.screenId);
        assertEquals("Play", Phone.label());
        assertEquals(6, LocalizedStrings.mainMenuItems.length);

        // false means the store must already exist; the settings were written on the first start.
        RecordStore store = RecordStore.openRecordStore("4inarow", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void eachMainMenuItemOpensItsScreen() throws Exception
    {
        String[] labels = { "Play", "Settings", "Instructions", "About", "Buy", "Exit" };
        // Screen ids in the same order as the labels: Play opens 102, Settings 12, and so on.
        int[] screens = { 102, 12, 10, 103, 101, 19 };
        for (int i = 0; i < labels.length; i++)
        {
            Phone.choose(labels[i]);
            assertEquals(labels[i], screens[i], canvas.screenId);
            // The right soft key is Back from every one of these screens, which the next assertion
            // checks.
            Phone.keys(Phone.RIGHT_SOFT);
            assertEquals(5, canvas.screenId);
        }
        // Back from the exit screen leaves the selection on the first item, so UP wraps round to
        // the last.
        Phone.keys(Phone.UP);
        assertEquals("the selection wraps", "Exit", Phone.label());
    }

    @Test
    public void theSoundSettingIsSavedAndBackAfterARestart() throws Exception
    {
        Phone.choose("Settings");
        assertEquals("Sound: on", Phone.label());
        // SELECT flips the sound toggle, and its label and the sound object follow at once.
        Phone.keys(Phone.SELECT);
        assertEquals("Sound: off", Phone.label());
        assertFalse(GameCanvas.sound.soundOn);
        Phone.keys(Phone.RIGHT_SOFT);

        RecordStore store = RecordStore.openRecordStore("4inarow", false);
        // Leaving the settings writes record 1, whose first byte is 0 while sound is off.
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();

        Phone.choose("Exit");
        Phone.keys(Phone.LEFT_SOFT);
        // Exit takes about four seconds to end the MIDlet, so the wait allows eight.
        Phone.waitFor(Phone::ended, 8000);
        // Set to true before the restart, so a false reading afterwards can only have come from
        // the store.
        GameCanvas.soundEnabled = true;
        canvas = Phone.start();
        assertFalse("loaded from the record store", GameCanvas.soundEnabled);
        assertFalse(GameCanvas.sound.soundOn);

        Phone.choose("Settings");
        // Turns sound back on and leaves, so the stored setting is on again for the tests that
        // follow.
        Phone.keys(Phone.SELECT, Phone.RIGHT_SOFT);
        assertTrue(GameCanvas.sound.soundOn);
    }

    @Test
    public void theInstructionsScrollWithinTheirText() throws Exception
    {
        Phone.choose("Instructions");
        assertEquals(10, canvas.screenId);
        // Only a text longer than the visible rows minus four gets the scroll hint this test
        // needs.
        assertTrue("long enough for the scroll hint", GameCanvas.messageScrollMax > GameCanvas.visibleRows - 4);

        Phone.keys(Phone.UP);
        // UP at the top stays at 0.
        assertEquals(0, Phone.get(canvas, "messageScroll"));
        for (int i = 0; i < GameCanvas.messageScrollMax + 5; i++) Phone.keys(Phone.DOWN);
        // Scrolling stops two past messageScrollMax: with a max of 10, fifteen DOWN presses end at
        // 12.
        assertEquals(GameCanvas.messageScrollMax + 2, Phone.get(canvas, "messageScroll"));
        Phone.keys(Phone.UP);
        assertEquals(GameCanvas.messageScrollMax + 1, Phone.get(canvas, "messageScroll"));

        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(5, canvas.screenId);
    }

    @Test
    public void aboutShowsTheNameAndVersionFromTheJad() throws Exception
    {
        Phone.choose("About");
        assertEquals(103, canvas.screenId);
        // Both values come from the JAD that Phone.start hands to the emulator.
        assertEquals("Four in a Row", canvas.appName);
        assertEquals("1.0.0", canvas.appVersion);
        Phone.keys(Phone.RIGHT_SOFT);
    }

    @Test
    public void buyingOpensTheJadsUrlAndEnds() throws Exception
    {
        Phone.choose("Buy");
        // The right soft key cancels the purchase and goes back to the main menu.
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals("No returns", 5, canvas.screenId);

        Phone.choose("Buy");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The emulator prints the URL the MIDlet asks the platform to open, so System.out is
        // captured to read it.
        System.setOut(new PrintStream(printed, true));
        try
        {
            Phone.keys(Phone.LEFT_SOFT);
            Phone.waitFor(Phone::ended, 5000);
        }
        finally
        {
            // Restored in finally so that a failed wait does not leave later output captured.
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("http://localhost:8124/buy"));
    }

    @Test
    public void exitShowsTheExitScreenThenEndsAfterFourSeconds() throws Exception
    {
        Phone.choose("Exit");
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals("No returns", 5, canvas.screenId);

        Phone.choose("Exit");
        long asked = System.currentTimeMillis();
        Phone.keys(Phone.LEFT_SOFT);
        // The left soft key confirms at once onto exit screen 18, and only later does the MIDlet
        // end.
        assertEquals(18, canvas.screenId);
        Phone.waitFor(Phone::ended, 8000);
        // 3500 rather than 4000 leaves slack for the timing of the emulator's timer and of this
        // clock.
        assertTrue(System.currentTimeMillis() - asked >= 3500);
    }
}
