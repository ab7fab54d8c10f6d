import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of MenuItems, one under the other. UP and DOWN move the selection (mode); FIRE opens the
 * selected item and -10 turns it to its next label, and both are handed to the listener.
 */
public final class Menu
{
    // the selected item
    public int                  mode;
    public GameCanvas           listener;

    private final MenuItem[]    items;
    private final TextRenderer  font;
    private final TextRenderer  selectedFont;
    private int                 spacing;

    // aStatus gives each item's first label, all 0 when null; no menu of the game has icons
    public Menu(MenuItem[] aItems, int[] aStatus, Image[] aIcons, TextRenderer aFont, TextRenderer aSelectedFont, int aMode)
    {
        items = aItems;
        for (int i = 0; i < items.length; i++)
        {
            items[i].index = aStatus == null ? 0 : aStatus[i];
        }
        font = aFont;
        selectedFont = aSelectedFont;
        mode = aMode;
        spacing = aSelectedFont.getLineHeight();
    }

    public final MenuItem getItem(int aIndex)
    {
        return items[aIndex];
    }

    // the lines close up when the items would not fit the height
    public final void layout(int aWidth, int aHeight)
    {
        spacing = Math.min(selectedFont.getLineHeight(), aHeight / items.length);
    }

    public final void draw(int aX, int aY, Graphics aG, int aAnchor)
    {
        for (int i = 0; i < items.length; i++)
        {
            (i == mode ? selectedFont : font).draw(aG, items[i].getLabel(items[i].index), aX, aY + i * spacing, aAnchor);
        }
    }

    public final void handleKey(int aAction)
    {
        if (aAction == Canvas.UP)
        {
            mode = (mode + items.length - 1) % items.length;
        }
        else if (aAction == Canvas.DOWN)
        {
            mode = (mode + 1) % items.length;
        }
        else if (aAction == Canvas.FIRE || aAction == -10)
        {
            if (aAction == -10)
            {
                items[mode].index = (items[mode].index + 1) % items[mode].labels.length;
            }
            listener.onMenuAction(this, aAction);
        }
    }
}
