/*
 * Checks the menu and text rules directly on a Menu and TextRenderer built here; Phone.start runs
 * first so the game's classes and display exist.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules the menus and texts rest on: the selection, the toggles, and how text wraps.
 */
public class MenuRulesTest
{
    @Test
    public void theSelectionWrapsAndTogglesTurnThroughTheirLabels() throws Exception
    {
        GameCanvas canvas = Phone.start();
        TextRenderer font = new TextRenderer(1);
        Menu menu = new Menu(LocalizedStrings.soloMenuItems, new int[] { 0, 0, 1 }, null, font, font, 0);
        menu.listener = canvas;

        // UP from the first item wraps the selection round to the last one, item 2.
        menu.handleKey(javax.microedition.lcdui.Canvas.UP);
        assertEquals(2, menu.mode);
        assertEquals("Level: medium", menu.getItem(2).getLabel(menu.getItem(2).index));
        // Key code -10 turns the selected toggle to its next label, and from hard it wraps back to
        // easy.
        menu.handleKey(-10);
        assertEquals("Level: hard", menu.getItem(2).getLabel(menu.getItem(2).index));
        menu.handleKey(-10);
        assertEquals("Level: easy", menu.getItem(2).getLabel(menu.getItem(2).index));
        // DOWN from the last item wraps to item 0, and the canvas, although it is the listener,
        // stays on screen 5.
        menu.handleKey(javax.microedition.lcdui.Canvas.DOWN);
        assertEquals(0, menu.mode);
        assertEquals(5, canvas.screenId);
    }

    @Test
    public void textWrapsAtSpacesAndLineBreaks() throws Exception
    {
        Phone.start();
        TextRenderer font = new TextRenderer(0);
        // The one-argument measure gives a width, the two-argument one a count of lines at the
        // given width.
        int word = font.measureWidth("word");
        assertEquals(word, font.measure(font.toBytes("word")));

        assertEquals(1, font.measure(font.toBytes("word word"), 240));
        // The empty line between the two breaks counts as a line of its own, giving three.
        assertEquals(3, font.measure(font.toBytes("one\n\ntwo"), 240));
        // At one word's width plus two, a space and another word never fit, so each word gets its
        // own line.
        assertEquals("one word a line", 3, font.measure(font.toBytes("word word word"), word + 2));
        assertEquals("a word wider than the line is cut", 2, font.measure(font.toBytes("wordword"), word + 2));
        // Even empty text takes one line.
        assertEquals(1, font.measure(font.toBytes(""), 240));
    }
}
