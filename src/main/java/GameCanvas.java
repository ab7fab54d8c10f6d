/*
 * Runs the whole game interface as a state machine keyed by screenId. keyPressed and onMenuAction
 * choose the next screen and call initScreen, which loads that screen's images, menu, timer and
 * soft-key bar. paint draws the current screen, and the timed screens (loading, intro, win
 * animation, result) move themselves on by counting paints. During play a java.util.Timer drives
 * onTimerTick, which animates the falling piece, polls the network and repaints; network replies
 * arrive in incomingData and are parsed by run according to networkState. The sound setting is
 * stored as a single byte in a record store by loadSettings and saveSettings.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Created at loading step 4 and given its language at step 6; the rest of the class reads text
     * through the static LocalizedStrings.get, so that step must run before any text is needed.
     */
    public LocalizedStrings                              texts;
    /**
     * Height in pixels of the bottom soft-key bar, chosen by screen width in initLayout; the fixed
     * 240 px width selects 20.
     */
    public static int                                    barHeight;
    /**
     * Number of frames in the hovering-piece sprite strip; onTimerTick wraps animFrame back to 0
     * on reaching it, so with 6 frames the index runs 0..5.
     */
    public static int                                    animFrames;
    /**
     * Set at loading step 5 when the buy-setup application property starts or ends with "menu"; at
     * step 17 it adds the buy label and texts 64 and 65 to messageText.
     */
    public static boolean                                buyMenu = false;
    /**
     * Read from the application property at loading step 5 and handed to platformRequest by
     * openBuyUrl; a value not starting with "http" turns both buyExit and buyMenu off.
     */
    public static String                                 buyUrl;
    /**
     * Set when the exit screen 18 is initialised; the next onTimerTick then calls notifyDestroyed.
     * openBuyUrl paths clear it after they have already asked the platform to end the MIDlet.
     */
    private boolean                                      exitPending;
    public static String                                 buyLabel;
    /**
     * When true the exit screen shows bar mode 6 (buy label on the left) and its left soft key
     * opens buyUrl; when false that key does nothing there.
     */
    public static boolean                                buyExit = false;

    public Connect4MIDlet                                midlet;
    /**
     * Created at loading step 3, initialised at step 20 and given the saved sound flag at step 21;
     * methods that run earlier must not touch it.
     */
    public static SoundManager                           sound;

    /**
     * Maps a resource path to its decoded Image; loadImage fills it and nothing in this class
     * removes entries, so an image stays in memory once loaded.
     */
    public static Hashtable imageCache = new Hashtable();

    /**
     * Raised by showNotify on every showing after the first; the next key press schedules a
     * RepaintTask 2500 ms later and lowers it again.
     */
    public boolean pendingReshow = false;

    public boolean firstShow = true;

    public String                                       appName;
    public String                                       appVersion;
    public String                                       languageCode;
    /**
     * Width of the centre scroll-hint box, measured at loading step 19 from the up/down label text
     * plus 4 px of padding.
     */
    public int                                          selectorWidth;

    /**
     * Width of each soft-key box at the bar's edges: half the screen minus half the selector minus
     * 2, so a 240 px screen with a 40 px selector gives 120 - 20 - 2 = 98.
     */
    public int                                          sideButtonWidth;

    public int                                          halfHeight;
    public int                                          halfWidth;

    // width used for the dialog panels
    public int                                          dialogBottom;
    /**
     * Measured at loading step 15 from string 46; drawBoard pads it by 10 px wide and 4 px high
     * for the invalid-move box.
     */
    public int                                          dialogTextWidth;
    public int                                          dialogTextHeight;

    /**
     * Appended after string 42 to form the scrolling text of screen 10; built at loading step 17
     * and measured at step 18 to set messageScrollMax.
     */
    public String                                       messageText;

    /**
     * Current screen. Values acted on: 0 loading, 1-4 intro and title, 5 main menu, 6 solo menu, 8
     * online menu, 9 quit prompt, 10 scrolling text, 11 game, 12 settings, 13 score list, 14-17
     * end-of-game screens, 18 exit, 19 exit prompt, 91 pause menu, 101 buy prompt, 102 game menu,
     * 103 scrolling name and version text.
     */
    public int                                          screenId;

    /**
     * Chooses the blue background and drawing the board over the pieces; initLayout sets it from a
     * literal that does not start with "connect", so it ends up false and the green colour with
     * the board drawn under the pieces is used.
     */
    public boolean                                      connectTheme             = true;

    /**
     * Starts at 2 so paint on screen 0 feeds initStep the cases 2 to 21, one per paint; passing
     * splashMax ends loading and leaves the splash screen.
     */
    public int                                          splashStep               = 2;
    public int                                          splashMax                = 21;

    /**
     * Drawn below the logo on menu screens taller than 130 px; initScreen resets it to "" for
     * every screen except 91 before the screen's own case sets it.
     */
    public String                                       titleText                = "";

    public int                                          titleTextHeight          = 0;

    /**
     * Number of wrapped text lines beyond what fits on screen, set at loading step 18; keyPressed
     * lets messageScroll go up to this value plus 2.
     */
    public static int                                   messageScrollMax         = 32;
    public static int                                   aliasScrollMax           = 32;

    /**
     * Text rows that fit between logo, title and bar, minus 2; set at loading step 17 and used
     * both to cap the score list and to work out the scroll maxima.
     */
    public static int                                   visibleRows              = 0;
    /**
     * Together with vsComputer picks the menu shown after a game ends or is quit: vsComputer gives
     * 6, otherwise hostGame gives 5 and a plain online game gives 8.
     */
    public boolean                                      hostGame                 = false;
    /**
     * True from the FIRE press that starts a drop until onDropFinished runs; while set, left and
     * right keys cannot move the selected column.
     */
    public boolean                                      pieceDropped             = false;
    /**
     * Screen that the scrolling text screen 10 returns to on the right soft key; set to 5 or 91 by
     * the menus that open it.
     */
    public int                                          returnScreen             = -1;
    /**
     * Set just before a solo match is built so a "Loading..." band can be drawn first; cleared
     * when screen 11 is initialised.
     */
    public boolean                                      loading;
    /**
     * Parallel with highScoreValues, filled by run in network states 3 and 4; an empty array or
     * one whose first name starts with "null" makes screen 13 show string 37 instead.
     */
    public String                                       highScoreNames           [];
    public int                                          highScoreValues          [];

    // board layout, in pixels
    public static byte                                  pieceMarginX;
    /**
     * Board layout in pixels: boardX and boardY place the first cell inside the board image,
     * columnSpacing and rowSpacing step between cells, pieceWidth and pieceHeight size one frame
     * of a player's drop sprite. Being bytes they hold only -128..127.
     */
    public static byte                                  pieceMarginY;
    public static byte                                  pieceWidth;
    public static byte                                  pieceHeight;
    public static byte                                  columnSpacing;
    public static byte                                  rowSpacing;
    public static byte                                  boardX;
    public static byte                                  boardY;
    /**
     * Size of one explosion frame, derived on screen 15 from the explosion sheet and stored
     * through a byte cast, which limits it to -128..127.
     */
    public static byte                                  explosionWidth;
    public static byte                                  explosionHeight;
    public static byte                                  explosionOffsetX         = 0;
    public static byte                                  explosionOffsetY         = 0;

    /**
     * Column under the hovering piece, 0..6; left and right wrap around in keyPressed and each
     * fresh game starts it at the middle column 3.
     */
    private int selectedColumn;
    /**
     * The running game; null on menus and before an online opponent has been found, so the
     * game-screen code checks it before use.
     */
    private Match match;

    // 0 = uninitiated
    // 1 = starting (alias)
    // 2 = playing (moves)
    // 3 = getting highscores
    // 4 = highscores got
    private int                                         networkState;

    /**
     * Raw reply text from the network side; run parses it and returns at once when it is null.
     */
    public String                                       incomingData;
    /**
     * Set when an online match has just started; paint then shows the opponent's name and turn
     * order, and the next key press only clears it.
     */
    private boolean                                     showOpponentInfo;

    /**
     * Built by showAliasForm; its title tells commandAction whether the entry sets playerAlias or
     * is sent as a chat message. Both fields go back to null once the form is closed.
     */
    public static Form                                  aliasForm;
    public static TextField                             aliasField;

    /**
     * The fonts are built at loading steps 10-14 with size codes 0 to 3; labelFont and smallFont
     * share code 0.
     */
    private TextRenderer                                labelFont;
    /**
     * Message panel text, or null for none. Its prefix, tested against localized strings, decides
     * whether a key press only dismisses it, what hint the status bar shows and whether initScreen
     * keeps it across a screen change.
     */
    private String                                      dialogText;
    /**
     * Rebuilt by initScreen for each menu screen; initScreen sets this canvas as its listener and
     * lays it out, and keyPressed passes it key actions while it is non-null.
     */
    private Menu                                        menu;

    /**
     * Built at loading step 8 once texts exist; both commands are added to the alias form and
     * removed again when it closes.
     */
    public static Command                               okCommand;
    public static Command                               cancelCommand;
    /**
     * Menu origin: one fifth of the width across, and vertically the item list centred on the
     * screen middle plus 5 px.
     */
    private int                                         menuX;

    private int                                         menuY;
    private TextRenderer                                smallFont;
    private TextRenderer                                mediumFont;
    private TextRenderer                                largeFont;
    private TextRenderer                                titleFont;
    /**
     * Fixed at 240 by initLayout rather than taken from getWidth, like screenHeight at 320; all
     * layout in this class uses these two values.
     */
    public static int                                   screenWidth;
    private int                                         screenHeight;
    /**
     * Lines scrolled on screen 10; drawScreenOverlay multiplies it by the small line height to get
     * a pixel offset. aliasScroll does the same for screen 103.
     */
    private int                                         messageScroll;
    private int                                         aliasScroll;

    private Image                                       logoImage;

    /**
     * Loaded when the game screen starts and kept across screens 9, 10, 103 and 14-16; initScreen
     * drops them for every other screen except 91.
     */
    private Image                                       boardImage;
    private Image                                       backgroundImage;

    /**
     * Row the falling piece will land in, or -1 when no piece is falling; drawBoard shows the
     * hovering piece only at -1.
     */
    private int                                         dropRow                  = -1;
    /**
     * Pixels the falling piece has travelled from the board top; onTimerTick adds half a row
     * spacing per tick.
     */
    private int                                         dropOffset;
    /**
     * Toggled after each token in drawTokenRow so tokens alternate between the top and the bottom
     * edge.
     */
    public boolean                                      alternateRow;

    /**
     * Five token images drawn along the edges of the title, menu and score screens; loaded on
     * screen 4.
     */
    public Image[]                                      tokenImages;
    public Image                                        shapeImage;
    /**
     * Frame of the hovering-piece sprite strip, advanced by onTimerTick and wrapped at animFrames.
     */
    private int                                         animFrame;

    /**
     * Set when FIRE is pressed on a column that getRow reports as full; drawBoard then shows
     * string 46 until the next key clears it.
     */
    private boolean                                     showInvalidMove;
    /**
     * Sprite strip shown on screen 14; its frame index fourFrame counts up to 4 and stays there on
     * screens 176 px or wider.
     */
    private Image                                       fourImage;
    private Image                                       explosionImage;
    /**
     * Frame index into the explosion sheet; drawBoard advances it on screen 15 and sets it back to
     * 0 once it has passed 10.
     */
    private int                                         explosionFrame;
    /**
     * Result text for screen 16: the winner's message string, or string 49 when there is no
     * winner.
     */
    public String                                       gameOverText;
    private Image                                       bigPieceImage;
    private int                                         fourFrame;
    /**
     * Only one game timer is kept: initScreen cancels it on menu screens and cancels and replaces
     * it with a fresh GameTask each time the game screen starts.
     */
    private Timer                                       gameTimer;
    private GameTask                                    gameTask;
    /**
     * Paints spent on the current timed screen; initScreen zeroes it for every screen but 91, and
     * each timed screen advances once the count passes its limit.
     */
    private int                                         stateFrame;

    /**
     * Counts incoming lines ending in "started"; an online match begins when it reaches 2 and the
     * count is zeroed again.
     */
    private int                                         startedCount;

    /**
     * Taken from the "in:" line (everything after the prefix) or the "pls:" line (text before the
     * first comma).
     */
    private String                                      opponentName;
    /**
     * "in:" sets it true and "pls:" sets it false. When true the local alias is passed to
     * Match.create first, and paint shows string 19 rather than 20 under the opponent's name.
     */
    private boolean                                     opponentIsFirst;
    /**
     * Set by tryMove after each landed piece; a win or a full board makes it true.
     */
    private boolean                                     gameEnded;
    /**
     * Player who completed four, or null after a draw or before any win; reset to null when a
     * fresh game screen starts.
     */
    private Player                                      winner;

    /**
     * Recomputed for each incoming line from its prefix, so a later clean line clears it;
     * networkFailed stays set and keyPressed ORs it into networkError on every key.
     */
    private boolean                                     networkError;
    private boolean                                     networkFailed;
    /**
     * Height of the game logo, measured at loading step 16 and again on screen 4; used to place
     * the title, text areas and token row below it.
     */
    public int                                          logoHeight;
    public int                                          topMargin;
    /**
     * 91 means the game screen is being re-entered from the pause menu, so initScreen keeps the
     * running match instead of resetting it.
     */
    public int                                          lastScreen;

    private boolean vsComputer = false;
    /**
     * Computer skill 0, 1 or 2, chosen by toggling the solo menu and passed to Match.create for
     * the computer player.
     */
    public static int difficulty = 0;
    /**
     * Score list kept between network state 3 and 4 while the player's own score is fetched, then
     * cleared.
     */
    private String tempHighScores[][] = null;

    /**
     * Chooses which soft-key labels drawStatusBar draws; -1 draws no bar.
     */
    public static int                                   bottomBarMode            = -1;
    /**
     * Persisted sound flag: loadSettings fills it, saveSettings writes it as one byte, and the
     * sound toggles change it.
     */
    public static boolean                               soundEnabled             = true;
    /**
     * Local player's name. The alias form stores "empty" after Cancel and "null" after an empty
     * entry, and names with those prefixes are not allowed to join online; an "OK:" reply also
     * sets it.
     */
    public static String                                playerAlias              = null;
    public static RecordStore                           recordStore;
    /**
     * Raised before showing a form or alert over the canvas so the hideNotify that follows does
     * not pause the game; hideNotify lowers it again.
     */
    public boolean                                      ignoreHide               = false;

    /**
     * Returns the cached image for a resource path, decoding and caching it on first use. A failed
     * decode throws IOException and caches nothing, so the next call tries again.
     */
    public static final Image loadImage(final String aName) throws IOException
    {
        Image image = (Image) imageCache.get(aName);

        if(image == null)
        {
            image = Image.createImage(aName);
            imageCache.put(aName, image);
        }

        return image;
    }

    /**
     * Called when the canvas leaves the screen. A running game, unless still waiting for an
     * opponent, is sent to the pause menu with its timer stopped; lastScreen 91 lets it resume
     * later. Sound is stopped in every case.
     */
    public final void hideNotify()
    {
        if(!ignoreHide)
        {
            // Network state 1 is the wait for an opponent, which has no match to pause yet.
            if(networkState != 1 && screenId == 11)
            {
                lastScreen = 91;
                screenId = 91;
                dialogText = null;
                showInvalidMove = false;
                gameTimer.cancel();
                initScreen();
                repaint();
            }
        }
        else ignoreHide = false;

        sound.stop();
    }

    /**
     * Called each time the canvas is shown. The first showing only clears firstShow; later ones
     * set pendingReshow so the next key press schedules a delayed repaint.
     */
    public final void showNotify()
    {
        if(!firstShow) pendingReshow = true;

        else firstShow = false;
    }

    /**
     * initLayout runs initScreen while screenId is still its default 0, which loads the splash
     * logo and starts the 500 ms timer that drives loading.
     */
    public GameCanvas(Connect4MIDlet aMidlet)
    {
        midlet = aMidlet;
        initLayout();

        screenId = 0;
    }

    /**
     * Fixes the screen at 240 x 320 instead of asking the device, picks bar height, frame count
     * and margin from the width, and starts the loading screen. With width 240 the third branch
     * applies: 6 frames, 20 px bar, 8 px margin. Any exception is printed and ignored.
     */
    public final void initLayout()
    {
        try
        {
            this.setFullScreenMode(true);

            // dialogBottom is used as the panel width: panels are drawn dialogBottom - 8 = 232 px
            // wide.
            dialogBottom = 240;
            screenWidth  = 240;
            screenHeight = 320;

            if(screenWidth < 110)
            {
                animFrames = 4;
                barHeight = 10;
                topMargin = 2;
            }
            else if(screenWidth < 176)
            {
                animFrames = 4;
                barHeight = 14;
                topMargin = 4;
            }
            else if(screenWidth < 321)
            {
                animFrames = 6;
                barHeight = 20;
                topMargin = 8;
            }
            else
            {
                animFrames = 6;
                barHeight = 32;
                topMargin = 12;
            }

            // Shifts halve the sizes: 320 >> 1 = 160 and 240 >> 1 = 120.
            halfHeight = screenHeight>>1;
            halfWidth = screenWidth>>1;

            System.out.println("Width:" + getWidth() + " Height:" + getHeight());
            if(screenHeight > 130)
                titleText = "";

            networkState = 0;

            // screenId is 0 here, so this loads the splash logo and starts the loading timer.
            initScreen();

            // The literal does not start with "connect", so connectTheme becomes false for the
            // rest of the run.
            connectTheme = "fourinarow".startsWith("connect");
        }
        catch(Exception e)
        {
            System.out.println("Caught in doLoading " + e.toString());
        }
    }

    /**
     * Runs one loading step, called once per paint from the splash screen with steps 2 to 21.
     * Later steps use what earlier ones create: texts before the language and commands, fonts
     * before measuring, logoHeight before visibleRows, visibleRows before the scroll maxima, the
     * sound object before init. Steps with no case, such as 7 and 9, do nothing.
     */
    public final void initStep(int splashId)
    {
        switch (splashId)
        {
            case 2:
            {
                // Settings load first so soundEnabled holds the saved value by the time step 21
                // copies it into the sound manager.
                loadSettings();
                break;
            }

            case 3:
            {
                sound = new SoundManager();
                break;
            }
            case 4:
            {
                texts = new LocalizedStrings();
                break;
            }
            case 5:
            {
                // A value starting or ending with "exit" sets buyExit and one starting or ending
                // with "menu" sets buyMenu; for example "menu,exit" sets both.
                if((((MIDlet)midlet).getAppProperty("HO-BuySetup"))!=null)
                {
                    if((((MIDlet)midlet).getAppProperty("HO-BuySetup".toString())).startsWith("exit")||(((MIDlet)midlet).getAppProperty("HO-BuySetup".toString())).endsWith("exit"))
                    {
                        buyExit=true;
                    }

                    if((((MIDlet)midlet).getAppProperty("HO-BuySetup".toString())).startsWith("menu")||(((MIDlet)midlet).getAppProperty("HO-BuySetup".toString())).endsWith("menu"))
                    {
                        buyMenu=true;
                    }
                }

                // Without a URL, or with one not starting with "http", both buy features stay off
                // whatever the setup property said.
                if((((MIDlet)midlet).getAppProperty("HO-URL-en-GB"))!=null)
                {
                    buyUrl= (((MIDlet)midlet).getAppProperty("HO-URL-en-GB"));
                    if(!buyUrl.startsWith("http"))
                    {
                        buyExit=false;
                        buyMenu=false;
                    }
                }
                else
                {
                    buyExit=false;
                    buyMenu=false;
                }
                System.out.println("bm "+buyMenu);
                buyLabel =((MIDlet)midlet).getAppProperty("HO-Label-en-GB");
                System.out.println("label from jad"+buyLabel);
                try
                {
                    // A failure reading these attributes leaves appVersion as the text "null".
                    appName = midlet.getAppProperty("MIDlet-Name");
                    appVersion = midlet.getAppProperty("MIDlet-Version");
                }
                catch(Exception e){appVersion = "null";}

                if( buyUrl == null ) {buyExit=false;buyMenu=false;}
                break;
            }
            case 6:
            {
                // languageCode is fixed to "en-GB", so the first branch applies and language 0 is
                // chosen.
                languageCode = "en-GB";
                if (languageCode.startsWith("en"))      texts.setLanguage(0);
                else if (languageCode.startsWith("fr")) texts.setLanguage(1);
                else if (languageCode.startsWith("it")) texts.setLanguage(2);
                else if (languageCode.startsWith("de")) texts.setLanguage(3);
                else if (languageCode.startsWith("es")) texts.setLanguage(4);
                else if (languageCode.startsWith("cs")) texts.setLanguage(5);
                else if (languageCode.startsWith("us")) texts.setLanguage(6);
                System.out.println("loadLanguage "+buyLabel);
                // Without a label attribute the buy label falls back to localized string 45, which
                // is also what onMenuAction accepts as the buy item.
                if(buyLabel==null) buyLabel = LocalizedStrings.get(45);
                break;
            }

            case 8:
            {
                // The OK and Cancel commands need the localized labels, so this step comes after
                // the language is set.
                okCommand = new Command(LocalizedStrings.get(35), Command.OK, 0);
                cancelCommand = new Command(LocalizedStrings.get(36), Command.ITEM, 1);
                break;
            }

            case 10:
            {
                System.out.println("1");
                labelFont = new TextRenderer(0);
                break;
            }

            case 11:
            {
                System.out.println("2");
                smallFont = new TextRenderer(0);
                break;
            }

            case 12:
            {
                System.out.println("3");
                mediumFont = new TextRenderer(1);
                break;
            }

            case 13:
            {
                System.out.println("4");
                largeFont = new TextRenderer(2);
                break;
            }

            case 14:
            {
                System.out.println("5");
                titleFont = new TextRenderer(3);
                break;
            }

            case 15:
            {
                // The literal "en-GB" does not start with "de", so the else branch runs: the
                // medium font width of string 46 and the medium line height.
                if ("en-GB".startsWith("de"))
                {
                    dialogTextWidth = smallFont.measure(smallFont.toBytes(LocalizedStrings.get(46)));
                    dialogTextHeight = smallFont.getLineHeight();
                }
                else
                {
                    dialogTextWidth = mediumFont.measure(smallFont.toBytes(LocalizedStrings.get(46)));
                    dialogTextHeight = mediumFont.getLineHeight();
                }

                titleTextHeight = 0;
                // titleText is empty during loading, so titleTextHeight stays 0 unless a title of
                // two or more characters was set.
                if (titleText.length() > 1) titleTextHeight = titleFont.getLineHeight();

                break;
            }
            case 16:
            {
                try
                {
                    // The game logo is loaded only to measure its height, then logoImage goes back
                    // to the splash logo; a failure here leaves logoHeight at 0.
                    logoImage = loadImage("/c4_logo.png");
                    logoHeight = logoImage.getHeight();
                    logoImage = loadImage("/ho.png");
                }
                catch(Exception c){}
                break;
            }

            case 17:
            {
                int lh = logoHeight + titleTextHeight + 2;
                visibleRows = ((screenHeight-lh-barHeight)/smallFont.getLineHeight()) - 2;

                System.out.println(buyLabel);
                if(buyMenu)
                {
                    // The French form puts a space before the colon; with the fixed "en-GB" code
                    // the plain colon is used.
                    if("en-GB".startsWith("fr"))
                        messageText = "\n"+("\n")+buyLabel + " :\n" + LocalizedStrings.get(64)+ LocalizedStrings.get(65);
                    else
                        messageText = "\n"+("\n")+buyLabel + ":\n" + LocalizedStrings.get(64)+ LocalizedStrings.get(65);
                }
                else
                {
                    messageText = LocalizedStrings.get(65);
                }
                break;
            }

            case 18:
            {
                // measure + setup the scrollmax for text and title screens
                byte[] mainMsg = smallFont.toBytes(LocalizedStrings.get(42)+ messageText);
                // The measure result with a width is treated as a wrapped line count, so the
                // maximum scroll is total lines minus the rows on screen; a text shorter than the
                // screen gives a negative value.
                messageScrollMax = (smallFont.measure(mainMsg, screenWidth)- visibleRows);
                byte[] aliasMsg = smallFont.toBytes(appName+LocalizedStrings.get(54)+"\n"+LocalizedStrings.get(58)+" "+appVersion);
                // Same calculation for the name and version text of screen 103.
                aliasScrollMax = (smallFont.measure(aliasMsg, screenWidth)- visibleRows);
                break;
            }

            case 19:
            {
                // Sized to hold the widest scroll hint, "up/down" labels joined by a slash, plus 4
                // px; Spanish uses the arrow form instead.
                if(languageCode.startsWith("es"))
                    selectorWidth = smallFont.measureWidth("^/v") + 4;
                else
                    selectorWidth = smallFont.measureWidth(LocalizedStrings.get(39)+ "/" + LocalizedStrings.get(40)) + 4;

                // The side boxes share what remains of half the width after half the selector and
                // a 2 px gap.
                sideButtonWidth = (screenWidth>>1) - (selectorWidth>>1) - 2;

                break;
            }
            case 20:
            {
                // The sound manager must exist from step 3 before this runs.
                sound.init();
                break;
            }
            case 21:
            {
                // Applies the saved setting read at step 2.
                sound.soundOn = soundEnabled;
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Handles every key. Order matters: keys are ignored during the win animation, a showing
     * opponent panel or blocking message is dismissed and the key consumed, then key codes become
     * game actions, and the right soft key (or a network error) goes back while other keys are
     * handled by the current screen. Exceptions are swallowed and the screen is repainted.
     */
    public final void keyPressed(int aKeyCode)
    {
        System.out.println("aKeyCode=" + aKeyCode);

        // no input during the win animations
        if(screenId >= 14 && screenId < 17) return;

        if(dialogText != null)
        {
            System.out.println("dlgInfoText: " + dialogText);
        }

        // The opponent panel is modal: the key only dismisses it.
        if(showOpponentInfo)
        {
            showOpponentInfo = false;
            repaint();
            System.out.println("dlgOppPlayer is true");
            return;
        }

        // Messages starting with these strings are modal and any key just clears them; other
        // messages, such as the waiting text, let the key through.
        if(dialogText != null && (dialogText.startsWith(LocalizedStrings.get(46))
                || dialogText.startsWith(LocalizedStrings.get(32))
                || dialogText.startsWith(LocalizedStrings.get(63))
                || dialogText.startsWith(LocalizedStrings.get(18))
                || dialogText.startsWith(LocalizedStrings.get(34))
                || dialogText.startsWith(LocalizedStrings.get(37))
                || dialogText.startsWith(LocalizedStrings.get(33))))
        {
            dialogText = null;
            showInvalidMove = false;
            repaint();
            return;
        }

        // After the canvas has been shown again, a repaint is scheduled 2.5 s later.
        if(pendingReshow)
        {
            new Timer().schedule(new RepaintTask(this), 2500);
            pendingReshow = false;
        }

        int gameAction = 0;
        // soft keys are not mapped to game actions
        if(aKeyCode != -6 && aKeyCode != 6 && aKeyCode != -7 && aKeyCode != 7)
        {
            // Soft keys keep action 0 so they are never mistaken for a direction or FIRE.
            gameAction = getGameAction(aKeyCode);
        }

        // Keypad 2, 8, 4 and 6 always act as up, down, left and right and 5 as FIRE, whatever
        // getGameAction mapped.
        if(aKeyCode == KEY_NUM2) gameAction = UP;
        else if(aKeyCode == KEY_NUM8) gameAction = DOWN;
        else if(aKeyCode == KEY_NUM4) gameAction = LEFT;
        else if(aKeyCode == KEY_NUM6) gameAction = RIGHT;
        else if(aKeyCode == KEY_NUM5)
        {
            aKeyCode = 8;
            gameAction = FIRE;
        }

        // On the main menu the left soft key selects like FIRE; the code is zeroed so the soft-key
        // checks below no longer match it.
        if((aKeyCode == -6 || aKeyCode == 6) && screenId == 5)
        {
            aKeyCode = 0;
            gameAction = FIRE;
        }

        try
        {
            // Once a network failure has been seen, every key press behaves like the right soft
            // key.
            networkError |= networkFailed;

            if(screenId != 16)
            {
                // Right soft key or network error: step back from the current screen.
                if(aKeyCode == -7 || aKeyCode == 7 || networkError)
                {
                    // Back from the main menu opens the exit prompt.
                    if(screenId == 5)
                    {
                        screenId = 19;
                    }
                    else
                    {
                        // Back during a live game: while still waiting for an opponent the search
                        // is abandoned and the online menu shown; otherwise the game pauses into
                        // menu 91 with its timer stopped, and lastScreen 91 lets it resume.
                        if(screenId == 11 && !gameEnded && !networkError)
                        {
                            System.out.println("In screenId == SCR_ID_GAME");
                            if(networkState == 1)
                            {
                                System.out.println("networkState == NETWORK_STATE_STARTING_GAME");
                                showOpponentInfo = false;
                                networkFailed = true;
                                screenId = 8;
                                initScreen();
                                repaint();
                                return;
                            }
                            System.out.println("else networkState == NETWORK_STATE_STARTING_GAME");
                            if(screenId != 14 && screenId != 15 && screenId != 16)
                            {
                                System.out.println("else networkState == NETWORK_STATE_STARTING_GAME dlgInfoText == null");
                                screenId = 91;
                                lastScreen = 91;
                                dialogText = null;
                                showInvalidMove = false;
                                gameTimer.cancel();
                                initScreen();
                                repaint();
                            }
                            return;
                        }

                        // Screens 103, 12, 19, 101 and 102 all return to the main menu through the
                        // else branch.
                        if(screenId != 103 && screenId != 12 && screenId != 19 && screenId != 101 && screenId != 102)
                        {
                            // The scrolling text returns to whichever menu opened it.
                            if(screenId == 10)
                            {
                                screenId = returnScreen;
                            }
                            else if(screenId != 6 && screenId != 8)
                            {
                                // Quit prompt goes back to the pause menu; on the exit screen back
                                // ends the MIDlet only when buyExit is set.
                                if(screenId == 9)
                                {
                                    lastScreen = 91;
                                    screenId = 91;
                                    setBottomBarMode(5);
                                }
                                else if(screenId == 18)
                                {
                                    if(buyExit)
                                    {
                                        ((MIDlet)midlet).notifyDestroyed();
                                    }
                                }
                                else
                                {
                                    // The pause menu ignores back; it is left through its resume
                                    // item.
                                    if(screenId == 91) return;

                                    // Leaving the score list returns to the online menu.
                                    if(screenId == 13)
                                    {
                                        screenId = 8;
                                    }
                                    else if(screenId == 17)
                                    {
                                        System.out.println("RSK: REMATCH");
                                        match = null;
                                        System.out.println("" + hostGame);
                                        // Declining a rematch drops the match and returns by mode:
                                        // against the computer to 6, a local two-player game to 5,
                                        // an online game to 8.
                                        screenId = vsComputer ? 6 : hostGame ? 5 : 8;
                                    }
                                }
                            }
                            else
                            {
                                screenId = 102;
                            }
                        }
                        else
                        {
                            screenId = 5;
                        }
                    }
                    // Builds whatever screen the branches above selected.
                    initScreen();
                }
                else if(aKeyCode == KEY_NUM0 && networkState == 2)
                {
                    showAliasForm(LocalizedStrings.get(38));
                }
                else if(screenId == 10)
                {
                    // Down stops at messageScrollMax + 2; for example a maximum of 20 lets the
                    // scroll run 0 to 22.
                    if(gameAction == DOWN)
                    {
                        if(messageScroll < messageScrollMax + 2) messageScroll++;
                    }
                    else if(gameAction == UP && messageScroll > 0)
                    {
                        messageScroll--;
                    }
                }
                else if(screenId == 103)
                {
                    // Scrolling here is limited to screens under 160 px tall; with the fixed 320
                    // px height the keys do not scroll.
                    if(screenHeight < 160)
                    {
                        if(gameAction == DOWN)
                        {
                            if(aliasScroll < aliasScrollMax + 2) aliasScroll++;
                        }
                        else if(gameAction == UP && aliasScroll > 0)
                        {
                            aliasScroll--;
                        }
                    }
                }
                else if(screenId == 17)
                {
                    // Accepting a rematch restarts the board in the same match; initScreen runs
                    // first so the timer and images are ready.
                    if(aKeyCode == -6 || aKeyCode == 6)
                    {
                        System.out.println("LSK: REMATCH");
                        screenId = 11;
                        initScreen();
                        match.reset();
                        repaint();
                    }
                }
                else if(screenId == 19)
                {
                    if(aKeyCode == -6 || aKeyCode == 6)
                    {
                        System.out.println("Trying to exit");
                        // Compared by reference, not by content; unless the message is that
                        // waiting text, the exit screen is shown.
                        if(dialogText != LocalizedStrings.get(24))
                        {
                            screenId = 18;
                            initScreen();
                        }
                    }
                }
                else if(screenId == 9)
                {
                    // Confirming a quit clears the falling-piece state and the match; lastScreen
                    // -1 makes the next game screen start fresh.
                    if(aKeyCode == -6 || aKeyCode == 6)
                    {
                        sound.stop();
                        dropRow = -1;
                        dropOffset = 0;
                        pieceDropped = false;
                        match = null;
                        screenId = vsComputer ? 6 : hostGame ? 5 : 8;
                        lastScreen = -1;
                        initScreen();
                    }
                }
                else if(screenId == 101)
                {
                    // openBuyUrl also ends the MIDlet after the platform request.
                    if(aKeyCode == -6 || aKeyCode == 6)
                    {
                        sound.stop();
                        openBuyUrl();
                        exitPending = false;
                    }
                }
                else if(screenId == 18)
                {
                    if(buyExit && (aKeyCode == -6 || aKeyCode == 6))
                    {
                        openBuyUrl();
                        exitPending = false;
                    }
                }
                else if(menu != null)
                {
                    dialogText = null;
                    if(aKeyCode == -6 || aKeyCode == 6 || gameAction == FIRE)
                    {
                        // -10 toggles the selected setting, FIRE opens it
                        if(screenId != 8 && (screenId == 12 || screenId == 6 && menu.mode == 2 || screenId == 91 && menu.mode == 1))
                            gameAction = -10;
                        else
                            gameAction = FIRE;
                    }
                    menu.handleKey(gameAction);
                }
                else if(screenId == 11)
                {
                    System.out.println(("" + match) == null);
                    // The game screen can be up before an online match exists.
                    if(match == null) return;

                    showInvalidMove = false;
                    dialogText = null;
                    System.out.println("dlgInfoText = null;");
                    showOpponentInfo = false;

                    // When it is not the local human's turn, the key only shows the waiting
                    // message.
                    if(match.getCurrentPlayer().type == Player.NETWORK || match.getCurrentPlayer().type == Player.COMPUTER)
                    {
                        dialogText = LocalizedStrings.get(24);
                        repaint();
                        return;
                    }

                    if(gameAction == FIRE)
                    {
                        // getRow gives the landing row of the column, negative when full; a full
                        // column only shows the invalid-move box, any other starts the drop
                        // animation and records the move.
                        dropRow = match.getRow(selectedColumn);
                        if(dropRow < 0)
                        {
                            showInvalidMove = true;
                        }
                        else
                        {
                            pieceDropped = true;
                            match.dropPiece(selectedColumn);
                        }
                    }
                    else if((gameAction == RIGHT || gameAction == LEFT) && !pieceDropped)
                    {
                        // Wraps at both ends: right from column 6 goes to 0 and left from 0 goes
                        // to 6.
                        selectedColumn += gameAction == RIGHT ? 1 : -1;
                        if(selectedColumn >= 7) selectedColumn = 0;
                        if(selectedColumn < 0) selectedColumn = 6;
                    }
                }
            }
        }
        catch(Exception e){}
        repaint();
    }

    /**
     * Runs when onTimerTick sees the falling piece reach its row. It checks for a win or draw
     * through tryMove, then, if play goes on, shows the waiting message when getLastPlayer is
     * network or computer and for a computer also calls startTurn.
     */
    public final void onDropFinished()
    {
        pieceDropped = false;
        // tryMove gets the column just played and the row getRow reports for it now.
        tryMove(selectedColumn, match.getRow(selectedColumn));

        Player player = match.getLastPlayer();

        if(!gameEnded)
        {
            dialogText = null;

            if(player.type == Player.NETWORK)
            {
                if(!gameEnded)
                    dialogText = LocalizedStrings.get(24);
            }
            else
            {
                if (! gameEnded &&
                        player.type == Player.COMPUTER)
                {
                    dialogText = LocalizedStrings.get(24);
                    player.startTurn();
                }
            }
        }
        else
        {
            if(player.type == Player.NETWORK)
            {
                if(!gameEnded)
                    dialogText = LocalizedStrings.get(24);
            }
        }
    }

    /**
     * Acts on a menu selection. The chosen label is compared with localized strings, so item order
     * does not matter. Action -10 toggles a setting in place and returns; FIRE navigates by
     * screen; any other action is ignored. Exceptions are swallowed.
     */
    public final void onMenuAction(Menu aMenu, int aAction)
    {
        try
        {
            // The item at the menu's current mode, and the label at that item's index, is what was
            // chosen.
            MenuItem item = aMenu.getItem(aMenu.mode);
            String cmd = item.getLabel(item.index);

            if (aAction != FIRE)
            {
                // -10 toggles the selected option in place
                if (aAction == -10)
                {
                    // On the solo menu strings 8, 9 and 10 set difficulty 0, 1 and 2.
                    switch (screenId)
                    {
                        case 6:
                        {
                            if (cmd.equals(LocalizedStrings.get(8)))
                            {
                                difficulty = 0;
                            }
                            else if (cmd.equals(LocalizedStrings.get(9)))
                            {
                                difficulty = 1;
                            }
                            else if (cmd.equals(LocalizedStrings.get(10)))
                            {
                                difficulty = 2;
                            }
                            break;
                        }
                        case 12:
                        case 91:
                        {
                            // String 14 turns sound off and string 15 on; turning it on plays
                            // sample 2 on the settings screen and 0 on the pause menu as a check.
                            if (cmd.equals(LocalizedStrings.get(14)))
                            {
                                soundEnabled = false;
                                sound.soundOn = false;
                                sound.stop();
                            }
                            else if (cmd.equals(LocalizedStrings.get(15)))
                            {
                                soundEnabled = true;
                                sound.soundOn = true;
                                if (screenId == 12) sound.play(2);
                                else sound.play(0);
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                return;
            }

            switch (screenId)
            {
                case 5:
                {
                    if (cmd.equals(LocalizedStrings.get(11)))
                    {
                        screenId = 102;
                    }
                    else if (cmd.equals(LocalizedStrings.get(3)))
                    {
                        screenId = 12;
                    }
                    else if (cmd.equals(LocalizedStrings.get(4)))
                    {
                        returnScreen = 5;
                        screenId = 10;
                    }
                    else if (cmd.equals(LocalizedStrings.get(53)))
                    {
                        screenId = 103;
                    }
                    else if (cmd.equals(LocalizedStrings.get(45)) || cmd.equals(buyLabel))
                    {
                        screenId = 101;
                    }
                    else if (cmd.equals(LocalizedStrings.get(5)))
                    {
                        screenId = 19;
                    }
                    // Runs even when no label matched, which rebuilds the current screen.
                    initScreen();
                    break;
                }
                case 6:
                {
                    // Human first. loading and serviceRepaints get the "Loading..." band painted
                    // before Match.create runs.
                    if (cmd.equals(LocalizedStrings.get(6)))
                    {
                        loading = true;
                        repaint();
                        serviceRepaints();
                        vsComputer = true;
                        match = Match.create(this,
                                LocalizedStrings.get(16),
                                Player.HUMAN, -1,
                                LocalizedStrings.get(17),
                                Player.COMPUTER, difficulty);
                        screenId = 11;
                        initScreen();
                    }
                    else if (cmd.equals(LocalizedStrings.get(7)))
                    {
                        // Computer first: after the game screen is set up the computer starts its
                        // turn. The waiting message is set after initScreen because that call
                        // clears most messages.
                        loading = true;
                        repaint();
                        serviceRepaints();
                        screenId = 11;
                        vsComputer = true;
                        match = Match.create(this,
                                LocalizedStrings.get(16),
                                Player.COMPUTER, difficulty,
                                LocalizedStrings.get(17),
                                Player.HUMAN, -1);
                        initScreen();
                        match.getCurrentPlayer().startTurn();
                        dialogText = LocalizedStrings.get(24);
                    }
                    break;
                }
                case 8:
                {
                    if (cmd.equals(LocalizedStrings.get(11)))
                    {
                        // Joining needs an alias that is not null and does not start with "empty"
                        // or "null"; otherwise string 32 asks for one. The waiting message is set
                        // after initScreen so it survives.
                        if (playerAlias != null && !playerAlias.startsWith("empty") && !playerAlias.startsWith("null"))
                        {
                            screenId = 11;
                            initScreen();

                            dialogText = LocalizedStrings.get(23);

                            networkState = 1;
                            midlet.send("join", null);
                            return;
                        }
                        dialogText = LocalizedStrings.get(32);
                        return;
                    }
                    else if (cmd.equals(LocalizedStrings.get(12)))
                    {
                        // String 18 is shown on return from the form; paint expands it with the
                        // new alias, or swaps it for 32 or 63 for the "empty" and "null" markers.
                        dialogText = LocalizedStrings.get(18);

                        System.out.println("Trying to setup dialog");

                        showAliasForm(LocalizedStrings.get(12));
                    }
                    else if (cmd.equals(LocalizedStrings.get(13)))
                    {
                        // State 3 makes run parse the next reply as a score list; string 22 shows
                        // until it arrives.
                        networkState = 3;
                        midlet.send("top", null);
                        screenId = 13;
                        initScreen();
                        dialogText = LocalizedStrings.get(22);
                    }
                    break;
                }
                case 91:
                {
                    // Resume: screenId 11 with lastScreen still 91 makes initScreen keep the match
                    // and only restart the timer; menu is cleared so key presses go to the board.
                    if (cmd.equals(LocalizedStrings.get(62)))
                    {
                        System.out.println("Here");
                        menu = null;
                        screenId = 11;
                        setBottomBarMode(33);
                    }
                    else if (cmd.equals(LocalizedStrings.get(4)))
                    {
                        // The scrolling text will return to the pause menu.
                        returnScreen = 91;
                        screenId = 10;
                    }
                    else if (cmd.equals(LocalizedStrings.get(55)))
                    {
                        screenId = 9;
                    }
                    initScreen();
                    break;
                }
                case 102:
                {
                    // Game menu: string 0 opens the solo menu, string 1 starts a two-human match
                    // on this device, string 2 opens the online menu.
                    if (cmd.equals(LocalizedStrings.get(0)))
                    {
                        screenId = 6;
                        vsComputer = true;
                        hostGame = true;
                    }
                    else if (cmd.equals(LocalizedStrings.get(1)))
                    {
                        vsComputer = false;
                        hostGame = true;
                        match = Match.create(this,
                                LocalizedStrings.get(16), Player.HUMAN, -1,
                                LocalizedStrings.get(17), Player.HUMAN, -1);
                        screenId = 11;
                    }
                    else if (cmd.equals(LocalizedStrings.get(2)))
                    {
                        vsComputer = false;
                        hostGame = false;
                        screenId = 8;
                    }
                    initScreen();
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Plays an opponent's move the same way a local FIRE does: sets the column, starts the drop
     * animation and records the move; onDropFinished follows when the piece lands. Errors, such as
     * no match, are ignored.
     */
    public final void applyRemoteMove(int aColumn)
    {
        try
        {
            dialogText = null;
            selectedColumn = aColumn;
            dropRow = match.getRow(selectedColumn);
            match.dropPiece(selectedColumn);
        }
        catch (Exception ex){}
    }

    /**
     * One animation tick. It ends the MIDlet when an exit is pending, polls the network while
     * searching or playing, advances the sprite frame and moves a falling piece down half a row
     * spacing per tick.
     */
    public final void onTimerTick()
    {
        if(exitPending)
        {
            // Execution continues after this call, so the rest of the tick still runs.
            midlet.notifyDestroyed();
        }

        if(networkState == 1 || networkState == 2) midlet.poll();

        animFrame++;
        if(animFrame >= animFrames)
        {
            animFrame = 0;
        }

        if (dropRow >= 0)
        {
            dropOffset += rowSpacing>>1;

            // Landing distance is (6 - dropRow) rows; with rowSpacing 30 and a 15 px step, row 0
            // needs 180 px or 12 ticks, row 5 only 30 px or 2 ticks.
            if (dropOffset >= (6 - dropRow) * rowSpacing)
            {
                dropRow = -1;
                dropOffset = 0;
                onDropFinished();
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Splits text at each newline, dropping the newlines. "a\nb\n" gives "a" and "b" with no empty
     * tail, "a\n\nb" keeps an empty middle line, null gives an empty vector, and a string whose
     * only first newline is at index 0 is kept whole because the test needs an index above 0.
     */
    private Vector splitLines(String aLine)
    {
        Vector result = new Vector();
        if (aLine != null)
        {
            if (aLine.indexOf("\n") > 0)
            {
                int p = 0;
                int n = 0;

                while ((n = aLine.indexOf("\n", p)+1) > 0)
                {
                    result.addElement(aLine.substring(p, n-1));
                    p = n;
                }
                if (p < aLine.length()) result.addElement(aLine.substring(p));
            }
            else result.addElement(aLine);
        }
        return result;
    }

    /**
     * Parses the latest reply. Each line sets networkError from its prefix, counts "started" lines
     * and is handled by networkState: 1 finds an opponent, 2 takes moves and chat, 3 reads the
     * score list and 4 appends the player's own score. A line that throws is skipped and the next
     * is tried.
     */
    public final void run()
    {
        if(incomingData == null) return;

        Vector lines = null;

        // Score replies are handled as one block because their own parser treats newlines as field
        // separators.
        if(networkState != 3 && networkState != 4)
        {
            lines = splitLines(incomingData);
        }
        else
        {
            lines = new Vector();
            lines.addElement(incomingData);
        }

        Enumeration strings = lines.elements();

        while(strings.hasMoreElements())
        {
            String str = (String)strings.nextElement();

            try
            {
                // Any of these prefixes marks the line as an error for this line only.
                networkError = str.startsWith("Document not found")||str.startsWith("timeout")||str.startsWith("out:")||str.startsWith("err");

                if(str.endsWith("started")) startedCount++;

                switch(networkState)
                {
                    case 1:				// looking for opponent
                    {
                        if(networkError)
                        {
                            dialogText = LocalizedStrings.get(33);

                            showOpponentInfo = false;

                            networkFailed = true;
                            screenId = 8;
                            initScreen();

                            repaint();
                        }
                        else
                        {
                            if(str.startsWith("OK:"))
                            {
                                // The server may confirm the alias, which replaces the local one.
                                playerAlias = str.substring(3);
                            }
                            else if(str.startsWith("in:"))                     // inviting (so we wait for their start)
                            {
                                opponentIsFirst = true;
                                opponentName = str.substring(3);
                            }
                            else if(str.startsWith("pls:"))
                            {
                                // Expects the opponent's name between "pls:" and the first comma;
                                // a line without a comma is ignored.
                                int p = str.indexOf(',');

                                if(p > 0)
                                {
                                    opponentIsFirst = false;
                                    opponentName = str.substring(4, p);
                                }
                            }
                            else if(str.endsWith("started"))
                            {
                                // Both sides must report started; an existing match is kept,
                                // otherwise one is built with the human first when opponentIsFirst
                                // is true.
                                if(startedCount >= 2)
                                {
                                    startedCount = 0;

                                    if (match == null)
                                    {
                                        if(opponentIsFirst)
                                        {
                                            match = Match.create(this,
                                                    playerAlias, Player.HUMAN, -1,
                                                    opponentName, Player.NETWORK, -1);
                                        }
                                        else
                                        {
                                            match = Match.create(this,
                                                    opponentName, Player.NETWORK, -1,
                                                    playerAlias, Player.HUMAN, -1);
                                        }
                                    }

                                    networkState = 2;
                                    dialogText = null;
                                    showOpponentInfo = true;
                                }
                            }
                        }

                        break;
                    }

                    case 2:					// playing
                    {
                        if(networkError)
                        {
                            dialogText = LocalizedStrings.get(34);

                            showOpponentInfo = false;

                            networkFailed = true;
                            screenId = 8;
                            initScreen();

                            repaint();
                        }
                        else if(str.startsWith("mov"))
                        {
                            showOpponentInfo = false;
                            dialogText = null;

                            // Format is prefix, alias and column joined by colons; "mov:bob:4"
                            // gives alias "bob" and column 4. Aliases are compared ignoring case
                            // so the echo of the local move is skipped.
                            int start = str.indexOf(":");
                            int end = str.lastIndexOf(':');
                            String alias = str.substring(start+1, end);

                            // our own moves are echoed back and ignored
                            if(!alias.toLowerCase().equals(playerAlias.toLowerCase()))
                            {
                                selectedColumn = Integer.parseInt(str.substring(end+1));
                                applyRemoteMove(selectedColumn);
                            }
                        }
                        else if(str.startsWith("msg"))
                        {
                            showOpponentInfo = false;
                            dialogText = null;

                            int start = str.indexOf(":");
                            int end = str.lastIndexOf(':');
                            String alias = str.substring(start+1, end);

                            if(!alias.toLowerCase().equals(playerAlias.toLowerCase()))
                            {
                                // The alert hides the canvas, and ignoreHide stops that hideNotify
                                // from pausing the game; the alert returns to this canvas after
                                // 2.5 s.
                                ignoreHide = true;
                                Alert alert = new Alert(null, str.substring(end+1), null, AlertType.INFO);
                                alert.setTimeout(2500);
                                Display.getDisplay(midlet).setCurrent(alert,this);
                                ignoreHide = true;
                            }
                        }
                        break;
                    }
                    case 3:				// getting highscores
                    {
                        if(networkError)
                        {
                            dialogText = LocalizedStrings.get(37);

                            screenId = 8;
                            initScreen();

                            repaint();
                        }
                        else
                        {
                            // Fields are split at ';' or newline and trimmed. Each pair fills
                            // index 1 first, read later as the score, then index 0, read as the
                            // name: "120;bob;95;ann;" gives ("bob", "120") and ("ann", "95"). At
                            // most ten pairs are read, and text after the last separator is not
                            // read because the loop stops before the end.
                            tempHighScores = null;

                            String[][] tempHS = new String[10][2];

                            int aliasFound = 0;
                            int arrpos = 0;
                            int valNumber = 1;
                            int strStartIndex = 0;
                            int i = 0;

                            // entries are "name;score;" pairs, stored score first
                            for (; i < str.length() && arrpos < 10; i++)
                            {
                                if (i == str.length() ||
                                    str.charAt(i) == ';' ||
                                    str.charAt(i) == '\n')
                                {
                                    String data =
                                        str.substring(strStartIndex, i).trim();

                                    tempHS[arrpos][valNumber--] = data;

                                    // aliasFound becomes 1 once any field equals the player's
                                    // alias and then stays 1.
                                    aliasFound = aliasFound == 0 && (playerAlias == null || !playerAlias.equals(data)) ? 0 : 1;
                                    System.out.println("str='"+data+"' alias='"+playerAlias+"'");

                                    if (valNumber < 0)
                                    {
                                        arrpos++;
                                        valNumber = 1;
                                    }

                                    strStartIndex = i + 1;
                                }
                            }
                            // fewer than ten entries: keep those read
                            String[][] readHS = new String[arrpos][2];
                            System.arraycopy(tempHS, 0, readHS, 0, arrpos);
                            tempHS = readHS;
                            // When the player is not in the list, the list is held, state 4 is set
                            // and the player's own score is requested.
                            if(aliasFound == 0 && playerAlias != null)
                            {
                                // our alias is not in the list, so wait for our own score
                                tempHighScores = tempHS;
                                networkState = 4;
                                midlet.send("score", null);
                            }
                            else
                            {
                                highScoreNames = new String[tempHS.length];
                                highScoreValues = new int[tempHS.length];
                                for (i = 0; i < tempHS.length; i++)
                                {
                                    highScoreNames[i] = tempHS[i][0];
                                    // A score that is not a number throws here and the catch skips
                                    // the rest of this line.
                                    highScoreValues[i] = Integer.parseInt(tempHS[i][1]);
                                }

                                dialogText = null;
                            }
                        }
                        break;
                    }

                    // The whole reply is the player's score; it is added as one more row after the
                    // held list and the held list is dropped.
                    case 4:				// own score appended after the list
                    {
                        int i = 0;

                        String[][] tempHS2 = new String[tempHighScores.length + 1][2];

                        if(playerAlias!=null)
                        {
                            for (i = 0; i < tempHighScores.length; i++)
                            {
                                tempHS2[i][0] = tempHighScores[i][0];
                                tempHS2[i][1] = tempHighScores[i][1];
                            }
                            tempHS2[tempHighScores.length][0] = playerAlias;
                            tempHS2[tempHighScores.length][1] = str;
                        }
                        highScoreNames = new String[tempHS2.length];
                        highScoreValues = new int[tempHS2.length];
                        for (i = 0; i < tempHS2.length; i++)
                        {
                            highScoreNames[i] = tempHS2[i][0];
                            highScoreValues[i] = Integer.parseInt(tempHS2[i][1]);
                        }

                        tempHighScores = null;

                        dialogText = null;

                        break;
                    }

                    case 5:
                    {
                        if(networkError)
                        {
                            dialogText = LocalizedStrings.get(37);

                            screenId = 8;
                            initScreen();

                            repaint();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
            catch(Exception e){}
        }

        // Only the game and score screens depend on network data, so only they are redrawn.
        if(screenId == 11 || screenId == 13) repaint();
    }

    /**
     * Lays five token images side by side from x = -10, each advancing x by its own width,
     * alternately below the logo and just above the bar. alternateRow is reset first so the
     * pattern is the same every frame; i modulo the array length reuses images if fewer than five
     * exist.
     */
    public final void drawTokenRow(Graphics aG)
    {
        int ofs = -10;

        alternateRow = false;

        for (int i = 0; i < 5; i++)
        {
            if(alternateRow)
            {
                aG.drawImage(tokenImages[i % (tokenImages.length)], ofs, logoHeight - 10, Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                // Bottom-anchored at screenHeight - barHeight - 2, so with a 20 px bar the tokens
                // rest on y = 298.
                aG.drawImage(tokenImages[i % (tokenImages.length)], ofs, -10 + (screenHeight - barHeight + 8), Graphics.BOTTOM|Graphics.LEFT);
            }

            alternateRow = !alternateRow;

            ofs += tokenImages[i % (tokenImages.length)].getWidth();
        }
    }

    /**
     * Draws the current screen. The game screen draws the board; screens 14-17 are drawn by
     * drawTransitionScreen and return early, skipping overlays and the bar; other screens draw
     * their own content, and timed ones advance screenId inside paint. Overlays, the status bar
     * and scroll hints follow, and drawing exceptions are swallowed so the bar is still drawn.
     */
    public final void paint(Graphics g)
    {
        try
        {
            if(screenId == 11) drawBoard(g);
            else
            {
                if(screenId >= 14 && screenId <= 17)
                {
                    drawTransitionScreen(g);
                    return;
                }

                if(screenId == 9)
                {
                    if(!connectTheme) g.setColor(154, 189, 51);
                    else g.setColor(0x4362D6);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The quit question appears unless the opponent panel is up.
                    if(!showOpponentInfo) drawPanel(LocalizedStrings.get(25), 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight-6, dialogBottom - 8, smallFont.getLineHeight()+5, g);
                }
                else if(screenId == 101)
                {
                    if(!connectTheme) g.setColor(154, 189, 51);
                    else g.setColor(0x4362D6);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // Two panels sit just above and just below the screen middle.
                    drawPanel(LocalizedStrings.get(43), 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight-smallFont.getLineHeight()/2-1, dialogBottom - 8, smallFont.getLineHeight()+5, g);
                    drawPanel(LocalizedStrings.get(44), 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight+smallFont.getLineHeight()/2+1, dialogBottom - 8, smallFont.getLineHeight()+5, g);
                }
                else if(screenId == 19)
                {
                    if(!connectTheme) g.setColor(154, 189, 51);
                    else g.setColor(0x4362D6);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawPanel(LocalizedStrings.get(56), 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight-6, dialogBottom - 8, smallFont.getLineHeight()+5, g);
                }
                else if(screenId == 18)
                {
                    g.setColor(0xffffff);

                    g.fillRect(0, 0, screenWidth, screenHeight);

                    g.drawImage(logoImage, halfWidth, (halfHeight-10), Graphics.HCENTER|Graphics.VCENTER);

                    g.setClip(0, 0, screenWidth, screenHeight);

                    smallFont.drawWrapped(g, LocalizedStrings.get(59), screenWidth>>1, 2, screenWidth, Graphics.HCENTER|Graphics.TOP);

                    smallFont.drawWrapped(g, LocalizedStrings.get(60), screenWidth>>1, screenHeight-barHeight+2, screenWidth, Graphics.HCENTER|Graphics.BOTTOM);

                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                else if(screenId == 13)
                {
                    if(!connectTheme) g.setColor(154, 189, 51);
                    else g.setColor(0x4362D6);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    drawTokenRow(g);

                    g.drawImage(logoImage, halfWidth, topMargin, Graphics.HCENTER|Graphics.TOP);

                    int top;
                    // Text starts below the logo and title, with 10 extra pixels for languages
                    // other than English.
                    if(screenHeight > 130)
                    {
                        if(!languageCode.startsWith("en"))
                        {
                            titleFont.draw(g, titleText, halfWidth, logoHeight + 10, Graphics.HCENTER|Graphics.TOP);
                            top = logoHeight + 12 + titleFont.getLineHeight();
                        }
                        else
                        {
                            titleFont.draw(g, titleText, halfWidth, logoHeight, Graphics.HCENTER|Graphics.TOP);
                            top = logoHeight + 2 + titleFont.getLineHeight();
                        }
                    }
                    else
                    {
                        top = logoHeight + 2;
                    }

                    if(highScoreNames != null && highScoreNames.length > 0 && !highScoreNames[0].startsWith("null"))
                    {
                        System.out.println("drawing highscores");
                        // Rows are one line plus 1 px apart, and no more than visibleRows are
                        // drawn.
                        for (int i = 0; i < highScoreNames.length && i < visibleRows; i++)
                        {
                            smallFont.draw(g,
                                    "" + (i+1) + ". " + highScoreNames[i],
                                    4, top + i * (smallFont.getLineHeight()+1), Graphics.TOP|Graphics.LEFT);
                            smallFont.draw(g,
                                    "" + highScoreValues[i],
                                    screenWidth - 4, top + i * (smallFont.getLineHeight()+1), Graphics.TOP|Graphics.RIGHT);
                        }
                    }
                    else if(highScoreNames != null)
                    {
                        // The message shows while highScoreNames is set to null below.
                        dialogText = LocalizedStrings.get(37);
                        // shown once: the first key clears it
                        highScoreNames = null;
                    }
                }
                else if(screenId > 4 && screenId != 13)          // overlaying a menu, instructions etc
                {
                    drawScreenOverlay(g);
                }
                else if(screenId == 0)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, halfWidth, halfHeight, Graphics.HCENTER|Graphics.VCENTER);

                    // loading progress bar, one init step per frame
                    g.setColor(0x00AA00);
                    // The bar grows with each step: 240 / 21 = 11 px per step in integer maths, so
                    // step 21 fills 231 px.
                    g.fillRect(0, screenHeight - 2, screenWidth / splashMax * splashStep, 2);
                    // Loading runs at the paint rate: each paint does one step and moves to the
                    // next.
                    initStep(splashStep);
                    splashStep++;
                    if(splashStep > splashMax)
                    {
                        // With connectTheme false, loading goes straight to the title screen 4,
                        // skipping screens 1-3.
                        if(!connectTheme) screenId = 4;
                        else screenId = 1;
                        initScreen();
                        return;
                    }
                }
                else if(screenId == 1)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, halfWidth, halfHeight, Graphics.HCENTER|Graphics.VCENTER);
                    // The post-increment test moves on during the sixth paint, once stateFrame had
                    // reached 5.
                    if(stateFrame++ > 4)
                    {
                        screenId = 2;
                        initScreen();
                        return;
                    }
                }
                else if(screenId == 2)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    smallFont.drawWrapped(g, LocalizedStrings.get(41), screenWidth>>1, screenHeight>>1, screenWidth - 18, Graphics.HCENTER|Graphics.VCENTER);
                    if(stateFrame++ > 4)
                    {
                        screenId = 3;
                        initScreen();
                        return;
                    }
                }
                else if(screenId == 3)
                {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, halfWidth, halfHeight, Graphics.HCENTER|Graphics.VCENTER);
                    if(stateFrame++ > 4)
                    {
                        screenId = 4;
                        initScreen();
                        return;
                    }
                }
                else if(screenId == 4)
                {
                    if(!connectTheme) g.setColor(154, 189, 51);
                    else g.setColor(0x4362D6);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    drawTokenRow(g);

                    if(shapeImage != null && screenHeight > 130)
                    {
                        g.drawImage(shapeImage, halfWidth, screenHeight - topMargin, Graphics.BOTTOM|Graphics.HCENTER);
                    }

                    g.drawImage(logoImage, halfWidth, topMargin, Graphics.HCENTER|Graphics.TOP);
                    if(stateFrame++ > 4)
                    {
                        // The title screen passes to the main menu after six paints; repaint makes
                        // the menu appear without waiting.
                        screenId = 5;
                        initScreen();
                        repaint();
                        return;
                    }
                }
            }

            // Drawn after the screen content so panels sit on top; the opponent panel takes
            // priority over a message.
            if(showOpponentInfo)
            {
                drawPanel(LocalizedStrings.get(21)+ " " +opponentName, 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight-15, dialogBottom - 8, smallFont.getLineHeight()+5, g);
                if(opponentIsFirst)
                    drawPanel(LocalizedStrings.get(19), 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight+10, dialogBottom - 8, smallFont.getLineHeight()+5, g);
                else drawPanel(LocalizedStrings.get(20), 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight+10, dialogBottom - 8, smallFont.getLineHeight()+5, g);
            }
            else if(dialogText != null)
            {
                if(dialogText.equals(LocalizedStrings.get(18)))
                {
                    // Expands string 18 with the alias just entered; the "empty" and "null"
                    // markers give the missing-name messages instead.
                    if(playerAlias.startsWith("empty"))
                        dialogText = LocalizedStrings.get(32);
                    else if(playerAlias.startsWith("null"))
                        dialogText = LocalizedStrings.get(63);
                    else
                        dialogText = dialogText + " " + playerAlias;
                }

                // A single centred panel 232 px wide and one small line plus 5 px tall.
                drawPanel(dialogText, 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight, dialogBottom - 8, smallFont.getLineHeight()+5, g);
            }
        }
        catch(Exception e){}

        drawStatusBar(g);

        g.setClip(0, 0, screenWidth, screenHeight);

        // The hint box appears only if the text is longer than the screen. At the top it offers
        // down only, at the end up only, otherwise both; Spanish uses arrow characters.
        if(screenId == 10 && messageScrollMax > visibleRows - 4)
        {
            g.setColor(0x9ABD33);
            g.fillRect((screenWidth >> 1) -
                    (selectorWidth >> 1),
                    screenHeight - barHeight,
                    selectorWidth, barHeight);

            if(messageScroll == 0)
            {
                if(languageCode.startsWith("es"))
                    smallFont.draw(g, "v", screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
                else smallFont.draw(g, LocalizedStrings.get(39), screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
            }
            else if(messageScroll == messageScrollMax + 2)
            {
                if(languageCode.startsWith("es"))
                    smallFont.draw(g, "^", screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
                else smallFont.draw(g, LocalizedStrings.get(40), screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
            }
            else
            {
                if(languageCode.startsWith("es"))
                    smallFont.draw(g, "v/^", screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
                else smallFont.draw(g, LocalizedStrings.get(39)+ "/" + LocalizedStrings.get(40), screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
            }
        }

        // The same hint for screen 103, which scrolls only on screens under 160 px tall.
        if(screenId == 103 && screenHeight < 160)
        {
            g.setColor(0x9ABD33);
            g.fillRect((screenWidth >> 1) -
                    (selectorWidth >> 1),
                    screenHeight - barHeight,
                    selectorWidth, barHeight);

            if(aliasScroll == 0)
            {
                if(languageCode.startsWith("es"))
                    smallFont.draw(g, "v", screenWidth >> 1, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
                else
                    smallFont.draw(g, LocalizedStrings.get(39), screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
            }
            else if(aliasScroll == aliasScrollMax + 2)
            {
                if(languageCode.startsWith("es"))
                    smallFont.draw(g, "^", screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
                else smallFont.draw(g, LocalizedStrings.get(40), screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
            }
            else
            {
                if(languageCode.startsWith("es"))
                    smallFont.draw(g, "v/^", screenWidth >> 1, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
                else smallFont.draw(g, LocalizedStrings.get(39)+ "/" + LocalizedStrings.get(40), screenWidth>>1, screenHeight-1, Graphics.HCENTER|Graphics.BOTTOM);
            }
        }
    }

    /**
     * Draws menu-style screens: background, token row (not on the text screens), logo and title.
     * Screens 10 and 103 then draw their scrolled text in a band and return; other screens draw
     * the menu and, when needed, the loading band.
     */
    private void drawScreenOverlay(Graphics g)
    {
        if(!connectTheme) g.setColor(154, 189, 51);
        else g.setColor(0x4362D6);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if(screenId != 10 && screenId != 103)
            drawTokenRow(g);

        g.drawImage(logoImage, halfWidth, topMargin, Graphics.TOP|Graphics.HCENTER);
        if(screenHeight > 130)
        {
            if(!languageCode.startsWith("en"))
            {
                titleFont.draw(g, titleText, halfWidth, logoHeight + 10, Graphics.HCENTER|Graphics.TOP);
            }
            else
            {
                titleFont.draw(g, titleText, halfWidth, logoHeight, Graphics.HCENTER|Graphics.TOP);
            }
        }

        if(screenId == 10)
        {
            int lh = 0;

            if(titleText.length()>1) lh = titleFont.getLineHeight();

            // Scroll in lines becomes a pixel offset; for example 3 lines of 14 px shift the text
            // up 42 px.
            final int scrollOffset = messageScroll * smallFont.getLineHeight();

            // Example: English with logoHeight 60 and no title gives a text top of 62.
            final int textTop = screenHeight>130&&!languageCode.startsWith("en")?(logoHeight+lh+12):(logoHeight+lh+2);

            // Example for the 320 px screen: -3 + 320 - 62 - 20 - 2 = 233 px of text height.
            final int textHeight = screenHeight <= 160?(1+screenHeight-textTop-barHeight-2):(-3+screenHeight-textTop-barHeight-2);

            g.setColor(0x9ABD33);

            g.fillRect(0, textTop-1, screenWidth, textHeight+2);

            // Draws the wrapped text into the band, shifted up by the scroll offset and limited to
            // textHeight.
            smallFont.drawWrapped(g, LocalizedStrings.get(42)+ messageText, 2, textTop, screenWidth, textHeight, scrollOffset, Graphics.TOP|Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }

        if(screenId == 103)
        {
            int lh = 0;

            if(titleText.length()>1) lh = titleFont.getLineHeight();

            final int scrollOffset = aliasScroll * smallFont.getLineHeight();

            final int textTop = screenHeight>130&&!languageCode.startsWith("en")?(logoHeight+lh+12):(logoHeight+lh+2);

            final int textHeight = screenHeight <= 160?(1+screenHeight-textTop-barHeight-2):(-3+screenHeight-textTop-barHeight-2);

            g.setColor(0x9ABD33);

            g.fillRect(0, textTop-1, screenWidth, textHeight+2);

            smallFont.drawWrapped(g, appName+LocalizedStrings.get(54)+LocalizedStrings.get(58)+" "+appVersion, 2, textTop, screenWidth-4, textHeight, scrollOffset, Graphics.TOP|Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }

        if(menu != null)
        {
            // Small position nudges for certain languages and widths; with "en-GB" at width 240
            // the middle branch draws at menuX, menuY.
            if(languageCode.startsWith("es") && screenHeight > 100 && screenHeight < 120)
            {
                menu.draw(menuX, menuY-2, g, 20);
            }
            else if(!languageCode.startsWith("fr") && !languageCode.startsWith("de") || screenWidth <= 100 || screenWidth > 120)
            {
                menu.draw(menuX, menuY, g, 20);
            }
            else
            {
                menu.draw(menuX-8, menuY, g, 20);
            }
        }

        // The band shows only for a language code starting with "us".
        if(languageCode.startsWith("us") && loading)
        {
            g.setColor(0x6584F8);
            g.fillRect(0, (screenHeight>>1)-2, screenWidth, mediumFont.getLineHeight()+4);
            mediumFont.draw(g,
                            "Loading...",
                            screenWidth>>1, screenHeight>>1,
                            Graphics.HCENTER|Graphics.TOP);
        }
    }

    /**
     * Draws the game screen: background, the board centred and bottom-aligned above the bar, each
     * player's pieces, a falling or hovering piece, turn indicators, the invalid-move box and on
     * screen 15 the explosions. Theme decides whether the board is drawn under or over the pieces.
     */
    private void drawBoard(Graphics aG)
    {
        aG.setClip(0, 0, screenWidth, screenHeight);

        // Centres the board: a 200 px image on the 240 px screen starts at x 20.
        int boardLeft = (screenWidth-boardImage.getWidth())/2;
        int boardTop = 0;
        // Short screens drop the bar gap and keep only 1 px at the bottom.
        if(screenHeight < 120)
            boardTop = screenHeight-boardImage.getHeight()-1;
        else boardTop = screenHeight-boardImage.getHeight()-barHeight;

        if(backgroundImage != null)
            aG.drawImage(backgroundImage, halfWidth, 0, Graphics.TOP|Graphics.HCENTER);

        // Without a match only the background is drawn.
        if(match == null)
        {
            System.out.println("In");
            return;
        }

        Player player = match.getCurrentPlayer();
        Player opponent = match.getOpponent(player.id);

        if(!connectTheme) aG.drawImage(boardImage, boardLeft, boardTop, 20);

        // Draw a grid of 7 columns and 6 rows

        Image image = null;

        for(int i=0; i<7; i++)
        {
            for (int j=0; j<6; j++)
            {
                image = null;

                // A cell equal to neither id stays empty.
                if (match.board[i][j] == player.id)
                {
                    image = player.pieceImage;
                }
                else if (match.board[i][j] == opponent.id)
                {
                    image = opponent.pieceImage;
                }

                if (image != null)
                {
                    // Cell (i, j) sits at boardX + i * columnSpacing and boardY + (6 - j) *
                    // rowSpacing, so j 0 is the lowest row; each width band adds a small vertical
                    // nudge.
                    if(screenWidth < 100)
                        aG.drawImage(image, boardLeft+boardX + (i * columnSpacing), -1+boardTop +boardY + ((6-j) * rowSpacing), 20);
                    else if(screenWidth < 221)
                        aG.drawImage(image, boardLeft+boardX + (i * columnSpacing), -2+boardTop +boardY + ((6-j) * rowSpacing), 20);
                    else if(screenWidth < 321)
                        aG.drawImage(image, boardLeft+boardX + (i * columnSpacing), boardTop +boardY + ((6-j) * rowSpacing), 20);
                    else
                        aG.drawImage(image, boardLeft+boardX + (i * columnSpacing), -4+boardTop +boardY + ((6-j) * rowSpacing), 20);
                }
            }
        }

        // The falling, hovering and corner pieces all use the image of the player getCurrentPlayer
        // reports.
        image = player.pieceImage;

        // Draw a current drop piece, if one exists
        if (dropRow >= 0)
        {
            // Drawn before the board in this theme branch order so that, with connectTheme true,
            // the board covers it.
            aG.drawImage(image,
                    boardLeft+ boardX + (selectedColumn * columnSpacing),
                    boardTop+ boardY + dropOffset, 20);
        }

        if(connectTheme) aG.drawImage(boardImage, boardLeft, boardTop, 20);
        if(showInvalidMove)
        {
            aG.setColor(0x4252B5);
            // The box is centred and 10 px wider and 4 px taller than the measured message.
            aG.fillRect((screenWidth>>1) - ((dialogTextWidth+10)>>1), (screenHeight>>1) - ((dialogTextHeight+4)>>1), dialogTextWidth+10, dialogTextHeight+4);
            if("en-GB".startsWith("de"))
                smallFont.draw(aG,
                        LocalizedStrings.get(46),
                        screenWidth>>1,
                        screenHeight>>1,
                        Graphics.HCENTER|Graphics.VCENTER);
            else
                mediumFont.draw(aG,
                        LocalizedStrings.get(46),
                        screenWidth>>1,
                        screenHeight>>1,
                        Graphics.HCENTER|Graphics.VCENTER);
        }

        if(screenHeight > 140)
        {
            aG.drawImage(image, 1, 1, Graphics.TOP|Graphics.LEFT);
            aG.drawImage(image, screenWidth-1, 1, Graphics.TOP|Graphics.RIGHT);
            // Player 1's turn text uses the large font, the other player's the medium font.
            if(player.id == 1)
                largeFont.draw(aG, LocalizedStrings.get(47), screenWidth>>1, 4, Graphics.HCENTER|Graphics.TOP);
            else mediumFont.draw(aG, LocalizedStrings.get(48), screenWidth>>1, 4, Graphics.HCENTER|Graphics.TOP);
        }

        // animated piece above the selected column
        if(dropRow == -1)
        {
            // Centres the sprite frame over the column by subtracting half of (pieceWidth -
            // pieceMarginX); the frame sits just above the board.
            int xx = boardLeft+boardX + (selectedColumn * columnSpacing)-((pieceWidth-pieceMarginX)>>1);
            int yy = screenWidth < 110?boardTop-pieceHeight-1:boardTop-pieceHeight - 2;
            aG.setClip(xx, yy, pieceWidth, pieceHeight);
            // The strip holds frames side by side; shifting it left by animFrame * pieceWidth
            // inside a one-frame clip shows just that frame.
            aG.drawImage(player.dropImage, xx-animFrame*pieceWidth, yy, 20);
        }

        if(gameEnded && screenId == 15)
        {
            for(int i=0; i<4; i++)
            {
                // The four winning cells come from the match, positioned like the pieces but with
                // the explosion offsets.
                int xx = boardLeft+explosionOffsetX + (match.winCols[i] * columnSpacing);
                int yy = boardTop+explosionOffsetY + ((6-match.winRows[i]) * rowSpacing);
                aG.setClip(xx,
                    yy,
                    explosionWidth, explosionHeight);
                aG.drawImage(explosionImage, xx-explosionFrame*explosionWidth, yy, 20);
            }
            if(explosionFrame++ >= 10) explosionFrame = 0;
        }

        aG.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the end-of-game sequence: screen 14 shows the four animation over the board for six
     * paints, 15 the explosions for eleven, 16 the result for twelve before returning to a menu,
     * and 17 a static rematch prompt. Exceptions end the paint quietly.
     */
    private void drawTransitionScreen(Graphics g)
    {
        try
        {
            switch(screenId)
            {
                case 14:
                {
                    drawBoard(g);
                    int w;
                    // Narrow screens use the whole image as one frame; wider ones cut it into five
                    // frames.
                    if(screenWidth < 176) w = fourImage.getWidth();
                    else  w = fourImage.getWidth()/5;
                    int fourX = (screenWidth - w) / 2;
                    int fourY = (screenHeight - fourImage.getHeight()) / 2;
                    g.setClip(fourX, fourY,
                        w, fourImage.getHeight());
                    g.drawImage(fourImage,
                        fourX - (fourFrame*w), fourY, 20);

                    // Wide screens step the frame up to 4 and hold it there.
                    if(screenWidth >= 176 && fourFrame++ >= 4) fourFrame = 4;

                    if(stateFrame++ >= 5)
                    {
                        screenId = 15;

                        initScreen();
                    }
                    break;
                }

                case 15:
                {
                    drawBoard(g);
                    if(stateFrame++ >= 10)
                    {
                        screenId = 16;

                        initScreen();
                    }
                    break;
                }
                case 16:
                {
                    if(!connectTheme) g.setColor(154, 189, 51);
                    else g.setColor(0x4362D6);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    if(backgroundImage != null)
                    {
                        g.drawImage(backgroundImage, halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
                    }

                    if(gameOverText != null)
                    {
                        g.setClip(0, 0, screenWidth, screenHeight);

                        if(bigPieceImage != null)
                        {
                            // Narrow screens put the big piece at the bottom, others centre it.
                            if(screenWidth < 110)
                                g.drawImage(bigPieceImage, screenWidth>>1, screenHeight-2, Graphics.BOTTOM | Graphics.HCENTER);
                            else
                                g.drawImage(bigPieceImage, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        if(winner != null)
                        {
                            // A player-1 win uses the large font, any other result the medium
                            // font.
                            if(winner.id == 1)
                                largeFont.draw(g, gameOverText, screenWidth>>1, screenHeight>>2, Graphics.HCENTER | Graphics.BOTTOM);
                            else mediumFont.draw(g, gameOverText, screenWidth>>1, screenHeight>>2, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        else mediumFont.draw(g, gameOverText, screenWidth>>1, screenHeight>>2, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    if(stateFrame++ > 10)
                    {
                        // After a computer game the solo menu returns, otherwise the game menu.
                        if(vsComputer)
                            screenId = 6;
                        else screenId = 102;
                        initScreen();
                        System.out.println("SCR_ID_GAME_OVER_3 new Timer().schedule(new GameTask(this), 2000)");
                        repaint();
                    }

                    break;
                }

                case 17:
                {
                    if(!connectTheme) g.setColor(154, 189, 51);
                    else g.setColor(0x4362D6);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    g.drawImage(logoImage, halfWidth, topMargin, Graphics.TOP|Graphics.HCENTER);

                    // Left label 30 accepts the rematch and right label 31 declines it, matching
                    // keyPressed for screen 17.
                    drawPanel(LocalizedStrings.get(27), 0xEFEFEF, labelFont, null, 0x9ABD33, 4, halfHeight-6, dialogBottom-8, smallFont.getLineHeight()+5, g);

                    smallFont.draw(g, LocalizedStrings.get(30), 2, screenHeight-1, Graphics.BOTTOM|Graphics.LEFT);
                    smallFont.draw(g, LocalizedStrings.get(31), screenWidth-2, screenHeight-1, Graphics.BOTTOM|Graphics.RIGHT);
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
        catch(Exception e){  return;}
    }

    /**
     * Checks the landed piece. A non-negative findWin result marks a win: the match is told about
     * it, the current player becomes winner and the four animation starts. Otherwise a full board
     * ends the game as a draw on the result screen. A finished game then plays sound 3 for a draw,
     * 4 for a human win and 1 for any other winner.
     */
    public final void tryMove(int aColumn, int aRow)
    {
        int row = match.findWin(aColumn, aRow);
        if (row >= 0)
        {
            match.place(aColumn, aRow, row);

            gameEnded = true;

            winner = match.getCurrentPlayer();
            screenId = 14;
        }
        else
        {
            gameEnded = false;

            // The assignment inside the test stores isGameOver in gameEnded.
            if((gameEnded = match.isGameOver()))
            {
                screenId = 16;
            }
        }

        if(gameEnded)
        {
            initScreen();
        }
        if(gameEnded)
        {
            initScreen();
            // Current sound stops before the result sound plays.
            sound.stop();
            if(winner == null)
            {
                sound.play(3);
            }
            else if(winner.type == Player.HUMAN)
            {
                sound.play(4);
            }
            else
            {
                sound.play(1);
            }
        }
    }

    /**
     * Prepares the screen already in screenId. Except for pause menu 91, it first resets shared
     * state and drops images the new screen does not keep, then runs the screen's own setup, then
     * lays out the menu. Callers must set screenId before calling. Exceptions are swallowed.
     */
    private final void initScreen()
    {
        try
        {
            if(screenId != 91)
            {
                System.out.println("Doing the reset at start of initScreen");
                // Timed screens count their paints from zero again.
                stateFrame = 0;

                // network error messages survive the screen change
                if (dialogText != null
                        && !dialogText.startsWith(LocalizedStrings.get(34))
                        && !dialogText.startsWith(LocalizedStrings.get(33))
                        && !dialogText.startsWith(LocalizedStrings.get(37))
                        && !dialogText.startsWith(LocalizedStrings.get(63)))
                    dialogText = null;

                // The opponent panel never survives a screen change.
                showOpponentInfo = false;

                titleText = "";

                fourImage = null;

                explosionImage = null;

                bigPieceImage = null;

                // The logo is kept only for the title and rematch screens; others set their own.
                if (screenId != 4
                        &&
                        screenId != 17)
                    logoImage = null;

                // Game-related screens keep the board images so pausing, help and the win sequence
                // need not reload them.
                if (screenId != 9
                        && screenId != 10
                        && screenId != 103
                        && screenId != 11
                        && screenId != 14
                        && screenId != 15
                        && screenId != 16)
                {
                    boardImage = null;
                    backgroundImage = null;
                }
            }

            System.gc();

            switch (screenId)
            {
                case 0:
                {
                    // The 500 ms timer started here drives the loading and intro screens.
                    logoImage = loadImage("/ho.png");
                    gameTask = new GameTask(this);
                    gameTimer = new Timer();
                    System.out.println("+ SCR_ID_SPLASH_0 gameTimer.schedule(gameTask, 500, 500)");
                    gameTimer.schedule(gameTask, 500, 500);
                    break;
                }

                case 1:
                {
                    logoImage = loadImage("/licensor1.png");
                    break;
                }

                case 3:
                {
                    logoImage = loadImage("/licensor2.png");
                    break;
                }
                case 4:
                {
                    logoImage = loadImage("/c4_logo.png");
                    logoHeight = logoImage.getHeight();

                    tokenImages = new Image[2];
                    tokenImages[0] = loadImage("/red_token1.png");
                    tokenImages[1] = loadImage("/yellow_token1.png");

                    // Five tokens in mixed colours for drawTokenRow.
                    tokenImages = new Image[5];
                    tokenImages[0] = loadImage("/red_token1.png");
                    tokenImages[1] = loadImage("/yellow_token2.png");
                    tokenImages[2] = loadImage("/yellow_token1.png");
                    tokenImages[3] = loadImage("/red_token2.png");
                    tokenImages[4] = loadImage("/yellow_token3.png");

                    shapeImage = loadImage("/c4_shape.png");
                    break;
                }

                case 5:
                {
                    // The main menu stores settings, clears all game and network state and stops
                    // the game timer; a repaint follows after 2.5 s.
                    saveSettings();
                    gameEnded = false;
                    networkError = false;
                    networkFailed = false;
                    networkState = 0;

                    if(gameTimer!=null)
                    {
                        System.out.println("- SCR_ID_MAIN gameTimer.cancel()");
                        gameTimer.cancel();
                    }
                    if(logoImage==null)
                    {
                        logoImage = loadImage("/c4_logo.png");
                    }

                    menu = new Menu(LocalizedStrings.mainMenuItems, null, null, mediumFont, largeFont, 0);

                    menuX = (screenWidth/5);
                    // Example: 5 items with a 20 px line give 160 - (4 * 20 >> 1) + 5 = 125.
                    menuY = (screenHeight>>1) - (((LocalizedStrings.mainMenuItems.length-1) * mediumFont.getLineHeight())>>1) + 5;

                    clearBottomBarMode();
                    setBottomBarMode(51);
                    new Timer().schedule(new RepaintTask(this), 2500);

                    break;
                }
                case 6:
                {
                    logoImage = loadImage("/c4_logo.png");
                    gameEnded = false;
                    networkError = false;
                    networkFailed = false;
                    networkState = 0;
                    if(gameTimer!=null)
                    {
                        System.out.println("- SCR_ID_SOLO_PLAY gameTimer.cancel()");
                        gameTimer.cancel();
                    }
                    titleText = LocalizedStrings.get(0);
                    int[] status = new int[3];
                    // The third entry carries the difficulty so the menu shows the current choice.
                    status[0]=0;status[1]=0;status[2] = difficulty;
                    menu = new Menu(
                            LocalizedStrings.soloMenuItems,
                            status,
                            null,
                            mediumFont,
                            largeFont,
                            0);

                    menuX = (screenWidth/5);
                    menuY = (screenHeight>>1) - (((LocalizedStrings.soloMenuItems.length-1) * mediumFont.getLineHeight())>>1) + 5;
                    setBottomBarMode(1);
                    break;
                }

                case 8:
                {
                    if(gameTimer!=null)
                    {
                        System.out.println("- SCR_ID_ONLINE_PLAY gameTimer.cancel()");
                        gameTimer.cancel();
                    }
                    // The online menu starts from a clean network state with no match and a zero
                    // start count.
                    lastScreen = 8;
                    gameEnded = false;
                    networkError = false;
                    networkFailed = false;
                    startedCount = 0;
                    networkState = 0;
                    match = null;
                    gameEnded = false;
                    logoImage = Image.createImage("/c4_logo.png");

                    titleText = LocalizedStrings.get(2);
                    menu = new Menu(
                            LocalizedStrings.onlineMenuItems,
                            null,
                            null,
                            mediumFont,
                            largeFont,
                            0);

                    menuX = (screenWidth/5);
                    menuY = (screenHeight>>1) - (((LocalizedStrings.onlineMenuItems.length-1) * mediumFont.getLineHeight())>>1) + 5;
                    setBottomBarMode(1);
                    break;
                }

                case 9:
                {
                    setBottomBarMode(4);
                    break;
                }

                case 10:
                {
                    messageScroll = 0;
                    logoImage = loadImage("/c4_logo.png");
                    titleText = LocalizedStrings.get(4);
                    setBottomBarMode(2);
                    break;
                }

                case 11:
                {
                    loading = false;
                    System.out.println("lastID = "+lastScreen);
                    // coming back from the pause menu keeps the running game
                    if(lastScreen != 91)
                    {
                        System.out.println("doing reset inside SCR_ID_GAME");

                        saveSettings();
                        gameEnded = false;
                        networkError = false;
                        networkFailed = false;
                        winner = null;

                        boardImage = loadImage("/board.png");
                        backgroundImage = loadImage("/bdrop.png");

                        menu = null;
                        selectedColumn = 3;
                        animFrame = 0;
                        System.out.println("+ SCR_ID_GAME gameTimer.schedule(gameTask, 500, 200);");

                        if(gameTimer!=null) gameTimer.cancel();
                        gameTask = new GameTask(this);
                        gameTimer = new Timer();
                        gameTimer.schedule(gameTask, 250, 200);
                    }
                    else
                    {
                        if(gameTimer!=null) gameTimer.cancel();
                        gameTask = new GameTask(this);
                        gameTimer = new Timer();
                        gameTimer.schedule(gameTask, 250, 200);
                    }

                    lastScreen = 11;
                    setBottomBarMode(33);
                    // Marks the game as entered, not resumed, for the next call.
                    sound.play(0);
                    break;
                }
                case 12:
                {
                    logoImage = loadImage("/c4_logo.png");

                    titleText = LocalizedStrings.get(3);

                    int[] menuState = new int[1];
                    // The one state entry mirrors the sound flag so the toggle shows its current
                    // value.
                    menuState[0] = soundEnabled?1:0;

                    menu = new Menu(
                            LocalizedStrings.settingsMenuItems,
                            menuState,
                            null,
                            mediumFont,
                            largeFont,
                            0);

                    menuX = (screenWidth/5);
                    menuY = (screenHeight>>1) - (((LocalizedStrings.settingsMenuItems.length-1) * mediumFont.getLineHeight())>>1) + 5;

                    setBottomBarMode(1);
                    break;
                }
                case 13:
                {
                    logoImage = Image.createImage("/c4_logo.png");

                    titleText = LocalizedStrings.get(13);

                    setBottomBarMode(2);
                    break;
                }

                case 14:
                {
                    fourFrame = 0;
                    fourImage = loadImage("/four.png");
                    clearBottomBarMode();
                    break;
                }

                case 15:
                {
                    explosionImage = loadImage("/explosions.png");
                    // the sheet holds 9 frames side by side
                    explosionWidth = (byte)(explosionImage.getWidth() / 9);
                    explosionHeight = (byte)(explosionImage.getHeight());
                    // Centres an explosion frame on a cell: for 30 px frames and a pieceMarginX of
                    // 20, x moves 5 px left of boardX. Vertically the frame bottom is aligned to
                    // the piece.
                    explosionOffsetX = (byte)(boardX - ((explosionWidth - pieceMarginX)>>1));
                    explosionOffsetY = (byte)(boardY - ((explosionHeight - pieceMarginY)));

                    explosionFrame = 0;
                    break;
                }

                case 16:
                {
                    logoImage = loadImage("/c4_logo.png");
                    // A null winner means a draw.
                    if (winner == null) gameOverText = LocalizedStrings.get(49);
                    else                gameOverText = LocalizedStrings.get(winner.messageIndex);

                    // On narrow Spanish screens the first and last characters of the text are
                    // removed.
                    if(screenWidth>100&&screenWidth<=120&&languageCode.startsWith("es")) gameOverText = gameOverText.substring(1,gameOverText.length()-1);

                    // A draw shows the two-colour piece image; a win shows the winner's own.
                    bigPieceImage = winner == null ?
                        Image.createImage("/bigpiece_redYellow.png") :
                        winner.bigPiece;

                    clearBottomBarMode();

                    break;
                }

                case 17:
                {
                    if(gameTimer!=null)
                    {
                        System.out.println("- SCR_ID_GAME_OVER_REMATCH gameTimer.cancel()");
                        gameTimer.cancel();
                    }
                    setBottomBarMode(4);
                    break;
                }

                case 18:       // exiting
                {
                    System.gc();
                    logoImage = Image.createImage("/ho.png");

                    // The pending flag lets the next timer tick end the MIDlet; a one-shot task is
                    // also scheduled 4 s later.
                    exitPending = true;
                    sound.stop();
                    System.out.println("+ SCR_ID_EXIT new Timer().schedule(new GameTask(this), 4000)");
                    new Timer().schedule(new GameTask(this), 4000);
                    // With buyExit the bar offers the buy label and the exit label; otherwise no
                    // bar.
                    if(buyExit){setBottomBarMode(6);}
                    else clearBottomBarMode();
                    break;
                }

                case 19:
                {
                    if(logoImage==null)
                    {
                        logoImage = loadImage("/c4_logo.png");
                    }
                    setBottomBarMode(4);
                    break;
                }

                case 91:
                {
                    if(logoImage==null)
                    {
                        logoImage = loadImage("/c4_logo.png");
                    }
                    titleText = LocalizedStrings.get(61);

                    int[] status = new int[4];
                    // Entry 1 mirrors the sound flag so the pause menu's sound item shows its
                    // state.
                    status[0]=0;status[1]=soundEnabled?1:0;status[2]=0;status[3]=0;
                    menu = new Menu(
                            LocalizedStrings.optionsMenuItems,
                            status,
                            null,
                            mediumFont,
                            largeFont,
                            0);

                    menuX = (screenWidth/5);
                    menuY = (screenHeight>>1) - (((LocalizedStrings.optionsMenuItems.length-1) * mediumFont.getLineHeight())>>1) + 5;
                    // Mode 11 shows only the left label, since back is ignored on this menu.
                    setBottomBarMode(11);

                    break;
                }

                case 101:
                {
                    setBottomBarMode(4);
                    break;
                }

                case 102:
                {
                    if(logoImage==null)
                    {
                        logoImage = loadImage("/c4_logo.png");
                    }

                    // The game menu clears game and network state and stops the game timer.
                    gameEnded = false;
                    networkError = false;
                    networkFailed = false;
                    networkState = 0;
                    if(gameTimer!=null)
                    {
                        System.out.println("- SCR_ID_GAMEMENU gameTimer.cancel()");
                        gameTimer.cancel();
                    }

                    menu = new Menu(
                            LocalizedStrings.gameMenuItems,
                            null,
                            null,
                            mediumFont,
                            largeFont,
                            0);

                    menuX = (screenWidth/5);
                    menuY = (screenHeight>>1) - (((LocalizedStrings.gameMenuItems.length-1) * mediumFont.getLineHeight())>>1) + 5;
                    setBottomBarMode(7);
                    break;
                }

                case 103:
                {
                    aliasScroll = 0;
                    logoImage = loadImage("/c4_logo.png");
                    titleText = LocalizedStrings.get(53);
                    setBottomBarMode(2);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // The reset above leaves menu unchanged, so a menu built on an earlier screen is laid
            // out again here; the height available is what lies below menuY.
            if (menu != null)
            {
                menu.listener = this;
                menu.layout(screenWidth, screenHeight - menuY);
            }

            System.gc();
        }
        catch (Exception e){}
    }

    /**
     * Shows a one-field form over the canvas. The alias title gives an 8-character field; any
     * other title gives a 32-character message field. ignoreHide keeps the resulting hideNotify
     * from pausing the game, and commandAction handles the result.
     */
    public final void showAliasForm(String aValue)
    {
        System.out.println("new form");

        aliasForm = new Form(aValue);

        if (aValue.equals(LocalizedStrings.get(12)))
        {
            aliasField = new TextField(LocalizedStrings.get(12),
                null, 8, TextField.ANY);
        }
        else
        {
            aliasField = new TextField(LocalizedStrings.get(38),
                null, 32, TextField.ANY);
        }

        aliasForm.append(aliasField);
        ignoreHide = true;

        System.out.println("Setting form");
        aliasForm.addCommand(okCommand);
        aliasForm.addCommand(cancelCommand);
        aliasForm.setCommandListener(this);

        Display.getDisplay(midlet).setCurrent(aliasForm);
    }

    /**
     * Handles OK or Cancel on the alias or message form. Cancel on the alias form stores "empty"
     * and on the message form sends nothing; OK stores the alias, or "null" when left blank, or
     * sends the message. The form is then detached and the canvas shown again.
     */
    public final void commandAction(Command aCommand, Displayable aDisplayable)
    {
        System.out.println("commandAction called");

        if (aDisplayable == aliasForm)
        {
            if (aCommand != okCommand && aCommand == cancelCommand)
            {
                if (aliasForm.getTitle().equals(LocalizedStrings.get(12)))
                {
                    System.out.println("Setting alias to null, because the user pressed CANCEL");

                    playerAlias = "empty";
                }
            }
            else if (aliasForm.getTitle().equals(LocalizedStrings.get(12)))
            {
                playerAlias = aliasField.getString().length() > 0 ? aliasField.getString() : "null";
            }
            else midlet.send("msg", aliasField.getString());

            aliasForm.removeCommand(okCommand);
            aliasForm.removeCommand(cancelCommand);
            aliasForm.setCommandListener(null);

            aliasForm = null;
            aliasField = null;

            Display.getDisplay(midlet).setCurrent(this);
            System.gc();
        }
    }

    /**
     * Draws the bottom bar. A blocking message shows a dismiss hint, the joining message a
     * right-side hint; any message except the waiting text hides the normal bar. Otherwise the
     * opponent panel shows its dismiss hint, or the labels for bottomBarMode are drawn, left at x
     * 2 and right at width - 2.
     */
    public final void drawStatusBar(Graphics g)
    {
        // Bottom Selector Bar
        g.setClip(0, 0, screenWidth, screenHeight);

        if(dialogText != null)
        {
            if(dialogText.startsWith(LocalizedStrings.get(18)) ||
                    dialogText.startsWith(LocalizedStrings.get(63)) ||
                    dialogText.startsWith(LocalizedStrings.get(32)) ||
                    dialogText.startsWith(LocalizedStrings.get(34)) ||
                    dialogText.startsWith(LocalizedStrings.get(37)) ||
                    dialogText.startsWith(LocalizedStrings.get(33)))
                smallFont.draw(g,
                        LocalizedStrings.get(52),
                        screenWidth >> 1,
                        screenHeight - 1,
                        Graphics.BOTTOM | Graphics.HCENTER);

            else if(dialogText.startsWith(LocalizedStrings.get(23)))
                smallFont.draw(g,
                        LocalizedStrings.get(57),
                        screenWidth - 2,
                        screenHeight - 1,
                        Graphics.BOTTOM | Graphics.RIGHT);

            // The waiting text still shows the normal bar, so the player can pause during the
            // opponent's turn.
            if(!dialogText.startsWith(LocalizedStrings.get(24)))
                return;
        }

        if (showOpponentInfo)
        {
            smallFont.draw(g,
                    LocalizedStrings.get(52),
                    screenWidth>>1,
                    screenHeight - 1,
                    Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        switch(bottomBarMode)
        {
            case 0:
            {
                g.setColor(0x9ABD33);
                g.fillRect(0, screenHeight - barHeight, sideButtonWidth, barHeight);
                g.fillRect(screenWidth - sideButtonWidth, screenHeight - barHeight, sideButtonWidth, barHeight);

                smallFont.draw(g, LocalizedStrings.get(31), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                smallFont.draw(g, LocalizedStrings.get(30), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 1:
            {
                g.setColor(0x9ABD33);
                if(screenWidth < 102 && languageCode.startsWith("es"))
                    g.fillRect(screenWidth - sideButtonWidth - 6, screenHeight - barHeight, sideButtonWidth+6, barHeight);
                else  g.fillRect(screenWidth - sideButtonWidth, screenHeight - barHeight, sideButtonWidth, barHeight);

                g.fillRect(0, screenHeight - barHeight, sideButtonWidth, barHeight);
                // Same test as keyPressed: toggle items show string 29 on the left, others string
                // 28.
                if(screenId != 8 && (screenId == 12 || screenId == 6 && menu.mode == 2 || screenId == 91 && menu.mode == 1))
                    smallFont.draw(g, LocalizedStrings.get(29), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                else smallFont.draw(g, LocalizedStrings.get(28), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                smallFont.draw(g, LocalizedStrings.get(26), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 2:
            {
                g.setColor(0x9ABD33);
                g.fillRect(screenWidth - sideButtonWidth, screenHeight - barHeight, sideButtonWidth, barHeight);

                smallFont.draw(g, LocalizedStrings.get(26), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 3:
            {
                g.setColor(0x9ABD33);
                g.fillRect(screenWidth - sideButtonWidth, screenHeight - barHeight, sideButtonWidth, barHeight);

                smallFont.draw(g, LocalizedStrings.get(55), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 4:
            {
                g.setColor(0x9ABD33);
                g.fillRect(0, screenHeight - barHeight, sideButtonWidth, barHeight);
                g.fillRect(screenWidth - sideButtonWidth, screenHeight - barHeight, sideButtonWidth, barHeight);

                smallFont.draw(g, LocalizedStrings.get(30), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                smallFont.draw(g, LocalizedStrings.get(31), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 5:
            {
                g.setColor(0x9ABD33);
                g.fillRect(0, screenHeight - barHeight, sideButtonWidth, barHeight);

                smallFont.draw(g, LocalizedStrings.get(28), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }

            case 6:
            {
                if(buyLabel!=null)
                    smallFont.draw(g, buyLabel, 2, screenHeight-1, Graphics.BOTTOM|Graphics.LEFT);
                else
                    smallFont.draw(g, LocalizedStrings.get(45), 2, screenHeight-1, Graphics.BOTTOM|Graphics.LEFT);
                smallFont.draw(g, LocalizedStrings.get(5), screenWidth-2, screenHeight-1, Graphics.BOTTOM|Graphics.RIGHT);
                break;
            }

            case 7:
            {
                g.setColor(0x9ABD33);
                g.fillRect(0, screenHeight - barHeight, sideButtonWidth, barHeight);
                g.fillRect(screenWidth - sideButtonWidth, screenHeight - barHeight, sideButtonWidth, barHeight);
                smallFont.draw(g, LocalizedStrings.get(28), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                smallFont.draw(g, LocalizedStrings.get(26), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 11:
            {
                g.setColor(0x9ABD33);
                g.fillRect(0, screenHeight - barHeight, sideButtonWidth, barHeight);
                if(screenId != 8 && (screenId == 12 || screenId == 6 && menu.mode == 2 || screenId == 91 && menu.mode == 1))
                    smallFont.draw(g, LocalizedStrings.get(29), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                else smallFont.draw(g, LocalizedStrings.get(28), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }

            case 32:
            {
                smallFont.draw(g, (sound.soundOn ? LocalizedStrings.get(14) : LocalizedStrings.get(15)), 2, screenHeight-1, Graphics.BOTTOM|Graphics.LEFT);
                smallFont.draw(g, LocalizedStrings.get(55), screenWidth-2, screenHeight-1, Graphics.BOTTOM|Graphics.RIGHT);
                break;
            }

            case 33:
            {
                g.setColor(0x9ABD33);
                // Screens under 120 px tall show no label in game.
                if(screenHeight < 120) break;

                smallFont.draw(g, LocalizedStrings.get(61), screenWidth-2, screenHeight-1, Graphics.BOTTOM|Graphics.RIGHT);
                break;
            }

            case 51:
            {
                g.setColor(0x9ABD33);
                g.fillRect(0, screenHeight - barHeight, sideButtonWidth, barHeight);
                g.fillRect(screenWidth - sideButtonWidth, screenHeight - barHeight, sideButtonWidth, barHeight);
                smallFont.draw(g, LocalizedStrings.get(28), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                smallFont.draw(g, LocalizedStrings.get(5), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            default:
            {
                break;
            }
        }
    }

    public final void clearBottomBarMode()
    {
        bottomBarMode = -1;
    }

    /**
     * Setting the mode already in place does nothing; any other value simply replaces it.
     */
    public final void setBottomBarMode(int aBMode)
    {
        if(bottomBarMode != aBMode)
        {
            if(bottomBarMode != -1)
            {
                clearBottomBarMode();
            }

            bottomBarMode = aBMode;
        }
    }

    /**
     * Draws a filled rounded rectangle in the background colour with corner arcs one tenth of its
     * size, then the message centred 3 px below its top in the small font. A 232 x 19 panel gets
     * arcs 23 wide and 1 high.
     */
    public final void drawPanel(String aMessage,
                                int aColour,
                                TextRenderer aFont,
                                Image aPicture,
                                int aBGColour,
                                int aX,
                                int aY,
                                int aWidth,
                                int aHeight,
                                Graphics aG)
    {
        aG.setColor(aBGColour);
        aG.fillRoundRect(aX, aY, aWidth, aHeight, aWidth/10, aHeight/10);

        smallFont.draw(aG,
                aMessage,
                aX+(aWidth>>1),
                aY+3,
                Graphics.TOP|Graphics.HCENTER);
    }

    /**
     * Reads the sound flag from record 1: a first byte of 1 means on, anything else off. When the
     * store does not exist a new one is written with the current default; other errors leave the
     * defaults in place.
     */
    public final static void loadSettings()
    {
        try
        {
            // Opened without creating, so a first run reaches the not-found branch.
            recordStore = RecordStore.openRecordStore("4inarow", false);

            byte[] settings = recordStore.getRecord(1);
            recordStore.closeRecordStore();

            if (settings != null)
            {
                if (settings[0] == 1) soundEnabled = true;
                else                        soundEnabled = false;
            }
        }
        catch(RecordStoreNotFoundException e)
        {
            saveSettings();
        }
        catch (Exception e){}
    }

    /**
     * Writes the sound flag as a one-byte record. Deleting the store first means the new store's
     * first record gets id 1, which loadSettings reads.
     */
    public final static void saveSettings()
    {
        try
        {
            byte[] settings = new byte[1];

            if (soundEnabled) settings[0] = 1;
            else              settings[0] = 0;

            try {RecordStore.deleteRecordStore("4inarow");}

            catch (Exception e){}

            // AUTHMODE_ANY with writable set lets any MIDlet suite open and write the store.
            recordStore = RecordStore.openRecordStore("4inarow", true, RecordStore.AUTHMODE_ANY, true);
            recordStore.addRecord(settings, 0, settings.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e){}
    }

    /**
     * Asks the platform to open buyUrl, prints any failure, and ends the MIDlet either way.
     */
    public final void openBuyUrl()
    {
        System.out.println("Trying Buy URL");

        try
        {
            ((MIDlet)midlet).platformRequest(buyUrl);
        }
        catch (Exception ioe)
        {
            ioe.printStackTrace();
        }
        ((MIDlet)midlet).notifyDestroyed();
    }
}
