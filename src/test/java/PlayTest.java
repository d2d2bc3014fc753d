/*
 * Plays Klondike-style solitaire through the Game harness. newGame starts round 0 and settles the
 * deal; clearTableau and put then lay out cards by hand in grid[col][row], where rows 20 to 38 are
 * the tableau, row 1 the stock and foundations, and -1 an empty cell. A card number is suit * 13 +
 * rank, plus 100 while it lies face down, as the layout comments show. Keys 4, 6, 2 and 8 move the
 * cursor; 5 picks up or drops, 0 turns the stock, # sends a card to its foundation and * picks up
 * a pile's run. Later tests cover the picture view, pause and winning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

    /** From the main menu, New game with no picture unlocked; the deal is done. */
    static Game newGame(boolean sound) {
        // Row 0 is New game; ten ticks after state 13 the deal has been laid out.
        Game game = new Game().toMenu(sound);
        game.choose(0);
        game.until(13);
        game.step(10);
        return game;
    }

    /** Empties the tableau, so a test lays out the cards it needs. */
    static void clearTableau(Solitaire s) {
        // Clears rows 20 to 38 of all seven columns; the stock and foundation cells in row 1 are
        // left as dealt.
        for (int col = 0; col < 7; col++) {
            for (int row = 20; row < 39; row++) {
                s.grid[col][row] = -1;
            }
        }
    }

    static void put(Solitaire s, int col, int row, int card) {
        s.grid[col][row] = card;
        // card % 100 strips the face-down offset, so a card's position entry is the same face up
        // or down; its x is originX + columnSpacing * col, so it draws at the column the grid
        // gives.
        s.cardPositions[card % 100][0] = s.originX + s.columnSpacing * col;
    }

    @Test
    public void newGameDealsSevenPilesAndLeavesTwentyFourInTheStock() {
        Game game = newGame(true);
        Solitaire s = game.board();
        // Column col holds col face-down cards and then one face-up card: column 3 has rows 20 to
        // 22 face down, 23 face up and 24 empty. The seven piles take 1 + 2 + ... + 7 = 28 cards,
        // leaving 24 of the 52 in the stock.
        for (int col = 0; col < 7; col++) {
            for (int row = 20; row < 20 + col; row++) {
                assertTrue(s.grid[col][row] >= 100);
            }
            assertTrue(s.grid[col][20 + col] >= 0 && s.grid[col][20 + col] < 100);
            assertEquals(-1, s.grid[col][21 + col]);
        }
        assertEquals(24, s.countCards());
        // With sound on, play uses tune 3.
        assertEquals(3, game.intField("currentSoundIndex"));
        assertEquals(0, s.roundIndex);
    }

    @Test
    public void zeroTurnsTheStockAndWrapsWhenItIsEmpty() {
        Game game = newGame(false);
        Solitaire s = game.board();
        // The drawn card first appears face down (+100) in the stock's cell at grid[1][1] and
        // turns face up within 12 ticks.
        game.press(Canvas.KEY_NUM0);
        assertEquals(s.deck[0] + 100, s.grid[1][1]);
        game.step(12);
        assertEquals(s.deck[0], s.grid[1][1]);
        // After all 24 cards are drawn, stackTop is 23, and one more 0 wraps it back to 0.
        for (int i = 1; i < 24; i++) {
            game.press(Canvas.KEY_NUM0);
            game.step(12);
        }
        assertEquals(23, s.stackTop);
        game.press(Canvas.KEY_NUM0);
        assertEquals(0, s.stackTop);
    }

    @Test
    public void fiveRightAfterZeroLeavesTheGameRunning() {
        Game game = newGame(false);
        game.press(Canvas.KEY_NUM0);
        // Pressing 5 while the drawn card is still turning picks nothing up and leaves play
        // running.
        game.press(Canvas.KEY_NUM5);
        game.step(12);
        assertEquals(13, game.canvas.state);
        assertEquals(-1, game.board().carriedCard);
    }

    @Test
    public void cardsMoveOntoAPileOneRankHigherOfTheOtherColour() {
        Game game = newGame(false);
        Solitaire s = game.board();
        clearTableau(s);
        put(s, 0, 20, 12);        // king, suit 0
        put(s, 1, 20, 13 + 11);   // queen, suit 1
        put(s, 2, 20, 100 + 5);   // face down
        put(s, 2, 21, 39 + 10);   // jack, suit 3
        put(s, 2, 22, 13 + 9);    // ten, suit 1: not of the other colour
        // The cursor starts on the queen (24), which 5 picks up; 4 moves left to the king (12),
        // and 5 drops the queen under it at row 21.
        s.cursorCol = 1;
        s.cursorRow = 20;
        game.press(Canvas.KEY_NUM5);
        assertEquals(24, s.carriedCard);
        game.press(Canvas.KEY_NUM4);
        assertEquals(0, s.cursorCol);
        game.press(Canvas.KEY_NUM5);
        assertEquals(24, s.grid[0][21]);
        assertEquals(-1, s.grid[1][20]);
        assertEquals(-1, s.carriedCard);

        // The ten cannot go onto the queen's pile alone, but the jack carries it along.
        game.pressGame(Canvas.RIGHT);
        // Moving sideways puts the cursor on the target pile's last card, the ten at row 22,
        // passing the now empty column 1.
        game.pressGame(Canvas.RIGHT);
        assertEquals(2, s.cursorCol);
        assertEquals(22, s.cursorRow);
        game.press(Canvas.KEY_NUM5);
        game.press(Canvas.KEY_NUM4);
        game.press(Canvas.KEY_NUM4);
        game.press(Canvas.KEY_NUM5);
        // The ten is refused on the queen's pile, and the drop returns it to column 2.
        assertEquals(-1, s.grid[0][22]);
        assertEquals(22, s.grid[2][22]);
        assertEquals(-1, s.carriedCard);

        game.press(Canvas.KEY_NUM6);
        game.press(Canvas.KEY_NUM6);
        // 2 moves the cursor up to the jack (49); picking it up carries the ten below it, and both
        // land under the queen at rows 22 and 23.
        game.press(Canvas.KEY_NUM2);
        assertEquals(21, s.cursorRow);
        game.press(Canvas.KEY_NUM5);
        game.press(Canvas.KEY_NUM4);
        game.press(Canvas.KEY_NUM4);
        game.press(Canvas.KEY_NUM5);
        assertEquals(49, s.grid[0][22]);
        assertEquals(22, s.grid[0][23]);
        assertEquals(-1, s.grid[2][21]);
        // The card that the move uncovered turns face up.
        game.step(12);
        assertEquals(5, s.grid[2][20]);

        // A run that ends in card 0 moves whole.
        clearTableau(s);
        // Card 0 is the ace of suit 0, a real card distinct from the empty value -1; picking up
        // the two at row 20 carries the ace too, and both go under the three at rows 21 and 22.
        put(s, 0, 20, 13 + 1);    // two, suit 1
        put(s, 0, 21, 0);         // ace, suit 0
        put(s, 1, 20, 39 + 2);    // three, suit 3
        s.cursorCol = 0;
        s.cursorRow = 20;
        game.press(Canvas.KEY_NUM5);
        game.press(Canvas.KEY_NUM6);
        game.press(Canvas.KEY_NUM5);
        assertEquals(14, s.grid[1][21]);
        assertEquals(0, s.grid[1][22]);
        assertEquals(-1, s.grid[0][21]);
    }

    @Test
    public void onlyAKingGoesOntoAnEmptyPile() {
        Game game = newGame(false);
        Solitaire s = game.board();
        clearTableau(s);
        put(s, 0, 20, 11);        // queen
        put(s, 1, 20, 13 + 12);   // king
        s.cursorCol = 0;
        s.cursorRow = 20;
        game.press(Canvas.KEY_NUM5);
        // Two presses of 6 pass the king in column 1 and reach the empty column 2, where dropping
        // the queen is refused, leaving it in column 0.
        game.press(Canvas.KEY_NUM6);
        game.press(Canvas.KEY_NUM6);
        assertEquals(2, s.cursorCol);
        game.press(Canvas.KEY_NUM5);
        assertEquals(-1, s.grid[2][20]);
        assertEquals(11, s.grid[0][20]);
        // 5 on the carried card puts it back.
        game.press(Canvas.KEY_NUM4);
        game.press(Canvas.KEY_NUM4);
        game.press(Canvas.KEY_NUM5);
        assertEquals(-1, s.carriedCard);
        // The king (25) is then carried from column 1 to the empty column 2, which takes it.
        game.press(Canvas.KEY_NUM6);
        game.press(Canvas.KEY_NUM5);
        game.press(Canvas.KEY_NUM6);
        game.press(Canvas.KEY_NUM5);
        assertEquals(25, s.grid[2][20]);
        assertEquals(-1, s.grid[1][20]);
    }

    @Test
    public void foundationsTakeTheirSuitFromTheAceUp() {
        Game game = newGame(false);
        Solitaire s = game.board();
        clearTableau(s);
        // The two of suit 2 (27) is sent up first and refused while its foundation is empty; the
        // ace (26) then goes to column 5, since each foundation sits at column 3 + suit in row 1.
        put(s, 0, 20, 26 + 1);    // two, suit 2
        put(s, 1, 20, 100 + 7);
        put(s, 1, 21, 26);        // ace, suit 2
        s.cursorCol = 0;
        s.cursorRow = 20;
        game.press(Canvas.KEY_POUND);
        assertEquals(-1, s.grid[5][1]);
        s.cursorCol = 1;
        s.cursorRow = 21;
        game.press(Canvas.KEY_POUND);
        assertEquals(26, s.grid[5][1]);
        // Half turned, the uncovered card draws nothing right of its narrowed window.
        for (int i = 0; i < 12 && s.flipCountdown != -3; i++) {
            game.step(1);
        }
        // slideX and slideY are shifted right by 5, so they count 1/32 pixels; the sampled point
        // is 2 pixels right of the narrowed card's edge: a quarter of the card's width plus
        // cardWidthClip from the card's left.
        int right = s.cardX + (s.slideX >> 5) + (s.cardImage.getWidth() >> 2) + s.cardWidthClip + 2;
        // 0x006400 is the colour the board shows at (88, 150) once the picture is hidden, so the
        // sample must be board, not card.
        assertEquals(0x006400, game.pixel(right, s.cardY + (s.slideY >> 5) + s.cardImage.getHeight() * 3 / 4));
        game.step(12);
        assertEquals(7, s.grid[1][20]);
        // 5 carries the two up to its foundation.
        s.cursorCol = 0;
        s.cursorRow = 20;
        // The two is carried five columns right to the suit-2 column, and UP moves the cursor to
        // the foundation row, where it lands on the ace.
        game.press(Canvas.KEY_NUM5);
        for (int i = 0; i < 5; i++) {
            game.pressGame(Canvas.RIGHT);
        }
        game.pressGame(Canvas.UP);
        assertEquals(1, s.cursorRow);
        game.press(Canvas.KEY_NUM5);
        assertEquals(27, s.grid[5][1]);
        assertEquals(-1, s.grid[0][20]);
    }

    @Test
    public void starPicksUpThePilesFirstFaceUpCard() {
        Game game = newGame(false);
        Solitaire s = game.board();
        clearTableau(s);
        // Column 3 holds a face-down card, then 30 and 16 face up; the cursor is on 16, the last
        // card.
        put(s, 3, 20, 100 + 4);
        put(s, 3, 21, 30);
        put(s, 3, 22, 16);
        s.cursorCol = 3;
        s.cursorRow = 22;
        // * picks up from the first face-up card, 30 at row 21, not from the card under the
        // cursor.
        game.press(Canvas.KEY_STAR);
        assertEquals(30, s.carriedCard);
        assertEquals(21, s.pickRow);
    }

    @Test
    public void holdingTheLeftSoftKeyShowsThePicture() {
        Game game = newGame(false);
        int seconds = game.board().playTicks;
        // While the left soft key is held, the picture colour shows at (88, 150), and playTicks
        // does not advance over three ticks.
        game.canvas.keyPressed(Game.LEFT_SOFT);
        game.step(3);
        assertEquals(0xaa3c3c, game.pixel(88, 150));
        assertEquals(seconds, game.board().playTicks);
        // After the release, one tick and paint bring back the board colour.
        game.canvas.keyReleased(Game.LEFT_SOFT);
        game.step(1);
        assertEquals(0x006400, game.pixel(88, 150));
    }

    @Test
    public void pauseAsksAndNoGoesBackToTheSameBoard() {
        Game game = newGame(false);
        Solitaire s = game.board();
        // A copy of column 6, whose row 26 holds the face-up card dealt last, to check that
        // pausing changes nothing.
        int[] pile = (int[]) s.grid[6].clone();
        // The right soft key opens the pause question, whose left label is Yes; pressing it again
        // answers No and returns to the unchanged board.
        game.press(Game.RIGHT_SOFT);
        assertTrue(((Boolean) Game.get(game.canvas, "pauseMenuShown")).booleanValue());
        assertEquals("Yes", game.canvas.leftSoftLabel);
        // The question, drawn a main corner piece below the frame's top, stands clear of the
        // small corner pieces at the frame's top and bottom.
        MenuFrame m = (MenuFrame) Game.get(game.canvas, "menu");
        int questionY = m.corner.getHeight() / 4;
        assertTrue(questionY >= m.smallCorner.getHeight() / 4);
        assertTrue(questionY + game.canvas.smallFontHeight <= m.height - m.smallCorner.getHeight() / 4);
        game.press(Game.RIGHT_SOFT);
        assertFalse(((Boolean) Game.get(game.canvas, "pauseMenuShown")).booleanValue());
        assertEquals(13, game.canvas.state);
        assertEquals(pile[26], s.grid[6][26]);
        // The phone pausing the MIDlet shows the same frame; Yes leaves for the menu.
        game.canvas.pauseGame();
        assertTrue(((Boolean) Game.get(game.canvas, "pauseMenuShown")).booleanValue());
        game.press(Game.LEFT_SOFT);
        game.until(8);
    }

    /** Lays out the last move of a game: the king of suit 0 goes up with #. */
    static void winWithPound(Game game) {
        Solitaire s = game.board();
        clearTableau(s);
        // Columns 3 to 6 of row 1 hold the queens of suits 0, 1 and 2 and the king of suit 3 (51),
        // so only the king of suit 0 (12) is missing from the foundations.
        s.grid[3][1] = 11;
        s.grid[4][1] = 25;
        s.grid[5][1] = 38;
        s.grid[6][1] = 51;
        put(s, 0, 20, 12);
        s.cursorCol = 0;
        s.cursorRow = 20;
        game.press(Canvas.KEY_POUND);
    }

    @Test
    public void aWonGameUnlocksThePictureAndFiveStartsTheNextGame() {
        Game game = newGame(true);
        winWithPound(game);
        // The last card moves to its foundation at once, and the game enters state 19 with tune 2.
        assertEquals(19, game.canvas.state);
        assertEquals(2, game.intField("currentSoundIndex"));
        // After the win sequence, the screens pass through state 7 to state 21, where the first
        // picture is unlocked and shown in the colour the pictures test finds for picture 0.
        game.step(50);
        game.until(7);
        game.until(21);
        assertEquals(1, game.canvas.gameState[10]);
        assertEquals(0xaa3c3c, game.pixel(88, 100));
        // 5 starts the next round, which shows picture 1.
        game.press(Canvas.KEY_NUM5);
        game.until(13);
        assertEquals(1, game.board().roundIndex);
        assertEquals(1, game.intField("currentPicture"));
    }

    @Test
    public void afterTheLastPictureTheFinalScreenShowsAndGamesPickAnyPicture() {
        Game game = new Game().toMenu(false);
        // The count is set both in gameState and in the pictureCount field the menu reads, so
        // Continue starts round 2 with the last picture.
        game.canvas.gameState[10] = 2;
        Game.set(game.canvas, "pictureCount", new Integer(2));
        game.choose(1);
        game.until(13);
        game.step(10);
        winWithPound(game);
        game.step(50);
        // Winning the last picture leads to state 22, sets the flag in gameState[11] and raises
        // the count to 3.
        game.until(22);
        assertEquals(1, game.canvas.gameState[11]);
        assertEquals(3, game.canvas.gameState[10]);
        game.press(Canvas.KEY_NUM5);
        game.until(8);
        // Once that flag is set, Continue may show any of the three pictures, so only the range is
        // checked.
        game.choose(1);
        game.until(13);
        int picture = game.intField("currentPicture");
        assertTrue(picture >= 0 && picture < 3);
    }
}
