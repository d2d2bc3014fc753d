/*
 * Tests check, through the Game helper, that startup drives the canvas through its states to a
 * six-row main menu with a version string, and that the menu rows, frame and title image sit in
 * that order from top to bottom.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletShowsTheMainMenuAfterTheSoundQuestion() {
        Game.start();
        CardGameCanvas canvas = Game.started;
        assertEquals(8, canvas.state);
        assertEquals(6, ((String[]) Game.get(canvas, "menuItems")).length);
        assertEquals("1.0.0", canvas.versionString);
    }

    @Test
    public void initPassesLogoTitleAndLoadingToTheSoundQuestion() {
        Game game = new Game();
        assertEquals(3, game.canvas.state);
        game.until(4);
        game.until(1);
        game.until(6);
        assertEquals("Yes", game.canvas.leftSoftLabel);
        // With "Yes" on the left soft key, pressing the right soft key answers the question and
        // moves the canvas to state 7.
        game.press(Game.RIGHT_SOFT);
        assertEquals(7, game.canvas.state);
        game.until(8);
        String[] rows = (String[]) Game.get(game.canvas, "menuItems");
        assertEquals(6, rows.length);
        assertEquals("New game", rows[0]);
        MenuFrame menu = game.canvas.menu;
        // The rows stand inside the small frame, and the title image below it.
        int firstY = game.intField("firstItemY");
        assertEquals(true, firstY > menu.originY);
        // Six rows of the big font starting at firstY must end above the frame's bottom edge.
        assertEquals(true, firstY + 6 * game.canvas.bigFontHeight < menu.originY + menu.height);
        assertEquals(true, menu.originY + menu.height < menu.titleY);
    }
}
