import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text, drawn with the phone's own fonts: kind 0 small, 1 medium, 2 large, 3 title.
 * Small text is black, for the white screens and the green panels; the others are light with a
 * dark shadow, for the menus and the board.
 */
public final class TextRenderer
{
    private static final int[]  SIZES   = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_LARGE };
    private static final int[]  STYLES  = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD };
    private static final int[]  COLOURS = { 0x000000, 0xFFFFFF, 0xFFE040, 0xFFFFFF };

    private final Font          font;
    private final int           colour;

    public TextRenderer(int aKind)
    {
        font = Font.getFont(Font.FACE_SYSTEM, STYLES[aKind], SIZES[aKind]);
        colour = COLOURS[aKind];
    }

    public final byte[] toBytes(String aText)
    {
        return aText.getBytes();
    }

    // the width in pixels
    public final int measure(byte[] aText)
    {
        return font.stringWidth(new String(aText));
    }

    // the number of lines when wrapped to aWidth
    public final int measure(byte[] aText, int aWidth)
    {
        return wrap(new String(aText), aWidth).size();
    }

    public final int measureWidth(String aText)
    {
        return font.stringWidth(aText);
    }

    public final int getLineHeight()
    {
        return font.getHeight();
    }

    public final void draw(Graphics aG, String aText, int aX, int aY, int aAnchor)
    {
        // lcdui does not centre text vertically
        if ((aAnchor & Graphics.VCENTER) != 0)
        {
            aY -= font.getHeight() >> 1;
            aAnchor = (aAnchor & ~Graphics.VCENTER) | Graphics.TOP;
        }

        aG.setFont(font);
        if (colour != 0x000000)
        {
            aG.setColor(0x000000);
            aG.drawString(aText, aX + 1, aY + 1, aAnchor);
        }
        aG.setColor(colour);
        aG.drawString(aText, aX, aY, aAnchor);
    }

    public final void drawWrapped(Graphics aG, String aText, int aX, int aY, int aWidth, int aAnchor)
    {
        Vector lines = wrap(aText, aWidth);
        int height = lines.size() * font.getHeight();

        if ((aAnchor & Graphics.VCENTER) != 0) aY -= height >> 1;
        else if ((aAnchor & Graphics.BOTTOM) != 0) aY -= height;

        drawLines(aG, lines, aX, aY, aAnchor);
    }

    // clipped to aWidth x aHeight, the text moved up by aOffset pixels
    public final void drawWrapped(Graphics aG, String aText, int aX, int aY, int aWidth, int aHeight, int aOffset, int aAnchor)
    {
        aG.clipRect(aX, aY, aWidth, aHeight);
        drawLines(aG, wrap(aText, aWidth), aX, aY - aOffset, aAnchor);
    }

    private void drawLines(Graphics aG, Vector aLines, int aX, int aY, int aAnchor)
    {
        int anchor = (aAnchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;

        for (int i = 0; i < aLines.size(); i++)
        {
            draw(aG, (String) aLines.elementAt(i), aX, aY + i * font.getHeight(), anchor);
        }
    }

    // breaks at each "\n", and at the last space that fits aWidth (inside a word when none does)
    private Vector wrap(String aText, int aWidth)
    {
        Vector lines = new Vector();
        int p = 0;

        while (true)
        {
            int n = aText.indexOf('\n', p);
            String line = n < 0 ? aText.substring(p) : aText.substring(p, n);

            while (font.stringWidth(line) > aWidth)
            {
                int cut = 0;
                int space;
                while ((space = line.indexOf(' ', cut + 1)) > 0 && font.stringWidth(line.substring(0, space)) <= aWidth)
                {
                    cut = space;
                }
                if (cut == 0)
                {
                    cut = line.length() - 1;
                    while (cut > 1 && font.stringWidth(line.substring(0, cut)) > aWidth) cut--;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            lines.addElement(line);

            if (n < 0) return lines;
            p = n + 1;
        }
    }
}
