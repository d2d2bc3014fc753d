/*
 * Holds the state and per-tick logic of a seven-column card game: a shuffled 52-card deck, a grid
 * of card ids for each column and row, and a screen position for each card. Each call to update
 * relays out the columns and advances the cursor's fly or bounce, a slide offset and a card-flip
 * animation. animateCursor aims the fly at the cursor slot, and paintCard draws one card,
 * narrowing it to the flip strip when useClip is set. startNewGame only fills grid and deck, so
 * they must be allocated and the screen size set before it runs. The host canvas supplies random
 * numbers, colours and the menu background.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Solitaire {

    public int moveCount;
    public int playTicks;
    public int timer;
    public Image cardImage;
    public Image symbolImage;
    public Image suitImage;
    public Image backgroundImage;
    public Image buttonImage;
    public Image highlightImage;
    public Image cursorImage;
    public Image hintImage;
    public Image winImage;
    public int carriedCard;
    public int pickCol;
    public int pickRow;
    public int cursorCol;
    public int cursorRow;
    boolean animating;
    boolean stockLeft;
    int srcCol;
    int srcRow;
    int flipCountdown;
    private int blinkPhase;
    int dealRow;
    public int screenWidth;
    public int screenHeight;
    // Card ids per column and row; values of 100 and above mark face-down cards, -1 an empty slot.
    int[][] grid;
    /**
     * Indexed by face-up card id; [0] is the x and [1] the y in pixels, both rewritten by
     * layoutCards.
     */
    int[][] cardPositions;
    /**
     * Holds card ids 0 to 51 after startNewGame; a -1 entry is skipped by countCards and
     * findTopIndex.
     */
    int[] deck;
    int deckSize;
    int columnSpacing;
    int originX;
    /**
     * Exclusive upper bound for findTopIndex's backward scan, and the deck index moved into
     * grid[1][1] when a flip there ends.
     */
    int stackTop;
    private int drawX;
    private int drawY;
    private int shiftCount;
    boolean moveForward;
    private int lastCol;
    boolean dirty;
    /**
     * Vertical step in pixels between face-up cards in a column; layoutCards lowers it when a
     * column overflows and clamps it back to 2 if it falls to 1 or less.
     */
    int rowGap;
    int targetX;
    int targetY;
    /**
     * 1 while the cursor flies toward its target, 0 while it bounces in place.
     */
    private int moveMode;
    int drawCount;
    /**
     * Cursor position in fixed point with 3 fractional bits (pixels << 3), stepped by flyDX and
     * flyDY while moveMode is 1.
     */
    int flyX;
    int flyY;
    private int flyFrames;
    private int flyDX;
    private int flyDY;
    boolean hasSelection;
    /**
     * Grows by 500 per update while wobbling, so a wobble ends after 8 updates, when it reaches
     * 4000.
     */
    int animTimer;
    boolean wobbling;
    private int bounceDir;
    private int bounceCount;
    int bounceY;
    /**
     * Counts down on each bouncing update; at 0 or below, flashPhase advances by 2 and wraps from
     * 48 to 0.
     */
    int fadeTimer;
    boolean flashing;
    int flashPhase;
    private int slideDX;
    private int slideDY;
    /**
     * Slide offset in fixed point with 5 fractional bits; drawing code shifts it right by 5.
     */
    int slideX;
    int slideY;
    private int slideFrames;
    private int sliding;
    int cardX;
    int cardY;
    private int srcIndex;
    private int cardScale;
    int cardWidthClip;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    /**
     * When true, paintCard intersects every clip with the flip strip clipX, clipY, clipW, clipH.
     */
    boolean useClip;
    public boolean ready;
    boolean paused;
    CardGameCanvas host;
    public int level;
    public int moves;
    public int[] offsets = {4, 8, 12, 16, 20, 24, 28, 32, 36};
    public int score;
    public int marginTop;
    public boolean soundEnabled;
    int bottomMargin;
    public int elapsed;
    int columns;
    // 2 while paint deals the tableau, one row a frame; 0 once the deal is done.
    int dealMode;
    boolean drawFlag;
    int roundIndex;
    int boardOffsetY;

    public Solitaire(CardGameCanvas host) {
        this.host = host;
    }

    final void startNewGame() {
        // Takes 6 by default, 9 for heights of 160 or less and 7 for 128 or less; the later test
        // wins, so a 120-pixel screen gets 7.
        columns = 6;
        if (screenHeight <= 160) columns = 9;
        if (screenHeight <= 128) columns = 7;
        cardScale = 4;
        ready = true;
        hasSelection = false;
        bounceDir = 1;
        drawCount = 0;
        deckSize = 52;
        stockLeft = true;
        // Clears a 7 by 39 region, so grid must be at least that large.
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 39; row++) {
                grid[col][row] = -1;
            }
        }
        for (int k = 0; k < 52; k++) {
            deck[k] = k;
        }
        // Shuffle by swapping random pairs
        for (int n = 0; n < 260; n++) {
            // Each of the 260 swaps picks both indices independently, so a step can swap a card
            // with itself.
            int first = host.randomInt(52);
            int second = host.randomInt(52);
            int t = deck[first];
            deck[first] = deck[second];
            deck[second] = t;
        }
    }

    /**
     * Adds card % 13 + 1 for row 1 of columns 3 to 6. For example, ids 0, 13, 25 and 51 give 1 + 1
     * + 13 + 13 = 28, and an empty -1 slot adds -1 % 13 + 1 = 0.
     */
    public final int sumRanks() {
        return grid[3][1] % 13 + 1 + grid[4][1] % 13 + 1 + grid[5][1] % 13 + 1 + grid[6][1] % 13 + 1;
    }

    /**
     * Drops all nine image references; paintBackground copes with a null background by tiling the
     * menu background instead.
     */
    public final void releaseImages() {
        cardImage = null;
        suitImage = null;
        symbolImage = null;
        cursorImage = null;
        hintImage = null;
        winImage = null;
        buttonImage = null;
        highlightImage = null;
        backgroundImage = null;
    }

    /**
     * One animation tick: relayout, wobble timer, cursor fly or bounce, slide, then the flip of
     * the card at srcCol, srcRow while animating. On flip ticks updateSlide runs twice, so a slide
     * then uses up two of its frames per tick.
     */
    void update() {
        layoutCards();
        if (wobbling) {
            animTimer += 500;
            if (animTimer >= 4000) {
                animTimer = 0;
                wobbling = false;
            }
        }
        if (moveMode == 1) {
            // Flying moves one step per tick until flyFrames runs out, then falls back to
            // bouncing.
            flyX += flyDX;
            flyY += flyDY;
            flyFrames--;
            if (flyFrames <= 0) {
                moveMode = 0;
            }
        } else if (moveMode == 0) {
            // The direction reverses every 20 ticks; starting from bounceDir 1, bounceY swings
            // between its start and 20 above it.
            if (bounceCount >= 20) {
                bounceDir = -bounceDir;
                bounceCount = 0;
            }
            bounceY += bounceDir;
            bounceCount++;
            fadeTimer--;
            if (fadeTimer <= 0) {
                flashing = true;
                flashPhase += 2;
                if (flashPhase >= 47) {
                    flashPhase = 0;
                }
            }
        }
        updateSlide();
        if (animating && srcCol >= 0 && srcRow >= 0) {
            // flipCountdown runs from 4 down to -3. The clip width follows its absolute value, so
            // the card narrows to nothing at 0 and widens again.
            if (flipCountdown == 0) {
                // Turn the card face up halfway through the flip
                if (grid[srcCol][srcRow] >= 100) {
                    grid[srcCol][srcRow] -= 100;
                }
                // A flipped card in row 20 or later also starts a 10-tick slide of -20 pixels on
                // each axis.
                if (srcRow >= 20) {
                    startSlide(-20, -20, 10);
                }
            }
            // Position lookup uses the face-up id, whether or not the +100 has been removed yet.
            srcIndex = grid[srcCol][srcRow];
            if (grid[srcCol][srcRow] >= 100) {
                srcIndex = grid[srcCol][srcRow] - 100;
            }
            cardX = cardPositions[srcIndex][0];
            cardY = cardPositions[srcIndex][1];
            cardScale = 4;
            // For an 80-pixel-wide card image, countdown 4 gives 10 * 4 * 20 / 4 / 10 = 20, so
            // clipW is 38 and clipX is cardX + 2, spanning the 40-pixel face; countdown 2 halves
            // the strip and 0 closes it.
            cardWidthClip = 10 * Math.abs(flipCountdown) * (cardImage.getWidth() >> 2) / cardScale / 10;
            clipX = cardX + cardImage.getWidth() / 4 - cardWidthClip + 2 + (slideX >> 5);
            clipY = cardY + (slideY >> 5);
            clipW = 2 * cardWidthClip - 2;
            clipH = cardImage.getHeight();
            // The flip ends at -3; the countdown is reset to 4 so the next flip starts fresh.
            if (flipCountdown <= -3) {
                flipCountdown = 4;
                animating = false;
                if (wobbling) {
                    // Sends the cursor to slot (1,1), in the same 3-bit fixed point that
                    // animateCursor aims with.
                    flyX = originX + 2 * columnSpacing + cardImage.getWidth() * 3 / 8 << 3;
                    flyY = marginTop + cardImage.getHeight() * 3 / 6 << 3;
                    cursorCol = 1;
                    cursorRow = 1;
                }
                hasSelection = false;
                wobbling = false;
                // A flip at (1,1) pins the old card's x to column 1 and puts deck[stackTop] into
                // that slot.
                if (srcCol == 1 && srcRow == 1) {
                    cardPositions[grid[1][1]][0] = originX + columnSpacing;
                    grid[1][1] = deck[stackTop];
                }
                // -1 means no card is under animation, which the guard at the top of this block
                // tests.
                srcCol = -1;
                srcRow = -1;
            } else {
                flipCountdown--;
            }
            updateSlide();
        }
    }

    // Offsets are kept in fixed point with 5 fractional bits.
    void startSlide(int dx, int dy, int frames) {
        // startSlide(-20, -20, 10) gives steps of (-20 << 5) / 10 = -64 per tick; frames must not
        // be zero.
        slideDX = (dx << 5) / frames;
        slideDY = (dy << 5) / frames;
        slideFrames = frames;
        sliding = 1;
    }

    /**
     * On the last frame the offset snaps back to zero, so a slide is a temporary displacement, not
     * a move.
     */
    private void updateSlide() {
        if (sliding == 1) {
            slideX += slideDX;
            slideY += slideDY;
            slideFrames--;
            if (slideFrames <= 0) {
                slideX = 0;
                slideY = 0;
                sliding = 0;
            }
        }
    }

    /**
     * Moves every card after row in column col down (forward) or up by 7 pixels, stopping at the
     * first -1; row itself stays put. lastCol and moveForward are set only if a card moved, and
     * the catch ends the walk if it runs past the array.
     */
    final void shiftColumn(boolean forward, int col, int row) {
        shiftCount = 1;
        try {
            lastCol = -1;
            while (grid[col][row + shiftCount] != -1) {
                if (forward) {
                    cardPositions[grid[col][row + shiftCount]][1] += 7;
                } else {
                    cardPositions[grid[col][row + shiftCount]][1] -= 7;
                }
                shiftCount++;
                moveForward = forward;
                lastCol = col;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The first pass lowers rowGap by one for the first column whose last card, searched from row
     * 38 down to 20, is face up and ends below screenHeight - bottomMargin, unless that column is
     * lastCol. The second pass recomputes the position of every face-up card from row 20 on.
     */
    final void layoutCards() {
        int startRow = 0;
        int col = 0;
        // Tighten the row gap when a column's last card reaches past the bottom margin
        while (col < 7) {
            // If rows 38 to 20 are all empty, the loop exits with row 19 and the test below reads
            // that slot.
            int row = 38;
            while (row >= 20) {
                if (grid[col][row] >= 0) {
                    break;
                }
                row--;
            }
            if (grid[col][row] < 100 && grid[col][row] >= 0) {
                if (cardPositions[grid[col][row]][1]
                        + cardImage.getHeight() > screenHeight - bottomMargin) {
                    if (lastCol != col) {
                        rowGap--;
                    }
                    break;
                }
            }
            col++;
        }
        if (rowGap <= 1) rowGap = 2;
        for (int c = 0; c < 7; c++) {
            int row2 = 20;
            while (grid[c][row2] != -1) {
                if (grid[c][row2] < 100) {
                    // firstFaceDown counts leading ids of 100 or more from row 20 up to row2;
                    // faceDown then counts the filled rows between there and row2, so the index
                    // below lands on row2's card.
                    int firstFaceDown = 0;
                    while (firstFaceDown < row2 - 20) {
                        if (grid[c][firstFaceDown + 20] < 100) break;
                        firstFaceDown++;
                    }
                    int faceDown = 0;
                    while (firstFaceDown + 20 + faceDown < row2
                            && grid[c][firstFaceDown + 20 + faceDown] != -1) {
                        faceDown++;
                    }
                    cardPositions[grid[c][firstFaceDown + 20 + faceDown]][0] = originX + c * columnSpacing;
                    // Example: rows 20 and 21 face down, 22 and 23 face up, rowGap 7. Row 23 gets
                    // y = 2 * 3 + 1 * 7 + card height + 2 * marginTop, so hidden cards step 3
                    // pixels and visible ones step rowGap.
                    cardPositions[grid[c][firstFaceDown + 20 + faceDown]][1] = firstFaceDown * 3 + faceDown * rowGap + cardImage.getHeight() + 2 * marginTop;
                }
                row2++;
            }
        }
        // The relayout above overwrites shifted positions, so a forward shift is reapplied below
        // the cursor after every relayout.
        if (moveForward) {
            shiftColumn(true, cursorCol, cursorRow);
        }
    }

    /**
     * Aims the flying cursor at the slot under cursorCol and cursorRow, or at targetX and targetY
     * while a card is carried, and sets the blink colour; it draws nothing itself.
     */
    final void animateCursor(Graphics g) {
        int extra = 0;
        if (screenHeight <= 160) {
            extra = 10;
        }
        try {
            // For an empty slot, x comes from the column; y is set only for row 20, matching
            // layoutCards' first card, and for row 1, while other rows keep the previous drawY.
            if (grid[cursorCol][cursorRow] == -1) {
                drawX = originX + columnSpacing * cursorCol;
                if (cursorRow == 20) {
                    drawY = cardImage.getHeight() + (marginTop << 1);
                }
                if (cursorRow == 1) {
                    drawY = marginTop;
                }
            } else {
                drawX = cardPositions[grid[cursorCol][cursorRow]][0];
                drawY = cardPositions[grid[cursorCol][cursorRow]][1];
            }
            if (carriedCard >= 0 && grid[pickCol][pickRow] != -1) {
                drawX = targetX;
                drawY = targetY;
            }
            // Target position in fixed point with 3 fractional bits
            int actorX = drawX + cardImage.getWidth() * 3 / 8 << 3;
            // extra adds 10 units (1.25 pixels) on screens 160 high or less.
            int actorY = (drawY + cardImage.getHeight() * 5 / 6 << 3) + extra;
            int speed = 5;
            // Re-aims only when off by more than 8 units (one pixel) on an axis. Each step is a
            // fifth of the gap, so 200 units away gives 40 per tick; steps double if flyFrames was
            // still non-zero.
            if (flyX > actorX + 8
                    || flyX < actorX - 8
                    || flyY > actorY + 8
                    || flyY < actorY - 8) {
                flyDX = (actorX - flyX) / speed;
                flyDY = (actorY - flyY) / speed;
                if (flyFrames != 0) {
                    flyDX <<= 1;
                    flyDY <<= 1;
                    flyFrames = 3;
                }
                flyFrames = speed;
                moveMode = 1;
            }
            if (carriedCard >= 0) {
                g.setColor(host.blinkColor - 13107 * Math.abs(blinkPhase));
            }
        } catch (Exception sx) {
        }
        // Values used by setColor run from 4 down to -5; after -5, blinkPhase restarts at 5 and
        // the decrement makes it 4.
        if (blinkPhase < -4) blinkPhase = 5;
        blinkPhase--;
    }

    /**
     * Returns the highest index below stackTop holding a card, or -1 if every entry there is -1 or
     * stackTop is 0 or less.
     */
    final int findTopIndex() {
        for (int i = stackTop - 1; i >= 0; i--) {
            if (deck[i] != -1) return i;
        }
        return -1;
    }

    /**
     * Counts the entries other than -1 among the first deckSize slots; this is 52 right after
     * startNewGame.
     */
    final int countCards() {
        int total = 0;
        for (int i = 0; i < deckSize; i++) {
            if (deck[i] != -1) total++;
        }
        return total;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is drawn from the screen's corner.
     */
    public final void paintBackground(Graphics g) {
        g.setColor(host.baseColor);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        } else {
            host.menu.drawTiledBackground(g);
        }
    }

    /**
     * Clips to the overlap of two rectangles; (10,0,40,60) with (30,0,20,60) gives x 30 and width
     * 20. With no overlap, the width or height comes out zero or negative.
     */
    private static void setClipIntersect(Graphics g, int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        int left = x < cx ? cx : x;
        int top = y < cy ? cy : y;
        int right = x + w < cx + cw ? x + w : cx + cw;
        int bottom = y + h < cy + ch ? y + h : cy + ch;
        g.setClip(left, top, right - left, bottom - top);
    }

    // Cards below 100 are face up (suit = card / 13, rank = card % 13); 100 and above are face down.
    void paintCard(Graphics g, int x, int y, int card) {
        int indentX = 0;
        if (card < 100 && card >= 0) {
            int shift = 3;
            int suit = card / 13;
            int rank = card - suit * 13;
            // Each card image holds two faces side by side; face-up cards are clipped to width >>
            // 1 and drawn shifted left by that half, showing the right face.
            if (useClip) {
                setClipIntersect(g, x, y, cardImage.getWidth() >> 1, cardImage.getHeight(), clipX, clipY, clipW, clipH);
            } else {
                g.setClip(x, y, cardImage.getWidth() >> 1, cardImage.getHeight());
            }
            g.drawImage(cardImage, x - (cardImage.getWidth() >> 1), y, 20);
            // Suits 0 and 3 use textColor; 1 and 2 use shadowColor.
            if (suit == 0 || suit == 3) {
                g.setColor(host.textColor);
            } else {
                g.setColor(host.shadowColor);
            }
            // symbolImage holds 14 glyph rows of height / 14; rank r is shown by drawing the image
            // r rows up inside a one-row clip. Rank 9 instead joins part of row 9 and all of row
            // 13, side by side, in each corner.
            if (rank == 9) {
                if (useClip) {
                    setClipIntersect(g, x + (cardImage.getWidth() >> 4) - 1, y + (cardImage.getHeight() >> 3), symbolImage.getWidth() >> 1, symbolImage.getHeight() / 14, clipX, clipY, clipW, clipH);
                } else {
                    g.setClip(x + (cardImage.getWidth() >> 4) - 1, y + (cardImage.getHeight() >> 3), symbolImage.getWidth() >> 1, symbolImage.getHeight() / 14);
                }
                g.fillRect(x + (cardImage.getWidth() >> 4) - 1, y + (cardImage.getHeight() >> 3), symbolImage.getWidth() >> 1, symbolImage.getHeight() / 14);
                g.drawImage(symbolImage, x + (cardImage.getWidth() >> 4) - (symbolImage.getWidth() >> 1) - 1 - 1, y + (cardImage.getHeight() >> 3) - (symbolImage.getHeight() / 14) * 9, 20);
                if (useClip) {
                    setClipIntersect(g, x + (cardImage.getWidth() >> 2) - 1, y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1, symbolImage.getWidth() >> 1, symbolImage.getHeight() / 14, clipX, clipY, clipW, clipH);
                } else {
                    g.setClip(x + (cardImage.getWidth() >> 2) - 1, y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1, symbolImage.getWidth() >> 1, symbolImage.getHeight() / 14);
                }
                // The fill is bounded by the clip just set, so only the glyph cell is painted.
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(symbolImage, x + (cardImage.getWidth() >> 2) - (symbolImage.getWidth() >> 1) - 1 - 1, y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) - (symbolImage.getHeight() / 14) * 9 + 1, 20);
                if (useClip) {
                    setClipIntersect(g, x + (cardImage.getWidth() >> 4) + (symbolImage.getWidth() - 2) - 2, y + (cardImage.getHeight() >> 3), symbolImage.getWidth(), symbolImage.getHeight() / 14, clipX, clipY, clipW, clipH);
                } else {
                    g.setClip(x + (cardImage.getWidth() >> 4) + (symbolImage.getWidth() - 2) - 2, y + (cardImage.getHeight() >> 3), symbolImage.getWidth(), symbolImage.getHeight() / 14);
                }
                g.fillRect(x + (cardImage.getWidth() >> 4) + (symbolImage.getWidth() - 2) - 2, y + (cardImage.getHeight() >> 3), symbolImage.getWidth(), symbolImage.getHeight() / 14);
                g.drawImage(symbolImage, x + (cardImage.getWidth() >> 4) + (symbolImage.getWidth() - 2) - 2, y + (cardImage.getHeight() >> 3) - (symbolImage.getHeight() / 14) * 13, 20);
                if (useClip) {
                    setClipIntersect(g, x + (cardImage.getWidth() >> 2) + (symbolImage.getWidth() - 2) - 2, y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1, symbolImage.getWidth(), symbolImage.getHeight() / 14, clipX, clipY, clipW, clipH);
                } else {
                    g.setClip(x + (cardImage.getWidth() >> 2) + (symbolImage.getWidth() - 2) - 2, y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1, symbolImage.getWidth(), symbolImage.getHeight() / 14);
                }
                g.fillRect(x + (cardImage.getWidth() >> 2) + (symbolImage.getWidth() - 2) - 2, y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1, symbolImage.getWidth(), symbolImage.getHeight() / 14);
                g.drawImage(symbolImage, x + (cardImage.getWidth() >> 2) + (symbolImage.getWidth() - 2) - 2, y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) - (symbolImage.getHeight() / 14) * 13 + 1, 20);
            } else {
                if (useClip) {
                    setClipIntersect(g, x + (cardImage.getWidth() >> 4), y + (cardImage.getHeight() >> 3), symbolImage.getWidth(), symbolImage.getHeight() / 14, clipX, clipY, clipW, clipH);
                } else {
                    g.setClip(x + (cardImage.getWidth() >> 4), y + (cardImage.getHeight() >> 3), symbolImage.getWidth(), symbolImage.getHeight() / 14);
                }
                g.fillRect(x + (cardImage.getWidth() >> 4), y + (cardImage.getHeight() >> 3), symbolImage.getWidth(), symbolImage.getHeight() / 14);
                g.drawImage(symbolImage, x + (cardImage.getWidth() >> 4), y + (cardImage.getHeight() >> 3) - (symbolImage.getHeight() / 14) * rank, 20);
                if (useClip) {
                    setClipIntersect(g, x + (cardImage.getWidth() >> 2) + (cardImage.getWidth() >> 4), y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1, symbolImage.getWidth(), symbolImage.getHeight() / 14, clipX, clipY, clipW, clipH);
                } else {
                    g.setClip(x + (cardImage.getWidth() >> 2) + (cardImage.getWidth() >> 4), y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1, symbolImage.getWidth(), symbolImage.getHeight() / 14);
                }
                g.fillRect(x + (cardImage.getWidth() >> 2) + (cardImage.getWidth() >> 4), y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) + 1, symbolImage.getWidth(), symbolImage.getHeight() / 14);
                g.drawImage(symbolImage, x + (cardImage.getWidth() >> 2) + (cardImage.getWidth() >> 4), y + (cardImage.getHeight() >> 1) + (cardImage.getHeight() >> 3) - (symbolImage.getHeight() / 14) * rank + 1, 20);
            }
            // Rank 9's wider label pushes the top suit icon one pixel further right.
            if (rank == 9) {
                shift++;
            }
            // suitImage is split into four rows of height >> 2; suit s is shown by drawing it s
            // rows up inside a one-row clip, once near the top and once near the bottom.
            if (useClip) {
                setClipIntersect(g, x + shift, y + (cardImage.getHeight() >> 3), cardImage.getWidth() >> 1, suitImage.getHeight() >> 2, clipX, clipY, clipW, clipH);
            } else {
                g.setClip(x + shift, y + (cardImage.getHeight() >> 3), cardImage.getWidth() >> 1, suitImage.getHeight() >> 2);
            }
            g.drawImage(suitImage, x + (cardImage.getWidth() >> 1) - (cardImage.getWidth() >> 3) - suitImage.getWidth() + shift, y + (cardImage.getHeight() >> 3) - (suitImage.getHeight() >> 2) * suit, 20);
            if (useClip) {
                setClipIntersect(g, x + (cardImage.getWidth() >> 4), y + cardImage.getHeight() - (cardImage.getHeight() >> 3) - (suitImage.getHeight() >> 2) - 1, cardImage.getWidth() >> 1, suitImage.getHeight() >> 2, clipX, clipY, clipW, clipH);
            } else {
                g.setClip(x + (cardImage.getWidth() >> 4), y + cardImage.getHeight() - (cardImage.getHeight() >> 3) - (suitImage.getHeight() >> 2) - 1, cardImage.getWidth() >> 1, suitImage.getHeight() >> 2);
            }
            g.drawImage(suitImage, x + (cardImage.getWidth() >> 4), y + cardImage.getHeight() - (cardImage.getHeight() >> 3) - (suitImage.getHeight() >> 2) * suit - (suitImage.getHeight() >> 2) - 1, 20);
        } else if (card >= 100) {
            if (useClip) {
                setClipIntersect(g, x, y, cardImage.getWidth() >> 1, cardImage.getHeight(), clipX, clipY, clipW, clipH);
            } else {
                g.setClip(x, y, cardImage.getWidth() >> 1, cardImage.getHeight());
            }
            // Drawn unshifted, so a face-down card shows the left face of the image.
            g.drawImage(cardImage, x, y, 20);
        }
        // Restores the full-screen clip so later drawing is unaffected.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
