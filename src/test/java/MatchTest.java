/*
 * Tests the rules of Match and the phone's choice of column directly on the board arrays, with no
 * keys involved. Each test builds a fresh match on a started canvas, sets cells by hand, and calls
 * findWin, place, getRow, isGameOver or chooseColumn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of a match: lines of four, the draw, a full column, and the phone's choices.
 */
public class MatchTest
{
    private static Match match(int aType2, int aLevel2) throws Exception
    {
        return Match.create(Phone.start(), "Red", Player.HUMAN, -1, "Yellow", aType2, aLevel2);
    }

    // player 1's pieces on aCells but the last, which findWin lands; its line into winCols/winRows
    private static int land(Match aMatch, int[][] aCells)
    {
        // Landing a piece in the middle of the line checks that lineThrough counts in both
        // directions from the landed cell.
        for (int i = 0; i < aCells.length - 1; i++) aMatch.board[aCells[i][0]][aCells[i][1]] = 1;
        int[] last = aCells[aCells.length - 1];
        int direction = aMatch.findWin(last[0], last[1]);
        if (direction >= 0) aMatch.place(last[0], last[1], direction);
        return direction;
    }

    @Test
    public void fourAcrossUpAndOnBothDiagonalsWinButThreeDoNot() throws Exception
    {
        int[][][] lines =
        {
            { { 0, 0 }, { 1, 0 }, { 3, 0 }, { 2, 0 } },
            { { 6, 0 }, { 6, 1 }, { 6, 3 }, { 6, 2 } },
            { { 1, 1 }, { 2, 2 }, { 4, 4 }, { 3, 3 } },
            { { 0, 5 }, { 1, 4 }, { 3, 2 }, { 2, 3 } },
        };
        for (int[][] line : lines)
        {
            Match match = match(Player.HUMAN, -1);
            assertTrue(land(match, line) >= 0);
            int[] cols = new int[4];
            int[] rows = new int[4];
            for (int i = 0; i < 4; i++)
            {
                // The third cell of each line is landed last, so the line in order is cells 0, 1,
                // 3, 2. The index i < 2 ? i : 5 - i maps i = 2 to 3 and i = 3 to 2, and place
                // starts from the lowest end.
                cols[i] = line[i < 2 ? i : 5 - i][0];
                rows[i] = line[i < 2 ? i : 5 - i][1];
            }
            assertArrayEquals(cols, match.winCols);
            assertArrayEquals(rows, match.winRows);
        }

        Match match = match(Player.HUMAN, -1);
        // Three in a diagonal give -1, yet findWin has still put the landed piece on the board.
        assertEquals(-1, land(match, new int[][] { { 0, 0 }, { 1, 1 }, { 2, 2 } }));
        assertEquals(1, match.board[2][2]);
    }

    @Test
    public void aFullBoardIsOverAndAFullColumnHasNoRow() throws Exception
    {
        Match match = match(Player.HUMAN, -1);
        for (int col = 0; col < 7; col++)
        {
            for (int row = 0; row < 6; row++) match.board[col][row] = GameTest.drawPattern(col, row);
        }
        assertTrue(match.isGameOver());
        assertEquals(-1, match.getRow(3));

        match.board[3][5] = 0;
        assertFalse(match.isGameOver());
        assertEquals(5, match.getRow(3));
    }

    @Test
    public void thePhoneTakesAWinBeforeBlockingAndBlocksAtMediumAndHard() throws Exception
    {
        for (int level = 1; level <= 2; level++)
        {
            Match match = match(Player.COMPUTER, level);
            Player phone = match.getOpponent(1);
            for (int row = 0; row < 3; row++) match.board[0][row] = 1;
            // Player 1 has three in column 0, so the phone must block there. Once it also has
            // three in column 5, taking its own win comes first.
            assertEquals("blocks", 0, phone.chooseColumn());

            for (int row = 0; row < 3; row++) match.board[5][row] = 2;
            assertEquals("wins", 5, phone.chooseColumn());
        }
    }

    @Test
    public void noLevelChoosesAFullColumn() throws Exception
    {
        for (int level = 0; level <= 2; level++)
        {
            Match match = match(Player.COMPUTER, level);
            for (int col = 0; col < 7; col++)
            {
                for (int row = 0; row < 6; row++) match.board[col][row] = GameTest.drawPattern(col, row);
            }
            match.board[2][5] = 0;
            // Only column 2 is free. Easy picks at random among the free columns, so the choice is
            // repeated ten times at each level.
            for (int i = 0; i < 10; i++) assertEquals(2, match.getOpponent(1).chooseColumn());
        }
    }
}
