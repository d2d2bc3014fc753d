/*
 * Drives the main menu through the Game harness: each test starts a canvas, walks to state 8,
 * presses keys tick by tick and checks private fields read by reflection. withPictures starts
 * twice against the same record store, so the second canvas loads the unlocked-picture count that
 * the first one saved in gameState[10]. The tests cover the menu's movement and scrolling,
 * Continue, the pictures viewer, the new-game question, the sound row, the MidiPlayer hand-over,
 * help and about, exit, and saved progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /** A second start of the game, after a first one saved this many unlocked pictures. */
    static Game withPictures(int count) {
        // new Game() deletes the store, so the count saved here is the only progress; Game(false)
        // keeps the store, and the canvas constructor reads the count back.
        Game first = new Game().toMenu(false);
        first.canvas.gameState[10] = count;
        first.canvas.saveGame();
        return new Game(false).toMenu(false);
    }

    static String[] rows(Game game) {
        return (String[]) Game.get(game.canvas, "menuItems");
    }

    @Test
    public void upAndDownStopAtTheFirstAndLastRow() {
        Game game = new Game().toMenu(false);
        // UP on row 0 leaves the selection at 0.
        game.pressGame(Canvas.UP);
        assertEquals(0, game.intField("selectedItem"));
        assertEquals("Select", game.canvas.leftSoftLabel);
        // Eight presses from row 0 would pass the end; the selection stops at index 5, the last
        // row when no picture is unlocked.
        for (int i = 0; i < 8; i++) {
            game.press(Canvas.KEY_NUM8);
        }
        assertEquals(5, game.intField("selectedItem"));
    }

    @Test
    public void aLongRowScrollsBackAndForthWhileSelected() {
        Game game = new Game().toMenu(false);
        game.pressGame(Canvas.DOWN);
        // Continue has no left label while no picture is unlocked.
        assertEquals("", game.canvas.leftSoftLabel);
        int least = 0;
        boolean back = false;
        // Records the most negative scrollPixel and whether the offset came back to 0 after going
        // below it.
        for (int i = 0; i < 150; i++) {
            game.step(1);
            int offset = game.intField("scrollPixel");
            least = Math.min(least, offset);
            back |= least < 0 && offset == 0;
        }
        // The row must scroll by at least its overflow: a row 150 pixels wide in a 120-pixel menu
        // must reach -30.
        assertTrue(least <= -(((int[]) Game.get(game.canvas, "itemWidths"))[1] - game.intField("menuWidth")));
        assertTrue(back);
    }

    @Test
    public void continueStartsTheNextGameOnlyWithPicturesUnlocked() {
        Game game = new Game().toMenu(false);
        // With no picture unlocked, Continue does nothing, and five ticks later the menu is still
        // showing.
        game.choose(1);
        game.step(5);
        assertEquals(8, game.canvas.state);
        // With two pictures unlocked, Continue starts round 2 with picture 2, the one after the
        // unlocked ones.
        game = withPictures(2);
        game.choose(1);
        game.until(13);
        assertEquals(2, game.board().roundIndex);
        assertEquals(2, game.intField("currentPicture"));
    }

    @Test
    public void picturesStepThroughTheUnlockedOnesAndWrap() {
        Game game = withPictures(2);
        // With pictures unlocked, the Pictures row sits at index 2.
        assertEquals("Pictures", rows(game)[2]);
        game.choose(2);
        game.until(16);
        game.step(1);
        assertEquals(0xaa3c3c, game.pixel(88, 110));
        assertEquals(0xffffff, game.pixel(36, 104));
        // RIGHT shows the next picture; a second RIGHT wraps from 1 to 0 with two pictures, and
        // LEFT from 0 wraps back to 1.
        game.pressGame(Canvas.RIGHT);
        game.until(16);
        game.step(1);
        assertEquals(0x3c963c, game.pixel(88, 110));
        game.pressGame(Canvas.RIGHT);
        game.until(16);
        assertEquals(0, game.intField("currentPicture"));
        game.pressGame(Canvas.LEFT);
        game.until(16);
        assertEquals(1, game.intField("currentPicture"));
        game.press(Game.RIGHT_SOFT);
        game.until(8);
    }

    @Test
    public void newGameOverProgressAsksFirst() {
        Game game = withPictures(2);
        // With saved progress, New game first asks (state 9); the right soft key answers No and
        // keeps the count and the seven rows.
        game.choose(0);
        assertEquals(9, game.canvas.state);
        game.press(Game.RIGHT_SOFT);
        game.until(8);
        assertEquals(2, game.canvas.gameState[10]);
        assertEquals(7, rows(game).length);
        game.choose(0);
        // The left soft key answers Yes, which clears the unlocked count and starts round 0.
        game.press(Game.LEFT_SOFT);
        game.until(13);
        assertEquals(0, game.canvas.gameState[10]);
        assertEquals(0, game.board().roundIndex);
    }

    @Test
    public void theSoundRowTogglesTheMusicAndItsLabel() {
        Game game = new Game().toMenu(true);
        assertEquals("Sound: On", rows(game)[3]);
        // Index 0 is the menu tune, and -1 means no music plays.
        assertEquals(0, game.intField("currentSoundIndex"));
        game.choose(3);
        assertEquals("Sound: Off", rows(game)[3]);
        assertEquals(-1, game.intField("currentSoundIndex"));
        game.choose(3);
        assertEquals("Sound: On", rows(game)[3]);
        assertEquals(0, game.intField("currentSoundIndex"));
    }

    @Test
    public void aTuneStopsOnceAndTheNextOneReleasesTheOneBefore() {
        Game game = new Game().toMenu(true);
        MidiPlayer[] sounds = (MidiPlayer[]) Game.get(game.canvas, "sounds");
        // Stopping a tune twice must not throw.
        sounds[0].stop();
        sounds[0].stop();
        sounds[3].playLooped(-1);
        assertSame(sounds[3], game.canvas.currentMusic);
        // Playing the same tune again closes the player of the looped run and replaces it, and
        // playing another tune closes that one in turn and makes the new tune currentMusic.
        Player looped = (Player) Game.get(sounds[3], "player");
        sounds[3].play();
        assertEquals(Player.CLOSED, looped.getState());
        Player played = (Player) Game.get(sounds[3], "player");
        sounds[1].play();
        assertEquals(Player.CLOSED, played.getState());
        assertSame(sounds[1], game.canvas.currentMusic);
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() {
        Game game = new Game().toMenu(false);
        // Without pictures, row 2 is Help; each DOWN or UP moves the text by one line.
        game.choose(2);
        game.until(15);
        game.pressGame(Canvas.DOWN);
        game.pressGame(Canvas.DOWN);
        assertEquals(2, game.intField("listScrollOffset"));
        game.pressGame(Canvas.UP);
        assertEquals(1, game.intField("listScrollOffset"));
        game.press(Game.RIGHT_SOFT);
        game.until(8);
        // Row 4 is About; its lines are joined with | so the version must stand on a line of its
        // own.
        game.choose(4);
        game.until(14);
        String about = "";
        String[] lines = (String[]) Game.get(game.canvas, "textLines");
        for (int i = 0; i < lines.length; i++) {
            about += lines[i] + "|";
        }
        assertTrue(about, about.indexOf("Version 1.0.0|") >= 0);
    }

    @Test
    public void exitSavesAndEndsTheMidlet() {
        Game game = new Game().toMenu(true);
        // A marker in gameState that exit must save.
        game.canvas.gameState[12] = 7;
        game.choose(5);
        // Exit stops the music, and half a second later the emulator's current MIDlet is no longer
        // the one Game started.
        assertEquals(-1, game.intField("currentSoundIndex"));
        Game.sleep(500);
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(7, new Game(false).canvas.gameState[12]);
    }

    @Test
    public void progressSurvivesARestartAndTheFirstStartSeedsTheScores() {
        Game first = new Game().toMenu(false);
        int[][] scores = (int[][]) Game.get(first.canvas, "highScores");
        // A first start seeds the table from 500 at the top to 150 at the bottom.
        assertEquals(500, scores[0][0]);
        assertEquals(150, scores[0][7]);
        // 420 is below the first two entries and above the third, so it goes in at index 2, and
        // the shift drops the old 150, leaving 200 last; scores is the live array, so it shows the
        // change without being read again.
        first.canvas.addHighScore(420, "NEW", 0);
        assertEquals(420, scores[0][2]);
        assertEquals(200, scores[0][7]);
        first.canvas.gameState[10] = 3;
        first.canvas.gameState[11] = 1;
        first.canvas.saveGame();
        // The restarted canvas takes pictureCount 3 from gameState[10], shows the seven-row menu
        // and keeps the inserted score.
        Game again = new Game(false).toMenu(false);
        assertEquals(3, again.intField("pictureCount"));
        assertEquals(1, again.canvas.gameState[11]);
        assertEquals(7, rows(again).length);
        assertEquals(420, ((int[][]) Game.get(again.canvas, "highScores"))[0][2]);
    }
}
