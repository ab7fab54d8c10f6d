import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A game of four in a row between players 1 and 2, player 1 first: the board, whose turn it is,
 * and the line of four that wins. A falling piece is not on the board yet: findWin puts it there
 * when it lands, and getLastPlayer then passes the turn.
 */
public final class Match
{
    // the directions of a line: across, up, and the two diagonals
    private static final int[]  DX      = { 1, 0, 1, 1 };
    private static final int[]  DY      = { 0, 1, 1, -1 };

    // [column 0..6][row 0..5], row 0 at the bottom: 0 or a player's id
    public final int[][]        board   = new int[7][6];
    public final int[]          winCols = new int[4];
    public final int[]          winRows = new int[4];

    private final GameCanvas    canvas;
    private final Player[]      players = new Player[2];
    private Player              current;

    private Match(GameCanvas aCanvas)
    {
        canvas = aCanvas;
    }

    public static Match create(GameCanvas aCanvas, String aName1, int aType1, int aLevel1, String aName2, int aType2, int aLevel2) throws IOException
    {
        Match match = new Match(aCanvas);
        match.players[0] = new Player(aCanvas, match, 1, aName1, aType1, aLevel1);
        match.players[1] = new Player(aCanvas, match, 2, aName2, aType2, aLevel2);
        match.current = match.players[0];

        // the board's layout follows the art: a piece centred in each cell, the drop strip above it
        Image board = GameCanvas.loadImage("/board.png");
        Player player = match.players[0];
        GameCanvas.pieceMarginX = (byte) player.pieceImage.getWidth();
        GameCanvas.pieceMarginY = (byte) player.pieceImage.getHeight();
        GameCanvas.pieceWidth = (byte) (player.dropImage.getWidth() / GameCanvas.animFrames);
        GameCanvas.pieceHeight = (byte) player.dropImage.getHeight();
        GameCanvas.columnSpacing = (byte) (board.getWidth() / 7);
        GameCanvas.rowSpacing = (byte) (board.getHeight() / 6);
        GameCanvas.boardX = (byte) ((GameCanvas.columnSpacing - GameCanvas.pieceMarginX) / 2);
        // rows are drawn (6 - row) spacings below boardY
        GameCanvas.boardY = (byte) ((GameCanvas.rowSpacing - GameCanvas.pieceMarginY) / 2 - GameCanvas.rowSpacing);
        return match;
    }

    public final void reset()
    {
        for (int col = 0; col < 7; col++)
        {
            for (int row = 0; row < 6; row++) board[col][row] = 0;
        }
        current = players[0];
    }

    public final Player getCurrentPlayer()
    {
        return current;
    }

    // passes the turn, and gives the player who moves next
    public final Player getLastPlayer()
    {
        current = getOpponent(current.id);
        return current;
    }

    public final Player getOpponent(int aId)
    {
        return players[aId == 1 ? 1 : 0];
    }

    // the row a piece dropped into aColumn lands on, -1 when the column is full
    public final int getRow(int aColumn)
    {
        for (int row = 0; row < 6; row++)
        {
            if (board[aColumn][row] == 0) return row;
        }
        return -1;
    }

    // the current player drops a piece into aColumn; a move against the network goes to the server
    public final void dropPiece(int aColumn)
    {
        if (getOpponent(current.id).type == Player.NETWORK) canvas.midlet.send("mov", String.valueOf(aColumn));
    }

    // puts the current player's landed piece on the board: the direction of its line of four, or -1
    public final int findWin(int aColumn, int aRow)
    {
        board[aColumn][aRow] = current.id;
        return lineThrough(aColumn, aRow);
    }

    // fills winCols and winRows with the four cells of the line through aColumn, aRow in aDirection
    public final void place(int aColumn, int aRow, int aDirection)
    {
        int id = board[aColumn][aRow];
        int col = aColumn;
        int row = aRow;
        while (holds(col - DX[aDirection], row - DY[aDirection], id))
        {
            col -= DX[aDirection];
            row -= DY[aDirection];
        }
        for (int i = 0; i < 4; i++)
        {
            winCols[i] = col + i * DX[aDirection];
            winRows[i] = row + i * DY[aDirection];
        }
    }

    public final boolean isGameOver()
    {
        for (int col = 0; col < 7; col++)
        {
            if (getRow(col) >= 0) return false;
        }
        return true;
    }

    // the column where player aId would make four now, or -1
    final int winningColumn(int aId)
    {
        for (int col = 0; col < 7; col++)
        {
            int row = getRow(col);
            if (row < 0) continue;

            board[col][row] = aId;
            int line = lineThrough(col, row);
            board[col][row] = 0;
            if (line >= 0) return col;
        }
        return -1;
    }

    private int lineThrough(int aColumn, int aRow)
    {
        int id = board[aColumn][aRow];
        for (int dir = 0; dir < 4; dir++)
        {
            int count = 1;
            for (int i = 1; holds(aColumn + i * DX[dir], aRow + i * DY[dir], id); i++) count++;
            for (int i = 1; holds(aColumn - i * DX[dir], aRow - i * DY[dir], id); i++) count++;
            if (count >= 4) return dir;
        }
        return -1;
    }

    private boolean holds(int aColumn, int aRow, int aId)
    {
        return aColumn >= 0 && aColumn < 7 && aRow >= 0 && aRow < 6 && board[aColumn][aRow] == aId;
    }
}
