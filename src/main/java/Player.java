import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * One side of a Match: someone at this phone (HUMAN), the phone itself (COMPUTER) or the online
 * opponent (NETWORK), with the art of its colour: player 1 red, player 2 yellow.
 */
public final class Player
{
    public static final int     HUMAN    = 0;
    public static final int     COMPUTER = 1;
    public static final int     NETWORK  = 2;

    // columns from the centre out: the better ones first
    private static final int[]  ORDER    = { 3, 2, 4, 1, 5, 0, 6 };
    private static final Random RANDOM   = new Random();

    public final int            id;
    public final int            type;
    public final String         name;
    public final int            messageIndex;
    public final Image          pieceImage;
    public final Image          dropImage;
    public final Image          bigPiece;

    private final GameCanvas    canvas;
    private final Match         match;
    // the phone's level: 0 easy, 1 medium, 2 hard
    private final int           level;

    Player(GameCanvas aCanvas, Match aMatch, int aId, String aName, int aType, int aLevel) throws IOException
    {
        canvas = aCanvas;
        match = aMatch;
        id = aId;
        name = aName;
        type = aType;
        level = aLevel;
        messageIndex = aId == 1 ? 50 : 51;

        String colour = aId == 1 ? "red" : "yellow";
        pieceImage = GameCanvas.loadImage("/piece_" + colour + ".png");
        dropImage = GameCanvas.loadImage("/drop_" + colour + ".png");
        bigPiece = GameCanvas.loadImage("/bigpiece_" + colour + ".png");
    }

    // the phone moves, as a move from the network is played
    public final void startTurn()
    {
        canvas.applyRemoteMove(chooseColumn());
    }

    // easy: any free column; medium: also takes a win and blocks one; hard: looks four moves ahead
    final int chooseColumn()
    {
        int other = 3 - id;
        if (level >= 1)
        {
            int col = match.winningColumn(id);
            if (col < 0) col = match.winningColumn(other);
            if (col >= 0) return col;
        }

        if (level < 2)
        {
            int[] free = new int[7];
            int count = 0;
            for (int col = 0; col < 7; col++)
            {
                if (match.getRow(col) >= 0) free[count++] = col;
            }
            return free[RANDOM.nextInt(count)];
        }

        int best = -1;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < 7; i++)
        {
            int col = ORDER[i];
            int row = match.getRow(col);
            if (row < 0) continue;

            match.board[col][row] = id;
            int score = -search(other, 4);
            match.board[col][row] = 0;
            if (score > bestScore)
            {
                best = col;
                bestScore = score;
            }
        }
        return best;
    }

    // how good the board is for aId to move: a win sooner scores more, a loss sooner less
    private int search(int aId, int aDepth)
    {
        if (match.winningColumn(aId) >= 0) return 100 + aDepth;
        if (aDepth == 0) return 0;

        int best = 0;
        boolean moved = false;
        for (int col = 0; col < 7; col++)
        {
            int row = match.getRow(col);
            if (row < 0) continue;

            match.board[col][row] = aId;
            int score = -search(3 - aId, aDepth - 1);
            match.board[col][row] = 0;
            if (!moved || score > best) best = score;
            moved = true;
        }
        return best;
    }
}
