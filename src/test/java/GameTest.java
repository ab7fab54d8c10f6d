/*
 * Drives whole games through the keys, via the Phone helper, and checks the state the canvas
 * shows: the current player, the board, the winner and the screen ids it passes through. The
 * helpers read the canvas's private fields by name, move the column cursor and wait until no piece
 * is falling, so each step starts from a still board. The tests cover a game against the phone, a
 * two-player win, a draw, a full column and the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/**
 * Games on one phone, played by the keys: against the phone, two players, a full column, a draw
 * and the pause menu.
 */
public class GameTest
{
    private GameCanvas canvas;

    @Before
    public void start() throws Exception
    {
        canvas = Phone.start();
    }

    // no four anywhere: player 1 where (row + column / 2) is even
    static int drawPattern(int aColumn, int aRow)
    {
        // For column 3, row 5 this gives 1 + (5 + 1) % 2 = 1. Columns pair up (0-1, 2-3, 4-5, 6)
        // and rows alternate, so no line of four forms.
        return 1 + (aRow + aColumn / 2) % 2;
    }

    private Match match()
    {
        return (Match) Phone.get(canvas, "match");
    }

    private int dropRow()
    {
        return (Integer) Phone.get(canvas, "dropRow");
    }

    private boolean ended()
    {
        return (Boolean) Phone.get(canvas, "gameEnded");
    }

    // until no piece falls, and none starts falling right after
    private void settle() throws Exception
    {
        // A landed piece can be followed at once by the phone's answer, so the loop sleeps briefly
        // and checks again that no new piece has started.
        do
        {
            Phone.waitFor(() -> dropRow() == -1, 10000);
            Thread.sleep(150);
        }
        while (dropRow() != -1);
    }

    private void drop(int aColumn) throws Exception
    {
        // The cursor moves one column per key. From column 3 to column 0 this takes three LEFT
        // presses, then SELECT drops the piece.
        int col = (Integer) Phone.get(canvas, "selectedColumn");
        for (; col < aColumn; col++) Phone.keys(Phone.RIGHT);
        for (; col > aColumn; col--) Phone.keys(Phone.LEFT);
        Phone.keys(Phone.SELECT);
        settle();
    }

    // the screens of the game's end, until aLast
    private Set<Integer> screensUntil(int aLast) throws Exception
    {
        Set<Integer> seen = new HashSet<>();
        // The screens of the end pass by while waitFor polls, so each id seen is collected,
        // letting a test check a screen that was shown only for a moment.
        Phone.waitFor(() ->
        {
            int screen = canvas.screenId;
            seen.add(screen);
            return screen == aLast;
        }, 15000);
        return seen;
    }

    @Test
    public void thePhoneAnswersAtItsLevelAndItsWinEndsAtTheSoloMenu() throws Exception
    {
        Phone.choose("Play");
        Phone.choose("Against the phone");
        assertEquals(6, canvas.screenId);
        // The asserts expect difficulty 1 after choosing the level item and 2 after one more
        // SELECT, so the game below is against the hard level.
        Phone.choose("Level: easy");
        assertEquals(1, GameCanvas.difficulty);
        Phone.keys(Phone.SELECT);
        assertEquals(2, GameCanvas.difficulty);

        Phone.choose("Phone starts");
        assertEquals(11, canvas.screenId);
        Match match = match();
        Player phone = match.getCurrentPlayer();
        assertEquals(Player.COMPUTER, phone.type);
        settle();
        // With the phone starting, its piece falls before the first settle returns, leaving one
        // piece of its id on the board.
        assertEquals("the phone moved first", 1, count(match, phone.id));

        // the player keeps to the edges, and the phone takes the centre
        while (!ended())
        {
            assertEquals(Player.HUMAN, match.getCurrentPlayer().type);
            // The player fills column 0 and then column 6, leaving the centre to the phone, which
            // must make four before those two columns run out.
            drop(match.getRow(0) >= 0 ? 0 : 6);
            Phone.waitFor(() -> ended() || match.getCurrentPlayer().type == Player.HUMAN && dropRow() == -1, 10000);
            settle();
        }
        assertSame(phone, Phone.get(canvas, "winner"));
        // The phone started, so it is player 1 and red. The end passes through screen 15 before
        // 16, then shows the big piece and returns to the solo menu (6).
        assertTrue(screensUntil(16).contains(15));
        Phone.waitFor(() -> "Red wins!".equals(canvas.gameOverText), 5000);
        Phone.waitFor(() -> phone.bigPiece == Phone.get(canvas, "bigPieceImage"), 5000);
        screensUntil(6);
    }

    private static int count(Match aMatch, int aId)
    {
        int n = 0;
        for (int[] column : aMatch.board) for (int cell : column) if (cell == aId) n++;
        return n;
    }

    @Test
    public void twoPlayersTakeTurnsAndRedsFourWins() throws Exception
    {
        Phone.choose("Play");
        Phone.choose("Two players");
        Match match = match();
        // Red takes column 3 on turns 1, 3, 5 and 7. Its fourth piece there, the seventh drop,
        // makes four upward, and yellow's three in column 4 make nothing.
        int[] columns = { 3, 4, 3, 4, 3, 4, 3 };
        for (int i = 0; i < columns.length; i++)
        {
            assertEquals("turns alternate", 1 + i % 2, match.getCurrentPlayer().id);
            drop(columns[i]);
        }
        assertTrue(ended());
        assertEquals(1, ((Player) Phone.get(canvas, "winner")).id);
        assertTrue(screensUntil(16).contains(15));
        Phone.waitFor(() -> "Red wins!".equals(canvas.gameOverText), 5000);
        screensUntil(102);
    }

    @Test
    public void aFullBoardWithoutFourIsADraw() throws Exception
    {
        Phone.choose("Play");
        Phone.choose("Two players");
        Match match = match();
        for (int col = 0; col < 7; col++)
        {
            for (int row = 0; row < 6; row++) match.board[col][row] = drawPattern(col, row);
        }
        // The one empty cell is column 6, row 5, where the pattern wants player 1. Red moves
        // first, so this drop fills the board with no four.
        match.board[6][5] = 0;
        drop(6);
        assertTrue(ended());
        assertNull(Phone.get(canvas, "winner"));
        Phone.waitFor(() -> "Draw!".equals(canvas.gameOverText), 5000);
        Phone.waitFor(() -> Phone.get(canvas, "bigPieceImage") != null, 5000);
        assertTrue(screensUntil(102).contains(16));
    }

    @Test
    public void aFullColumnTakesNoPieceAndKeepsTheTurn() throws Exception
    {
        Phone.choose("Play");
        Phone.choose("Two players");
        Match match = match();
        // Column 3 is full before any move, so the drop must be refused: no piece is added, the
        // count stays at the six pieces of column 3, and player 1 keeps the turn.
        for (int row = 0; row < 6; row++) match.board[3][row] = drawPattern(3, row);

        drop(3);
        assertTrue((Boolean) Phone.get(canvas, "showInvalidMove"));
        assertEquals(1, match.getCurrentPlayer().id);
        assertEquals(6, count(match, 1) + count(match, 2));

        // Moving the cursor clears the invalid-move flag, and the next drop lands player 1's piece
        // on the bottom row of column 4.
        Phone.keys(Phone.RIGHT);
        assertFalse((Boolean) Phone.get(canvas, "showInvalidMove"));
        drop(4);
        assertEquals(1, match.board[4][0]);
    }

    @Test
    public void thePauseMenuResumesTogglesSoundAndQuits() throws Exception
    {
        Phone.choose("Play");
        Phone.choose("Two players");
        Match match = match();
        drop(0);

        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(91, canvas.screenId);
        Phone.choose("Resume");
        assertEquals(11, canvas.screenId);
        assertSame(match, match());
        assertEquals(1, match.board[0][0]);
        assertEquals(2, match.getCurrentPlayer().id);

        Phone.keys(Phone.RIGHT_SOFT);
        Phone.choose("Sound: on");
        assertFalse(GameCanvas.sound.soundOn);
        Phone.keys(Phone.SELECT);
        assertTrue(GameCanvas.sound.soundOn);

        Phone.choose("Instructions");
        assertEquals(10, canvas.screenId);
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(91, canvas.screenId);

        Phone.choose("Quit game");
        assertEquals(9, canvas.screenId);
        Phone.keys(Phone.RIGHT_SOFT);
        // On the quit screen (9), RIGHT_SOFT answers no and LEFT_SOFT confirms. Where a confirmed
        // quit leads depends on the kind of game that was quit.
        assertEquals("No returns to the pause menu", 91, canvas.screenId);
        Phone.choose("Quit game");
        Phone.keys(Phone.LEFT_SOFT);
        assertEquals("after two players, the main menu", 5, canvas.screenId);

        // against the phone, hidden by the phone
        Phone.choose("Play");
        Phone.choose("Against the phone");
        Phone.choose("You start");
        // Showing another Displayable hides the canvas, as an incoming call would. The test
        // expects the game to open the pause menu on its own.
        Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
        Phone.waitFor(() -> canvas.screenId == 91 && Phone.menu() != null, 5000);
        Display.getDisplay(Phone.midlet).setCurrent(canvas);
        Phone.waitFor(canvas::isShown, 5000);
        Phone.choose("Quit game");
        Phone.keys(Phone.LEFT_SOFT);
        assertEquals("after a game against the phone, the solo menu", 6, canvas.screenId);
    }
}
