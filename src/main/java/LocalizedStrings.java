/**
 * The game's texts, by index, and the menus made of them. Only the English texts ship.
 */
public final class LocalizedStrings
{
    /**
     * The texts are reached only by their position in this array, so the index written beside each
     * one is the number that get and the menu builders use; inserting or removing an entry shifts
     * every later index.
     */
    private static final String[] ENGLISH =
    {
        /*  0 */ "Against the phone",
        /*  1 */ "Two players",
        /*  2 */ "Play online",
        /*  3 */ "Settings",
        /*  4 */ "Instructions",
        /*  5 */ "Exit",
        /*  6 */ "You start",
        /*  7 */ "Phone starts",
        /*  8 */ "Level: easy",
        /*  9 */ "Level: medium",
        /* 10 */ "Level: hard",
        /* 11 */ "Play",
        /* 12 */ "Set alias",
        /* 13 */ "High scores",
        /* 14 */ "Sound: off",
        /* 15 */ "Sound: on",
        /* 16 */ "Red",
        /* 17 */ "Yellow",
        /* 18 */ "Your alias:",
        /* 19 */ "You start",
        /* 20 */ "Opponent starts",
        /* 21 */ "Opponent:",
        /* 22 */ "Getting high scores...",
        /* 23 */ "Looking for an opponent...",
        /* 24 */ "Please wait...",
        /* 25 */ "Quit this game?",
        /* 26 */ "Back",
        /* 27 */ "Play again?",
        /* 28 */ "Select",
        /* 29 */ "Change",
        /* 30 */ "Yes",
        /* 31 */ "No",
        /* 32 */ "Set an alias first",
        /* 33 */ "Could not connect",
        /* 34 */ "Connection lost",
        /* 35 */ "OK",
        /* 36 */ "Cancel",
        /* 37 */ "No high scores",
        /* 38 */ "Message",
        /* 39 */ "Down",
        /* 40 */ "Up",
        /* 41 */ "Licensed for play on this phone only.",
        /* 42 */ "How to play\n\nTwo players take turns to drop their pieces, red and yellow, into a grid of "
               + "seven columns and six rows. A piece falls to the lowest free place in its column.\n",
        /* 43 */ "Buy the full game?",
        /* 44 */ "Opens the store, then exits.",
        /* 45 */ "Buy",
        /* 46 */ "Column full!",
        /* 47 */ "Red's turn",
        /* 48 */ "Yellow's turn",
        /* 49 */ "Draw!",
        /* 50 */ "Red wins!",
        /* 51 */ "Yellow wins!",
        /* 52 */ "OK",
        /* 53 */ "About",
        /* 54 */ "\nFour pieces in a line win: play against the phone, a friend, or online.\n",
        /* 55 */ "Quit game",
        /* 56 */ "Exit the game?",
        /* 57 */ "Cancel",
        /* 58 */ "Version",
        /* 59 */ "Thanks for playing!",
        /* 60 */ "Goodbye",
        /* 61 */ "Options",
        /* 62 */ "Resume",
        /* 63 */ "Alias is empty",
        /* 64 */ "Choose it in the main menu to buy the full game from the store. The game closes while "
               + "the store opens.\n",
        /* 65 */ "\nRules\n\nThe first player to line up four pieces of their colour wins: across, up and down, "
               + "or on a diagonal. When the grid is full and nobody has four, the game is a draw.\n\n"
               + "Red starts. Against the phone, choose whether you or the phone starts, and how well the "
               + "phone plays: easy, medium or hard. Two players can share one phone and take turns, or "
               + "play online against another phone once an alias is set.\n\n"
               + "Keys\n\nLeft and right, or 4 and 6: choose a column.\nSelect or 5: drop the piece.\n"
               + "Up and down, or 2 and 8: move in the menus and scroll this text.\n"
               + "Left soft key: select or change.\nRight soft key: back, or the options during a game, "
               + "where the game can be paused, resumed or quit.\n0: send a message to the other player "
               + "in an online game.\n"
    };

    /**
     * These menus stay null until setLanguage runs, and each call builds fresh MenuItem objects,
     * so any label a player turned to lives in the old items and is not carried over.
     */
    public static MenuItem[]  mainMenuItems;
    public static MenuItem[]  gameMenuItems;
    public static MenuItem[]  soloMenuItems;
    public static MenuItem[]  onlineMenuItems;
    public static MenuItem[]  settingsMenuItems;
    public static MenuItem[]  optionsMenuItems;

    /**
     * The index is not checked here, so anything outside 0..65 throws
     * ArrayIndexOutOfBoundsException from the array access.
     */
    public static String get(int aIndex)
    {
        return ENGLISH[aIndex];
    }

    // English is 0, and the only language there is; the menus are made in it
    public final void setLanguage(int aLanguage)
    {
        // When GameCanvas.buyLabel is null, the buy item falls back to text 45, "Buy".
        MenuItem buy = new MenuItem(new String[] { GameCanvas.buyLabel != null ? GameCanvas.buyLabel : get(45) });
        // The buy item sits just before Exit, so Exit's position depends on buyMenu: index 5 with
        // the buy item, 4 without it, while Play, Settings, Instructions and About keep positions
        // 0 to 3.
        mainMenuItems = GameCanvas.buyMenu
                ? new MenuItem[] { item(11), item(3), item(4), item(53), buy, item(5) }
                : new MenuItem[] { item(11), item(3), item(4), item(53), item(5) };
        gameMenuItems = new MenuItem[] { item(0), item(1), item(2) };
        // The level item holds three labels, and Menu's -10 action turns its index through (index
        // + 1) % 3, so it goes easy, medium, hard, then back to easy. This is the same order as
        // Player's levels 0, 1 and 2.
        soloMenuItems = new MenuItem[] { item(6), item(7), new MenuItem(new String[] { get(8), get(9), get(10) }) };
        onlineMenuItems = new MenuItem[] { item(11), item(12), item(13) };
        // Label 0 is "Sound: off" and label 1 is "Sound: on", so the item's index reads directly
        // as on (1) or off (0).
        settingsMenuItems = new MenuItem[] { new MenuItem(new String[] { get(14), get(15) }) };
        // The options menu builds its own sound item, a different object from the one in the
        // settings menu, so each holds its own index, and turning one leaves the other unchanged.
        optionsMenuItems = new MenuItem[] { item(62), new MenuItem(new String[] { get(14), get(15) }), item(4), item(55) };
    }

    /**
     * An item with one label cannot change when turned: (0 + 1) % 1 is 0, so it always shows that
     * label.
     */
    private static MenuItem item(int aIndex)
    {
        return new MenuItem(new String[] { get(aIndex) });
    }
}
