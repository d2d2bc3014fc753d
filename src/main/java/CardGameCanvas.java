/*
 * Runs a card game as a state machine on a canvas. setState frees the old screen's images and
 * loads what the new state needs, tick advances that state's logic from the key flags, and paint
 * draws it, all three branching on state. stateTicks, reset by setState, times most transitions.
 * Setting loadScreenPending before setState routes control through state 7, which after a few
 * ticks sets up the stored returnState. Fonts, text table and colours load in steps during state
 * 1, so text can be drawn only after those steps. Card play in state 13 edits the board's grid,
 * deck and cardPositions, and paint draws from those same arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * tick and paint read board and menu, which only init creates, so init has to run before either is
 * first called.
 */
public final class CardGameCanvas extends BaseCanvas
{

    // sound system
    private boolean soundEnabled;
    /**
     * Checked by playSound, which starts a track only when this is 1 and soundEnabled is true;
     * state 6 loads it from gameState[3] and uses 1 when that is 0.
     */
    private int soundMode;
    /**
     * Index into sounds of the track last started, or -1 when none; playSound compares against it
     * so requesting the running track does not restart it.
     */
    private int currentSoundIndex;
    /**
     * Four players filled at load step 5; playSound starts indices 0 and 3 with playLooped(-1) and
     * indices 1 and 2 with playLooped(1).
     */
    private MidiPlayer sounds[];

    // screen stack / load-to state
    private int returnState;
    /**
     * When set, the next setState enters state 7 instead, keeps the requested state in returnState
     * and clears the flag; state 7's tick later calls setState(returnState), which then does the
     * real setup.
     */
    private boolean loadScreenPending;

    // small font resources
    private Image smallFont;
    /**
     * Second glyph strip of the small font, used by drawText for font types 12 and 20.
     */
    private Image smallFontHighlight;
    /**
     * Advance width per character, indexed by the low byte of the char; characters absent from the
     * font data keep width 0, so they neither draw visibly nor advance.
     */
    private byte[] smallCharWidths;
    private byte smallSpaceWidth;
    /**
     * Also the height of each glyph row in the strip image, so the k-th glyph listed in the data
     * sits k * smallFontHeight pixels down.
     */
    public byte smallFontHeight;
    /**
     * Vertical position of each glyph in the strip; drawText draws the strip shifted up by this so
     * only that glyph falls inside its one-row clip. Space gets 8000, which moves the whole strip
     * out of the clip.
     */
    private short smallCharOffsets[];

    // big font resources
    private Image bigFont;
    /**
     * Used by drawText for every big font type other than 0.
     */
    private Image bigFontHighlight;
    private byte[] bigCharWidths;
    /**
     * Same layout as smallCharOffsets, for the big strip.
     */
    private short bigCharOffsets[];
    private byte bigSpaceWidth;
    public byte bigFontHeight;

    // menu layout / scrolling
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    /**
     * Number of menu rows drawn at once, computed by setupMenu from the menu height and capped at
     * the item count.
     */
    private int visibleItemCount;
    /**
     * Index into menuItems of the highlighted row; tick keeps it between scrollTop and scrollTop +
     * visibleItemCount - 1.
     */
    private int selectedItem;
    /**
     * Index of the first item shown; drawMenuItems draws its blinking arrows when items lie above
     * or below the window that starts here.
     */
    private int scrollTop;
    /**
     * Y of the first visible row, chosen so the block of rows is centred in the menu rectangle.
     */
    private int firstItemY;
    /**
     * Vertical distance between row tops: itemHeight plus itemSpacing.
     */
    private int itemPitch;
    /**
     * Extra pixels between characters for menu text, passed as the spacing argument to
     * measureText, truncateText and drawText.
     */
    private int textOffset;
    /**
     * Font type of the highlighted row; 4 makes drawText use the big highlight strip.
     */
    private int selectedFontId;
    /**
     * Font type of the other rows; 0 is the plain big strip, and the checks fontId <= 4 therefore
     * pick big widths.
     */
    private int fontId;
    private int itemSpacing;
    private int textAlign;
    private int itemHeight;
    /**
     * Full width of each item before any cutting; a value above menuWidth marks an item that is
     * shown with an ellipsis, or scrolled when selected.
     */
    private int itemWidths[];
    /**
     * Left x of each item after alignment, computed from the possibly cut text.
     */
    private int itemX[];
    private int itemPadY[];
    /**
     * Texts shown in the menu; tick rewrites the sound row in place when it is toggled.
     */
    private String menuItems[];
    /**
     * Ticks since the marquee started or last reversed; scrolling waits until it passes
     * scrollHoldTicks.
     */
    private int scrollTicks;
    /**
     * Width of "W" in the menu font, used as extra slack at the end of a marquee and as the margin
     * when cutting the scrolled row.
     */
    private int wCharWidth;
    /**
     * Pixels the marquee moves per tick; its sign flips at each end.
     */
    private int scrollStep;
    /**
     * Horizontal offset of the selected overlong item, 0 or negative; truncateText and
     * drawMenuItems drop the characters it pushes left of the row start.
     */
    private int scrollPixel;
    private int scrollSpeed = 2;
    private int scrollHoldTicks = 12;
    /**
     * Count of rows revealed so far; drawMenuItems stops after row scrollPauseCount, and tick
     * raises it until every visible row shows.
     */
    private int scrollPauseCount;
    /**
     * Post-decremented each tick; a row is revealed when it was already below 0, then it reloads
     * from scrollDelay, so with scrollDelay 2 the values 2, 1, 0, -1 give one row every 4 ticks.
     */
    private int scrollDelayCounter;
    private int scrollDelay = 2;

    // text table
    private String[] textTable;
    /**
     * Per text id, a 16-bit value built from the byte before and the byte after the id in the text
     * file; wrapTextById takes its low bits masked with 0xfc as the font and its high byte as
     * per-character spacing.
     */
    private int[] textInfo;
    private DataReader textReader;

    // screen images
    private Image screenImage;
    /**
     * Main image of the current screen; setState clears it, and states 13, 16, 17 and 21 load a
     * picture named G0 plus a number into it.
     */
    private Image titleImage;
    /**
     * Second image of the current screen; what it holds depends on the state, such as the title
     * graphic, the gallery arrows or the moving image of state 22.
     */
    private Image flashImage;
    /**
     * This and the colour fields below are filled from the C data file at load step 3.
     */
    public int baseColor;
    private int frameColor;
    private int borderColor;
    private int accentColor;
    public int shadowColor;
    public int textColor;
    public int blinkColor;
    public int smallFrameColor;
    public int bevelColor1;
    public int bevelColor2;
    public int bevelColor3;
    public int bevelColor4;
    public int outsideFrameColor;
    public int statusBarColor;
    /**
     * First text line shown by the scrolling text screens; setState resets it to 0.
     */
    private int listScrollOffset;
    /**
     * Ticks since the last setState, incremented at the top of tick; most timed transitions
     * compare against it.
     */
    private int stateTicks;
    /**
     * Next step of the state 1 loading sequence; paint shows it as a progress bar.
     */
    private int loadStep;
    /**
     * Height of the bar state 7 paints at the bottom; set to 16 at load step 3.
     */
    private int footerHeight;
    public String leftSoftLabel;
    public String rightSoftLabel;
    /**
     * When true, paint ends with menu.drawTexts over the screen; setState sets it and several
     * states switch it off again.
     */
    private boolean overlayVisible;
    /**
     * Five-character name built at load step 0 and mirrored into gameState[4] to gameState[8] as
     * char codes.
     */
    private StringBuffer highScoreName;
    /**
     * Wrapped lines used by the text screens and the in-game pause box; setState clears it.
     */
    private String textLines[];
    /**
     * Number of pictures unlocked, stored in gameState[10]; state 17 raises it after a completed
     * game.
     */
    private int pictureCount;
    /**
     * Zero-based index of the picture shown; image names use currentPicture + 1.
     */
    private int currentPicture;
    /**
     * True while the in-game or end-of-game overlay is up; tick then reacts only to select and
     * back.
     */
    private boolean pauseMenuShown;
    private int titleImageX;
    private int titleImageY;
    /**
     * The card board. Its grid holds card values 0 to 51 (rank = value % 13, suit = value / 13), a
     * value plus 100 for a face-down card, and -1 for an empty slot.
     */
    private Solitaire board;
    /**
     * Copy of gameState[17] to gameState[306], taken when a saved game is continued from the menu.
     */
    private int[] savedState;
    /**
     * Small font height plus 4, the line step for wrapped small text.
     */
    public int lineSpacing;
    private int titleDrawY;
    /**
     * Set on entering state 13 so paint draws the tiled background once.
     */
    private boolean menuNeedsRedraw;
    public MenuFrame menu;
    /**
     * Action code for each main-menu row, so tick dispatches on the action and not on the row
     * index, which shifts when the optional third row is missing.
     */
    private int menuActions[];
    /**
     * Positions of the four sparkle images of state 3; the arrays exist only when the FLASH image
     * loaded.
     */
    private int[] flashX;
    private int[] flashY;

    /**
     * Creates board and menu before entering state 3, the first screen, because later states and
     * paint read both.
     */
    public final void init()
    {
        currentSoundIndex = -1;
        board = new Solitaire(this);
        menu = new MenuFrame(this);
        setState(3);
    }

    /**
     * With mode -1 both labels come from the text table, where an id of -1 means an empty label;
     * any other mode blanks both. Text ids need loadTextTable to have run, so callers during
     * loading pass -1.
     */
    private void setSoftKeys(int leftLabelId, int rightLabelId, int mode)
    {
        if (mode == -1)
        {
            if (leftLabelId == -1)
                leftSoftLabel = "";
            else
                leftSoftLabel = getText(leftLabelId);
            if (rightLabelId == -1)
                rightSoftLabel = "";
            else
                rightSoftLabel = getText(rightLabelId);
        } else
        {
            leftSoftLabel = "";
            rightSoftLabel = "";
        }
    }

    /**
     * Loads the small (FS) and big (FB) fonts. Each data file starts with the space width and
     * glyph height, then pairs of character code and width until a byte of -1, with glyphs stacked
     * top to bottom in the strip image in that order. Because -1 ends the list, code 255 can never
     * receive a glyph.
     */
    private void loadFonts()
    {
        smallFont = loadImage("FS1");
        smallFontHighlight = loadImagePair("FS1", "FS2");
        DataReader d = openData("FS");
        smallSpaceWidth = d.readByte();
        smallFontHeight = d.readByte();
        smallCharWidths = new byte[256];
        lineSpacing = smallFontHeight + 4;
        smallCharOffsets = new short[256];
        for (int i = 0; i < 256; i++)
            smallCharWidths[i] = 0;

        int code;
        byte charId;
        int y = 0;
        // Example: with height 10, the first code listed gets offset 0, the second 10, the third
        // 20.
        while ((charId = d.readByte()) != -1)
        {
            // Masking to 0..255 makes codes from 128 up index the tables instead of going
            // negative.
            code = charId & 0xff;
            smallCharWidths[code] = d.readByte();
            smallCharOffsets[code] = (short) y;
            y += smallFontHeight;
        }
        // Space is not taken from the pairs list: it gets the header width and offset 8000, so it
        // advances the pen without drawing anything.
        smallCharWidths[32] = smallSpaceWidth;
        smallCharOffsets[32] = 8000;
        bigFont = loadImage("FB1");
        bigFontHighlight = loadImagePair("FB1", "FB2");
        d = openData("FB");
        bigSpaceWidth = d.readByte();
        bigFontHeight = d.readByte();
        bigCharWidths = new byte[256];
        bigCharOffsets = new short[256];
        for (int i = 0; i < 256; i++)
            bigCharWidths[i] = 0;

        y = 0;
        while ((charId = d.readByte()) != -1)
        {
            code = charId & 0xff;
            bigCharWidths[code] = d.readByte();
            bigCharOffsets[code] = (short) y;
            y += bigFontHeight;
        }
        bigCharWidths[32] = bigSpaceWidth;
        bigCharOffsets[32] = 8000;
    }

    /**
     * Stores the menu rectangle, resets selection and scroll, and precomputes each item's full
     * width and aligned x. Rows are fixed here to the big font, centred, with 1 px between rows.
     * Must run after loadFonts, because all measuring uses the big widths.
     */
    private void setupMenu(int menuX, int menuY, int menuWidth, int menuHeight, String menuItems[], 
            int displayType, int leftSpacing, int rightSpacing, int menuVariant, int textAlignType, int topSpacing, 
            int bottomSpacing)
    {
        this.menuX = menuX;
        this.menuY = menuY;
        this.menuWidth = menuWidth;
        this.menuHeight = menuHeight;
        textOffset = 0;
        fontId = 0;
        selectedFontId = 4;
        itemSpacing = 1;
        this.menuItems = menuItems;
        textAlign = 1;
        itemX = null;
        itemPadY = null;
        itemWidths = null;
        itemHeight = bigFontHeight;
        itemPitch = itemHeight + itemSpacing;
        scrollPauseCount = 0;
        scrollDelayCounter = scrollDelay;
        // Measured once here; drawMenuItems and the marquee in tick both use it.
        wCharWidth = measureText("W", textOffset, fontId <= 4);
        scrollStep = scrollSpeed;
        scrollPixel = 0;
        scrollTicks = 0;
        selectedItem = 0;
        visibleItemCount = 0;
        scrollTop = 0;
        itemX = new int[this.menuItems.length];
        itemPadY = new int[this.menuItems.length];
        itemWidths = new int[this.menuItems.length];
        // Rows that fit after two row heights are kept free for the arrows: menuHeight 100,
        // itemHeight 12 and itemPitch 13 give (100 - 24) / 13 = 5 rows.
        visibleItemCount = this.menuHeight - (itemHeight << 1);
        visibleItemCount /= itemPitch;
        visibleItemCount = visibleItemCount >= this.menuItems.length ? this.menuItems.length : visibleItemCount;
        // If only one item would be left out, all items are shown rather than adding arrows; with
        // 6 items the 5 rows above become 6.
        if (visibleItemCount + 1 == this.menuItems.length)
            visibleItemCount = this.menuItems.length;
        // Centres the rows: with 6 rows of pitch 13, spacing 1 and height 100, the top gap is (100
        // - 78 + 1) >> 1 = 11.
        firstItemY = this.menuY + (((this.menuHeight - visibleItemCount * itemPitch) + itemSpacing) >> 1);
        for (int i = 0; i < this.menuItems.length; i++)
        {
            String itemText = this.menuItems[i];
            int ellipsisWidth = measureText("...", textOffset, fontId <= 4);
            itemWidths[i] = measureText(itemText, textOffset, fontId <= 4);
            // Overlong items are cut to fit with "...", and the cut text is what gets aligned;
            // itemWidths keeps the full width so the marquee knows the true length.
            if (itemWidths[i] >= this.menuWidth)
                itemText = truncateText(itemText, 0, textOffset, fontId, this.menuWidth - ellipsisWidth) + "...";
            System.out.println("menuItemStrLen[i] " + itemWidths[i] + "   -  " + this.menuWidth + " - " + 
                    (this.menuWidth - ellipsisWidth) + "  : " + itemText);
            // Alignment 1 centres, 2 right-aligns, anything else left-aligns at menuX.
            if (textAlign == 1)
                itemX[i] = this.menuX + ((this.menuWidth - measureText(itemText, textOffset, true)) >> 1);
            else if (textAlign == 2)
                itemX[i] = (this.menuX + this.menuWidth) - measureText(itemText, textOffset, true);
            else
                itemX[i] = this.menuX;
            itemPadY[i] = 5;
        }

        // Keeps the selection inside the list and, if it lies below the window, scrolls so it is
        // visible without blank rows at the end.
        if (selectedItem >= this.menuItems.length)
            selectedItem = 0;
        if (selectedItem >= visibleItemCount)
        {
            scrollTop = selectedItem;
            if (scrollTop + visibleItemCount >= this.menuItems.length)
                scrollTop = this.menuItems.length - visibleItemCount;
        }
    }

    /**
     * Draws the rows of the visible window, the selected one in selectedFontId. A row appears only
     * after tick has revealed it, and the return at the first unrevealed row also skips the scroll
     * arrows until all rows are revealed. Non-selected overlong rows show the ellipsis form; the
     * selected one is cut at the marquee offset.
     */
    private void drawMenuItems(Graphics g)
    {
        int ellipsisWidth = 0;
        for (int i = 0; i < visibleItemCount; i++)
        {
            int itemIndex = scrollTop + i;
            int itemY = firstItemY + i * itemPitch;
            String itemText = menuItems[itemIndex];
            // With scrollPauseCount 0 only the first row is drawn; each reveal step in tick adds
            // the next.
            if (i > scrollPauseCount)
                return;
            int itemScrollPixel = 0;
            if (itemWidths[itemIndex] > menuWidth)
                if (itemIndex == selectedItem)
                {
                    // Finds where the first character that is not scrolled off starts: with widths
                    // 5 and scrollPixel -7 the walk goes -7, -2, 3, so the text is drawn 3 px
                    // right of itemX, matching the characters truncateText keeps.
                    int scrollX = scrollPixel;
                    // first character position that is not scrolled off to the left
                    itemScrollPixel = 0;
                    int textLength;
                    if ((textLength = itemText.length()) > 0)
                        for (int k = 0; k < textLength; k++)
                        {
                            int step = (fontId <= 4 ? bigCharWidths : smallCharWidths)[itemText.charAt(k) & 0xff] + textOffset;
                            if (scrollX >= 0)
                            {
                                itemScrollPixel = scrollX;
                                break;
                            }
                            scrollX += step;
                        }

                    // The width limit keeps a W-width margin in place of the ellipsis.
                    itemText = truncateText(menuItems[itemIndex], scrollPixel, textOffset, fontId, menuWidth - wCharWidth);
                } else
                {
                    ellipsisWidth = measureText("...", textOffset, fontId <= 4);
                    itemText = truncateText(itemText, 0, textOffset, fontId, menuWidth - ellipsisWidth) + "...";
                }
            if (itemIndex == selectedItem)
                drawText(g, itemText, itemX[itemIndex] + itemScrollPixel, itemY, textOffset, selectedFontId, 0, 0);
            else
                drawText(g, itemText, itemX[itemIndex], itemY, textOffset, fontId, 0, 0);
        }

        // The arrows blink, since stateTicks & 7 exceeds 3 on four ticks out of eight. The "{"
        // glyph goes one row above the first row when items are hidden above, "}" just below the
        // last row when items are hidden below.
        if (scrollTop > 0 && (stateTicks & 7) > 3)
            drawText(g, "{", menuX + (((menuWidth - measureText("{", textOffset, fontId <= 4)) >> 1)), firstItemY - itemHeight, 0, fontId, 0, 0);
        if (scrollTop + visibleItemCount < menuItems.length && (stateTicks & 7) > 3)
            drawText(g, "}", menuX + (((menuWidth - measureText("}", textOffset, fontId <= 4)) >> 1)), firstItemY + visibleItemCount * itemPitch - itemSpacing, 0, fontId, 0, 0);
    }

    /**
     * Returns the characters that start at or right of position 0 and still fit in availableWidth,
     * where the first one starts at x and each advances by its width plus spacing. Characters left
     * of 0 are dropped, and the run stops at the first one that would overflow. Example: widths 5,
     * x = -7, availableWidth 12: two characters are skipped, the next two fit (12 - 5 - 5 = 2),
     * and the fifth would leave -3, so two are returned.
     */
    private String truncateText(String text, int x, int spacing, int fontType, int availableWidth)
    {
        byte[] fontWidths;
        // Font types up to 4 use the big widths, as in drawText.
        if (fontType <= 4)
            fontWidths = bigCharWidths;
        else
            fontWidths = smallCharWidths;
        String visible = "";
        int textLength;
        if ((textLength = text.length()) <= 0)
            return "";
        for (int k = 0; k < textLength; k++)
        {
            char c;
            int charWidth = fontWidths[(c = text.charAt(k)) & 0xff] + spacing;
            if (x >= 0)
            {
                availableWidth -= charWidth;
                if (availableWidth < 0)
                    break;
                visible += c;
            }
            x+=charWidth;
        }

        return visible;
    }

    /**
     * Fills textTable and textInfo from the T_EN file: a count byte, then per entry a byte for the
     * low half of textInfo, the text id, the high byte, and the text itself. Ids run 0 to 255, so
     * a repeated id overwrites the earlier entry and unlisted ids stay null. Only entry 203 has
     * <VER> replaced here; the wrap methods replace it for other texts as they wrap.
     */
    private void loadTextTable(boolean force)
    {
        textTable = new String[256];
        textInfo = new int[256];
        textReader = openData("T_EN");
        int count = textReader.readByte() & 0xff;
        for (int i = 0; i < count; i++)
        {
            int low = textReader.readByte() & 0xff;
            int textId = textReader.readByte() & 0xff;
            // Example: low byte 4 and high byte 2 store 2 << 8 | 4 = 516.
            textInfo[textId] = (textReader.readByte() & 0xff) << 8 | low;
            // characters are stored inverted (255 - c) and zero-terminated
            String text = "";
            int ch;
            do
            {
                // Reads data and pos directly rather than through readByte, leaving pos just past
                // the terminating zero for the next entry.
                if ((ch = textReader.data[textReader.pos++] & 0xff) != 0)
                {
                    ch = 255 - ch;
                    text += (char) ch;
                }
            } while (ch != 0);
            textTable[textId] = text;
            if (textId == 203)
            {
                String source = textTable[textId];
                String replaced = "";
                for (int k = 0; k < source.length(); k++)
                {
                    char c;
                    if ((c = source.charAt(k)) == '<')
                    {
                        // Matches exactly <VER>; any other '<' is copied unchanged. k += 4 plus
                        // the loop's own k++ steps past all five characters.
                        if (source.charAt(k + 1) == 'V' && source.charAt(k + 2) == 'E' && source.charAt(k + 3) == 'R'
                                && source.charAt(k + 4) == '>')
                        {
                            replaced += versionString;
                            k += 4;
                        } else
                        {
                            replaced += c;
                        }
                    } else
                    {
                        replaced += c;
                    }
                }
                textTable[textId] = replaced;
            }
        }
    }

    /**
     * Returns null for ids the text file did not define.
     */
    private String getText(int textId)
    {
        return textTable[textId];
    }

    /**
     * Draws text glyph by glyph from a font strip. fontType above 4 uses the small font, with the
     * highlight strip for 12 and 20; 4 or below uses the big font, with the plain strip only for
     * 0. The clip is left set to the text row on return, so callers that draw more afterwards set
     * it again. An empty string draws nothing and leaves the clip unchanged.
     */
    public final void drawText(Graphics graphics, String text, int startX, int startY, int spacing,
            int fontType, int placement,int freeSpace)
    {
        Image fontImage = smallFont;
        byte fontHeight = smallFontHeight;
        byte[] charWidths = smallCharWidths;
        short charOffsets[] = smallCharOffsets;
        int textLength;
        if ((textLength = text.length()) <= 0)
            return;
        if (fontType > 4)
        {
            if (fontType == 12 || fontType == 20)
                fontImage = smallFontHighlight;
        } else
        {
            fontHeight = bigFontHeight;
            charWidths = bigCharWidths;
            charOffsets = bigCharOffsets;
            if (fontType == 0)
                fontImage = bigFont;
            else
                fontImage = bigFontHighlight;
        }
        // X is kept in 12-bit fixed point, so extra spacing can be fractional. spacing is added
        // as whole pixels per character and may be negative to tighten text.
        int extraSpacing = spacing << 12;
        // placement 1 centres the text in freeSpace (half of it), 2 right-aligns it, and 3 spreads
        // freeSpace over the gaps between characters.
        if (placement == 1)
            startX += freeSpace >> 1;
        else 
        if (placement == 2)
            startX += freeSpace;
        else 
        if (placement == 3 && textLength > 1)
        {
            // Example: freeSpace 10 over 6 characters gives (10 << 12) / 5, exactly 2 px per gap;
            // over 4 characters it is 10/3 px, and the 12-bit fraction spreads the remainder
            // across the gaps.
            extraSpacing += (freeSpace << 12) / (textLength - 1);
            // Clamping at 0 means placement 3 never makes characters overlap, even with negative
            // freeSpace or spacing.
            if (extraSpacing < 0)
                extraSpacing = 0;
        }
        int currentX = startX << 12;
        // The clip is one glyph row high and the full screen wide, so of each strip drawn below
        // only the current glyph's row is visible.
        graphics.setClip(0, startY, screenWidth, fontHeight);
        for (int k = 0; k < textLength; k++)
        {
            int charId = text.charAt(k) & 0xff;
            // Anchor 20 is Graphics.TOP | LEFT; shifting the strip up by the glyph's offset puts
            // that glyph's row at startY.
            graphics.drawImage(fontImage, currentX >> 12, startY - charOffsets[charId], 20);
            currentX += (charWidths[charId] << 12) + extraSpacing;
        }

    }

    /**
     * Splits text id textId into lines no wider than maxLineWidth where possible, using the font
     * and spacing stored in textInfo unless fontOverride is given. Width is tested only at spaces,
     * at the last character and at a "\N" pair, and an overflow breaks at the previous space, so
     * one word longer than the limit stays on a line of its own. The first loop only counts lines
     * to size the array; the second repeats the same decisions and fills it, so the two loops must
     * branch identically.
     */
    private String[] wrapTextById(int textId, int maxLineWidth, int fontOverride)
    {
        int spacingInfo = textInfo[textId];
        // Without an override the font comes from the low bits of textInfo masked with 0xfc.
        if (fontOverride == -1)
            fontOverride = spacingInfo & 0xfc;
        int charSpacingAmount = spacingInfo >> 8;
        byte[] charWidths = smallCharWidths;
        String text = textTable[textId];
        // Font values below 8 measure with the big widths.
        if (fontOverride < 8)
            charWidths = bigCharWidths;
        String processedText = "";
        // Every <VER> is replaced with versionString before measuring, so the lines hold the final
        // text.
        for (int i = 0; i < text.length(); i++)
        {
            char ch;
            if ((ch = text.charAt(i)) == '<')
            {
                if (text.charAt(i + 1) == 'V' && text.charAt(i + 2) == 'E' && text.charAt(i + 3) == 'R'
                        && text.charAt(i + 4) == '>')
                {
                    processedText += versionString;
                    i += 4;
                } else
                {
                    processedText += ch;
                }
            } else
            {
                processedText += ch;
            }
        }

        text = processedText;
        int textLength = processedText.length();
        int currentLineWidth = 0; 
        int lineCount = 0; 
        int lastSpaceIndex = -1; 
        int lastSpaceWidth = 0; 
        boolean lineTooLong = false; 
        String lines[] = null; 
        int lineIndex = 0; 
        // first pass counts the lines, "\N" forces a line break
        for (int i = 0; i < textLength; i++)
        {
            char ch = text.charAt(i);
            int charWidth = charWidths[ch & 0xff];
            if (ch == ' ')
            {
                if (lastSpaceIndex != -1)
                {
                    // Overflow found at a space breaks at the previous space; i is set back so the
                    // loop resumes just after it and rescans the word that overflowed.
                    if (currentLineWidth > maxLineWidth)
                    {
                        lineTooLong = true;
                        i = lastSpaceIndex;
                        currentLineWidth = lastSpaceWidth;
                        lastSpaceIndex = -1;
                    } else
                    {
                        lastSpaceIndex = i;
                        lastSpaceWidth = currentLineWidth;
                    }
                } else
                {
                    lastSpaceIndex = i;
                    lastSpaceWidth = currentLineWidth;
                }
            } else
            if (i == textLength - 1)
            {
                // No space follows the last character, so its overflow is tested here and can
                // still move the final word to a new line.
                if (lastSpaceIndex != -1 && currentLineWidth + charWidth > maxLineWidth)
                {
                    lineTooLong = true;
                    i = lastSpaceIndex;
                    currentLineWidth = lastSpaceWidth;
                    lastSpaceIndex = -1;
                }
            }
            else if (ch == '\\' && i < textLength - 1 && text.charAt(i + 1) == 'N')
                if (currentLineWidth > maxLineWidth && lastSpaceIndex != -1)
                {
                    // A "\N" pair forces a break; if the line has already overflowed, the earlier
                    // space break is taken first and the pair is met again on the rescan.
                    lineTooLong = true;
                    i = lastSpaceIndex;
                    currentLineWidth = lastSpaceWidth;
                    lastSpaceIndex = -1;
                } else
                {
                    // Otherwise the line ends here and i++ skips the N, so neither the backslash
                    // nor the N appears in any line.
                    lineTooLong = true;
                    i++;
                    lastSpaceIndex = -1;
                }
            // A break, or the last index, ends a line and restarts the width at 0; otherwise the
            // character's width is added. Spacing is added after every character, including the
            // one that ended a line.
            if (!lineTooLong && i != textLength - 1)
            {
                currentLineWidth += charWidth;
            } else
            {
                lineCount++;
                currentLineWidth = 0;
                lineTooLong = false;
            }
            currentLineWidth += charSpacingAmount;
        }

        // Empty text gives zero lines and an empty array.
        lines = new String[lineCount];
        currentLineWidth = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int splitPoint = 0; 
        lastSpaceIndex = -1;
        lastSpaceWidth = 0;
        lineTooLong = false;
        String tempLine = "";
        // second pass builds the lines
        for (int i = 0; i < textLength; i++)
        {
            char ch = text.charAt(i);
            int charWidth = charWidths[ch & 0xff];
            if (ch == ' ')
            {
                if (lastSpaceIndex != -1)
                {
                    if (currentLineWidth > maxLineWidth)
                    {
                        lineTooLong = true;
                        // segmentStart is the index in text where the current line began, so
                        // cutting tempLine to lastSpaceIndex - segmentStart characters keeps the
                        // line up to just before that space; the next line starts at splitPoint,
                        // one past it.
                        splitPoint = lastSpaceIndex + 1;
                        segmentEnd = lastSpaceIndex - 1;
                        i = lastSpaceIndex;
                        currentLineWidth = lastSpaceWidth;
                        lastSpaceIndex = -1;
                        tempLine = tempLine.substring(0, (segmentEnd - segmentStart) + 1);
                    } else
                    {
                        lastSpaceIndex = i;
                        lastSpaceWidth = currentLineWidth;
                    }
                } else
                {
                    lastSpaceIndex = i;
                    lastSpaceWidth = currentLineWidth;
                }
            } else
            if (i == textLength - 1)
            {
                if (lastSpaceIndex != -1 && currentLineWidth + charWidth > maxLineWidth)
                {
                    lineTooLong = true;
                    splitPoint = lastSpaceIndex + 1;
                    segmentEnd = lastSpaceIndex - 1;
                    i = lastSpaceIndex;
                    currentLineWidth = lastSpaceWidth;
                    lastSpaceIndex = -1;
                    tempLine = tempLine.substring(0, (segmentEnd - segmentStart) + 1);
                }
            }
            else if (ch == '\\' && i < textLength - 1 && text.charAt(i + 1) == 'N')
                if (currentLineWidth > maxLineWidth && lastSpaceIndex != -1)
                {
                    lineTooLong = true;
                    splitPoint = lastSpaceIndex + 1;
                    segmentEnd = lastSpaceIndex - 1;
                    i = lastSpaceIndex;
                    currentLineWidth = lastSpaceWidth;
                    lastSpaceIndex = -1;
                    tempLine = tempLine.substring(0, (segmentEnd - segmentStart) + 1);
                } else
                {
                    lineTooLong = true;
                    // After a "\N" the next line starts two characters on, past the backslash and
                    // the N.
                    splitPoint = i;
                    splitPoint += 2;
                    i++;
                    lastSpaceIndex = -1;
                }
            // When a line ends on a break the current character (the space or the backslash) is
            // not added; at the last index with no break it is appended before the line is stored.
            if (lineTooLong || i == textLength - 1)
            {
                if (!lineTooLong)
                    tempLine = tempLine + ch;
                lines[lineIndex] = tempLine;
                lineIndex++;
                currentLineWidth = 0;
                lineTooLong = false;
                segmentStart = splitPoint;
                tempLine = "";
            } else
            {
                tempLine = tempLine + ch;
                currentLineWidth += charWidth;
            }
            currentLineWidth += charSpacingAmount;
        }

        return lines;
    }

    /**
     * Same two-pass wrapping as wrapTextById, for a given string whose font type and per-character
     * spacing are passed in; the spacing may be negative, as states 14 and 15 pass -1 on narrow
     * screens. Font types below 8 measure with the big widths.
     */
    private String[] wrapText(String text, int maxLineWidth, int fontType, int unused, int charSpacingAmount)
    {
        byte[] charWidths = smallCharWidths;
        if (fontType < 8)
            charWidths = bigCharWidths;
        String processedText = "";
        for (int i = 0; i < text.length(); i++)
        {
            char ch;
            if ((ch = text.charAt(i)) == '<')
            {
                if (text.charAt(i + 1) == 'V' && text.charAt(i + 2) == 'E' && text.charAt(i + 3) == 'R'
                        && text.charAt(i + 4) == '>')
                {
                    processedText += versionString;
                    i += 4;
                } else
                {
                    processedText += ch;
                }
            } else
            {
                processedText += ch;
            }
        }

        boolean lineTooLong = false;
        text = processedText;
        int textLength = processedText.length();
        int currentLineWidth = 0; 
        int lineCount = 0; 
        int lastSpaceIndex = -1; 
        int lastSpaceWidth = 0; 
        String lines[] = null; 
        int lineIndex = 0; 
        // first pass counts the lines, "\N" forces a line break
        for (int i = 0; i < textLength; i++)
        {
            char ch = text.charAt(i);
            // Widths come from the table chosen above; spacing is added separately at the end of
            // each step.
            int charWidth = charWidths[ch & 0xff];
            if (ch == ' ')
            {
                if (lastSpaceIndex != -1)
                {
                    if (currentLineWidth > maxLineWidth)
                    {
                        lineTooLong = true;
                        i = lastSpaceIndex;
                        currentLineWidth = lastSpaceWidth;
                        lastSpaceIndex = -1;
                    } else
                    {
                        lastSpaceIndex = i;
                        lastSpaceWidth = currentLineWidth;
                    }
                } else
                {
                    lastSpaceIndex = i;
                    lastSpaceWidth = currentLineWidth;
                }
            } else
            if (i == textLength - 1)
            {
                if (lastSpaceIndex != -1 && currentLineWidth + charWidth > maxLineWidth)
                {
                    lineTooLong = true;
                    i = lastSpaceIndex;
                    currentLineWidth = lastSpaceWidth;
                    lastSpaceIndex = -1;
                }
            }
            else if (ch == '\\' && i < textLength - 1 && text.charAt(i + 1) == 'N')
                if (currentLineWidth > maxLineWidth && lastSpaceIndex != -1)
                {
                    lineTooLong = true;
                    i = lastSpaceIndex;
                    currentLineWidth = lastSpaceWidth;
                    lastSpaceIndex = -1;
                } else
                {
                    lineTooLong = true;
                    i++;
                    lastSpaceIndex = -1;
                }
            // As in wrapTextById, this count has to equal the number of lines the second loop
            // stores, or lines[lineIndex] runs past the array.
            if (!lineTooLong && i != textLength - 1)
            {
                currentLineWidth += charWidth;
            } else
            {
                lineCount++;
                currentLineWidth = 0;
                lineTooLong = false;
            }
            currentLineWidth += charSpacingAmount;
        }

        lines = new String[lineCount];
        currentLineWidth = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int splitPoint = 0; 
        lastSpaceIndex = -1;
        lastSpaceWidth = 0;
        String tempLine = "";

        // second pass builds the lines
        for (int i = 0; i < textLength; i++)
        {
            char ch = text.charAt(i);
            int charWidth = charWidths[ch & 0xff];
            if (ch == ' ')
            {
                if (lastSpaceIndex != -1)
                {
                    if (currentLineWidth > maxLineWidth)
                    {
                        lineTooLong = true;
                        splitPoint = lastSpaceIndex + 1;
                        segmentEnd = lastSpaceIndex - 1;
                        i = lastSpaceIndex;
                        currentLineWidth = lastSpaceWidth;
                        lastSpaceIndex = -1;
                        // Cuts back to the text before the remembered space; segmentStart is where
                        // this line began in text.
                        tempLine = tempLine.substring(0, (segmentEnd - segmentStart) + 1);
                    } else
                    {
                        lastSpaceIndex = i;
                        lastSpaceWidth = currentLineWidth;
                    }
                } else
                {
                    lastSpaceIndex = i;
                    lastSpaceWidth = currentLineWidth;
                }
            } else
            if (i == textLength - 1)
            {
                if (lastSpaceIndex != -1 && currentLineWidth + charWidth > maxLineWidth)
                {
                    lineTooLong = true;
                    splitPoint = lastSpaceIndex + 1;
                    segmentEnd = lastSpaceIndex - 1;
                    i = lastSpaceIndex;
                    currentLineWidth = lastSpaceWidth;
                    lastSpaceIndex = -1;
                    tempLine = tempLine.substring(0, (segmentEnd - segmentStart) + 1);
                }
            }
            else if (ch == '\\' && i < textLength - 1 && text.charAt(i + 1) == 'N')
                if (currentLineWidth > maxLineWidth && lastSpaceIndex != -1)
                {
                    lineTooLong = true;
                    splitPoint = lastSpaceIndex + 1;
                    segmentEnd = lastSpaceIndex - 1;
                    i = lastSpaceIndex;
                    currentLineWidth = lastSpaceWidth;
                    lastSpaceIndex = -1;
                    tempLine = tempLine.substring(0, (segmentEnd - segmentStart) + 1);
                } else
                {
                    lineTooLong = true;
                    splitPoint = i;
                    splitPoint += 2;
                    i++;
                    lastSpaceIndex = -1;
                }
            if (lineTooLong || i == textLength - 1)
            {
                if (!lineTooLong)
                    tempLine = tempLine + ch;
                lines[lineIndex] = tempLine;
                lineIndex++;
                currentLineWidth = 0;
                lineTooLong = false;
                segmentStart = splitPoint;
                tempLine = "";
            } else
            {
                tempLine = tempLine + ch;
                currentLineWidth += charWidth;
            }
            currentLineWidth += charSpacingAmount;
        }

        return lines;
    }

    /**
     * Switches to a new state: clears stateReady, drops the old screen's images and text, runs the
     * garbage collector with short sleeps in between, resets the per-state counters, then loads
     * what the new state needs. stateReady is set again on every return path. The branches for
     * states 17 and 18 call setState again, so a call can finish in a different state from the one
     * requested.
     */
    private void setState(int state)
    {
        stateReady = false;
        this.state = state;
        Runtime runtime = Runtime.getRuntime();
        // Together the two sleeps block the calling thread for 300 ms on every state change.
        try { Thread.sleep(200L); } catch (InterruptedException interruptedexception) { }
        // References are dropped before the gc calls so the old screen's images can be freed
        // before the new ones load.
        screenImage = null;
        titleImage = null;
        flashImage = null;
        textLines = null;
        releaseState();
        runtime.gc();
        try { Thread.sleep(100L); } catch (InterruptedException interruptedexception) { }
        runtime.gc();
        overlayVisible = true;
        stateTicks = 0;
        loadStep = 0;
        listScrollOffset = 0;
        pauseMenuShown = false;
        // First half of the two-step load: only state 7 is entered now, with blank soft keys; the
        // real setup runs when state 7 calls setState(returnState) with the flag already cleared.
        if (loadScreenPending)
        {
            loadScreenPending = false;
            returnState = state;
            this.state = 7;
            setSoftKeys(-1, -1, 11);
            stateReady = true;
            return;
        }
        if (this.state == 43)
        {
            textLines = wrapText(getText(9), screenWidth - 10, 0, 0, 0);
            stateTicks = 0;
        } else
        if (this.state == 13)
        {
            playSound(3);
            // Picture ids in image names start at 1: with gameState[10] pictures unlocked the next
            // is gameState[10] + 1. Once gameState[11] is 1 the id is randomInt(pictureCount) + 1
            // instead.
            int nextPictureId = gameState[10] + 1;
            if (gameState[11] == 1)
            {
                nextPictureId = randomInt(pictureCount) + 1;
                screenImage = loadImage("G0" + nextPictureId);
            } else
            {
                screenImage = loadImage("G0" + nextPictureId);
            }
            // currentPicture is zero-based, one below the id in the image name.
            currentPicture = nextPictureId - 1;
            Solitaire s = board;
            Image imgs[] = new Image[12];
            imgs[0] = loadImage("CA");
            imgs[1] = loadImage("CC");
            imgs[2] = loadImage("CF");
            imgs[3] = loadImage("P");
            imgs[4] = loadImage("DECK");
            imgs[5] = loadImage("HAND1");
            imgs[6] = loadImage("HAND2");
            imgs[7] = loadImage("HAND3");
            imgs[8] = loadImage("HAND4");
            imgs[9] = loadImage("ZOOMCOLOR");
            imgs[10] = loadImage("ZOOMFONT");
            imgs[11] = loadImage("TABLE");
            // Fresh-game settings, all in place before startNewGame is called below.
            s.marginTop = 14;
            s.rowGap = 12;
            s.soundEnabled = true;
            s.score = 100;
            s.playTicks = 0;
            s.moves = 0;
            s.paused = false;
            // Card values 0 to 51 index cardPositions; grid is 7 columns by 39 rows, where row 1
            // holds the top-row slots (waste at column 1, foundations at columns 3 to 6) and rows
            // 20 to 38 hold the tableau columns.
            s.cardPositions = new int[52][2];
            s.deck = new int[52];
            s.grid = new int[7][39];
            s.level = 0;
            s.screenWidth = screenWidth;
            s.screenHeight = screenHeight;
            s.cardImage = imgs[0];
            s.suitImage = imgs[1];
            s.symbolImage = imgs[2];
            s.cursorImage = imgs[5];
            s.hintImage = imgs[7];
            s.winImage = imgs[8];
            s.backgroundImage = imgs[11];
            s.buttonImage = imgs[3];
            s.highlightImage = imgs[4];
            // bottomMargin reserves room for the status bar image, or none if it did not load.
            if (s.buttonImage == null)
                s.bottomMargin = 0;
            else
                s.bottomMargin = s.buttonImage.getHeight();
            s.elapsed = 13;
            s.drawFlag = true;
            s.carriedCard = -1;
            s.flipCountdown = 3;
            s.animating = false;
            s.moveForward = false;
            // Columns are spaced by half the card image width plus 2, and originX centres seven of
            // them: a card image 42 wide on a 176 screen gives 23 and (176 - 161) / 2 = 7.
            s.columnSpacing = s.cardImage.getWidth() / 2 + 2;
            s.originX = (s.screenWidth - s.columnSpacing * 7) / 2;
            if (s.screenWidth == 120)
                s.originX++;
            s.roundIndex = pictureCount;
            s.dealRow = 0;
            // dealMode 2 makes paint deal the tableau one row per frame before play begins.
            s.dealMode = 2;
            s.stackTop = -1;
            s.cursorCol = 0;
            // The cursor starts in column 0 at row 20, the top of the first tableau column.
            s.cursorRow = 20;
            s.startNewGame();
            menu.loadTitleLayout(false);
            menuNeedsRedraw = true;
            menu.loadTitleLayout(false);
            // Text for the pause box. The box is the first line's width plus the frame insets plus
            // 20, but at least three quarters of the screen, 132 on a 176 screen.
            textLines = wrapTextById(27, screenWidth - 8, 16);
            int menuWidth = (measureText(textLines[0], 0, true) + menu.leftInset + menu.rightInset) + 20;
            System.out.println("1width " + menuWidth);
            if (menuWidth < (screenWidth * 3) / 4)
                menuWidth = (screenWidth * 3) / 4;
            System.out.println("2width " + menuWidth);
            // Box height: two quarters of the corner image height plus one lineSpacing per line.
            menu.initSmallMenu(menuWidth, ((menu.corner.getHeight() / 4) << 1) + lineSpacing * textLines.length);
            setSoftKeys(28, 6, -1);
        } else
        if (this.state == 1)
        {
            // Start values for the background drift that tick animates in every state except 23,
            // 13 and 21.
            menu.scrollX = 0;
            menu.scrollY = 0;
            menu.driftTimer = 20;
            menu.accelX = randomInt(64) - 32;
            menu.accelY = randomInt(64) - 32;
            menu.velocityX = 0;
            menu.velocityY = 0;
            menu.background = loadImage("BACKGROUND");
            menu.viewWidth = screenWidth;
            menu.viewHeight = screenHeight;
            menu.panX = 0;
            menu.panY = 0;
            overlayVisible = false;
            screenImage = loadImage("TITLESCREEN");
            titleImage = loadImage("TITLE");
            // The title sits 10 px above the bottom edge.
            if (titleImage != null)
                titleDrawY = screenHeight - titleImage.getHeight() - 10;
        } else
        if (this.state == 3)
        {
            overlayVisible = false;
            screenImage = loadImage("MZ_LOGO");
            titleImage = loadImage("MZ_TEXT");
            flashImage = loadImage("FLASH");
            // The sparkle arrays exist only with the image; tick and paint test flashImage before
            // using them.
            if (flashImage != null)
            {
                flashX = new int[4];
                flashY = new int[4];
            }
        } else
        if (this.state == 4)
        {
            overlayVisible = false;
            screenImage = loadImage("TITLESCREEN");
            titleImage = loadImage("TITLE");
            if (titleImage != null)
                titleDrawY = screenHeight - titleImage.getHeight() - 10;
        } else
        if (this.state == 6)
        {
            // Sound mode is kept in gameState[3]; 0 there counts as unset and is replaced by 1.
            if (gameState[3] == 0)
            {
                soundMode = 1;
                gameState[3] = soundMode;
            } else
            {
                soundMode = gameState[3];
            }
            textLines = wrapTextById(0, screenWidth - 40, 0);
            overlayVisible = false;
            setSoftKeys(1, 2, -1);
            menu.loadTitleLayout(false);
        } else
        if (this.state == 8)
        {
            menu.viewWidth = screenWidth;
            menu.viewHeight = screenHeight;
            menu.panX = 0;
            menu.panY = 0;
            menu.loadTitleLayout(true);
            setSoftKeys(4, -1, -1);
            System.out.println("menu.spaceForMenu " + menu.menuBottomY);
            // Seven rows when at least one picture is unlocked, the extra third row having action
            // 2, otherwise six; item counts the rows filled so the later rows move up when that
            // row is missing.
            int numMenus = 6 + (gameState[10] <= 0 ? 0 : 1);
            menuActions = new int[numMenus];
            String menuStrs[] = new String[numMenus];
            menuStrs[0] = getText(23);
            int item = 0;
            menuActions[item++] = 0;
            menuStrs[1] = getText(24);
            menuActions[item++] = 1;
            if (gameState[10] > 0)
            {
                menuStrs[2] = getText(8);
                menuActions[item++] = 2;
            }
            menuStrs[item] = getText(120);
            menuActions[item++] = 6;
            // Sound row label: text 15 and a space, then text 18 when sound is off, 16 in mode 1
            // and 17 otherwise; tick rebuilds the same label when the row is toggled.
            String menuStrRaw = getText(15) + " ";
            String newStr = null;
            if (!soundEnabled)
                newStr = getText(18);
            else
            if (soundMode == 1)
                newStr = getText(16);
            else
                newStr = getText(17);
            menuStrs[item] = menuStrRaw + newStr;
            menuActions[item++] = 4;
            menuStrs[item] = getText(22);
            menuActions[item++] = 5;
            menuStrs[item] = getText(5);
            menuActions[item++] = 7;
            System.out.println("tablePos " + item);
            // Frame height from the row count: seven rows with bigFontHeight 12 give 7 * 13 + 40 =
            // 131.
            menu.menuBottomY = menuStrs.length * (bigFontHeight + 1) + 40;
            // The frame is four fifths of the screen wide (screenWidth / 5 << 2, 140 on a 176
            // screen); its height is cut by 10 on screens taller than 150, and on screens up to
            // 117 tall the next call replaces it with 12 extra.
            if (screenHeight > 150)
                menu.initSmallMenu((screenWidth / 5 << 2), menu.menuBottomY - 10);
            else
                menu.initSmallMenu((screenWidth / 5 << 2), menu.menuBottomY);
            if (screenHeight <= 117)
                menu.initSmallMenu((screenWidth / 5 << 2), menu.menuBottomY + 12);
            // Centres the frame between the top and titleY, moved up 7 more on the smallest
            // screens.
            menu.originY = (menu.titleY - menu.menuBottomY) / 2;
            if (screenHeight <= 117)
                menu.originY -= 7;
            // Menu rows sit inside the frame with 12 px free on each side.
            setupMenu(menu.originX + 12, menu.originY, menu.width - 24, menu.height, menuStrs, 1, 0, 0, 4, 1, 0, 0);
            playSound(0);
        } else
        if (this.state == 9)
        {
            setSoftKeys(1, 2, -1);
            textLines = wrapText(getText(140), screenWidth - (menu.smallCorner.getWidth() << 1), 0, 0, 0);
            menu.loadTitleLayout(false);
        } else
        if (this.state == 16)
        {
            System.out.println("actualPicture " + (currentPicture + 1));
            // The arrow image loads only when pictures exist; paint draws arrows only when there
            // is more than one.
            if (pictureCount != 0)
            {
                screenImage = loadImage("G0" + (currentPicture + 1));
                titleImage = loadImage("AR");
            }
            setSoftKeys(28, 6, -1);
            menu.loadTitleLayout(false);
        } else
        if (this.state == 21)
        {
            screenImage = loadImage("G0" + (currentPicture + 1));
            setSoftKeys(-1, -1, 10);
            menu.loadTitleLayout(false);
        } else
        if (this.state == 17)
        {
            System.out.println("activate pic    activePictures " + pictureCount + " " + gameState[11] + " " + gameState[10]);
            // While gameState[11] is 0 each completed game unlocks the next picture. Loading G0 +
            // (currentPicture + 2) tests whether a picture after the newly unlocked one exists; if
            // so, progress is saved and state 21 shows the unlocked picture.
            if (gameState[11] == 0)
            {
                pictureCount++;
                currentPicture = pictureCount - 1;
                screenImage = loadImage("G0" + (currentPicture + 2));
                if (screenImage != null)
                {
                    gameState[10] = pictureCount;
                    saveGame();
                    setState(21);
                } else
                {
                    // No further picture: the count is kept only if the current picture exists.
                    // Because gameState[11] is still 0, state 21 is then replaced by state 22 with
                    // the ML2 image and text 150, and gameState[11] becomes 1, after which state
                    // 13 picks pictures at random.
                    screenImage = loadImage("G0" + (currentPicture + 1));
                    if (screenImage == null)
                    {
                        pictureCount--;
                        currentPicture = pictureCount - 1;
                    }
                    gameState[10] = pictureCount;
                    setState(21);
                    if (gameState[11] == 0)
                    {
                        // Set after setState(21) has loaded state 21's picture and soft keys, so
                        // state 22 keeps and draws them.
                        this.state = 22;
                        titleImage = loadImage("ML2");
                        textLines = wrapTextById(150, screenWidth - 10, 16);
                        if (titleImage != null)
                        {
                            titleImageX = screenWidth - titleImage.getWidth() >> 1;
                            titleImageY = screenHeight - titleImage.getHeight() >> 1;
                        } else
                        {
                            titleImageX = screenWidth - 40 >> 1;
                            titleImageY = screenHeight - 40 >> 1;
                        }
                        gameState[11] = 1;
                    }
                    saveGame();
                }
            } else
            {
                System.out.println("activePictures " + pictureCount);
                // Once pictures are picked at random, a completed game only shows the picture.
                setState(21);
            }
        } else
        if (this.state == 18)
        {
            // Clears the unlock progress, saves, and returns to the main menu.
            pictureCount = 0;
            gameState[10] = pictureCount;
            saveGame();
            setState(8);
        } else
        if (this.state == 14)
        {
            setSoftKeys(-1, 6, -1);
            // Screens up to 120 wide wrap with spacing -1 so more fits on each line.
            if (screenWidth > 120)
                textLines = wrapText(getText(25), screenWidth - (menu.smallCorner.getWidth() << 1), 20, 0, 0);
            else
                textLines = wrapText(getText(25), screenWidth - (menu.smallCorner.getWidth() << 1), 20, 0, -1);
            menu.loadTitleLayout(false);
        } else
        if (this.state == 15)
        {
            setSoftKeys(-1, 6, -1);
            if (screenWidth > 120)
                textLines = wrapText(getText(130), screenWidth - (menu.smallCorner.getWidth() << 1), 20, 0, 0);
            else
                textLines = wrapText(getText(130), screenWidth - (menu.smallCorner.getWidth() << 1), 20, 0, -1);
            menu.loadTitleLayout(false);
        }
        stateReady = true;
    }

    /**
     * Stops the running track, if any, and records that none is running.
     */
    private void stopSound()
    {
        if (currentSoundIndex != -1)
        {
            sounds[currentSoundIndex].stopAndRelease();
            currentSoundIndex = -1;
        }
    }

    /**
     * Does nothing if the requested track is already running. Otherwise stops the current track
     * and starts the new one only when soundMode is 1 and soundEnabled is true; an index of -1
     * just stops the current track.
     */
    private void playSound(int soundIndex)
    {
        if (soundIndex == currentSoundIndex && soundIndex != -1)
            return;
        stopSound();
        if (currentSoundIndex == -1 && soundMode == 1 && soundIndex != -1 && soundEnabled)
        {
            if (soundIndex == 0 || soundIndex == 3)
                sounds[soundIndex].playLooped(-1);
            else
                sounds[soundIndex].playLooped(1);
            currentSoundIndex = soundIndex;
        }
    }

    /**
     * Enters state 19 for a true argument or 20 otherwise by setting state directly, without
     * setState, so nothing is unloaded or loaded; stateTicks restarts for the 50-tick wait in
     * tick.
     */
    private void showEndState(boolean winState)
    {
        stateTicks = 0;
        if (winState)
        {
            state = 19;
            playSound(2);
        } else
        {
            state = 20;
            playSound(1);
        }
    }

    /**
     * Sums glyph widths plus extraSpacing between characters and none after the last, the same
     * advance drawText uses. Example: widths 5 and 6 with spacing 1 give 2 * 1 - 1 + 11 = 12. An
     * empty string gives -extraSpacing.
     */
    public final int measureText(String text, int extraSpacing, boolean isBigFont)
    {
        int len;
        int totalWidth = (len = text.length()) * extraSpacing - extraSpacing;
        if (isBigFont)
            for (int i = 0; i < len; i++)
                totalWidth += bigCharWidths[text.charAt(i) & 0xff];

        else
            for (int j = 0; j < len; j++)
                totalWidth += smallCharWidths[text.charAt(j) & 0xff];

        return totalWidth;
    }

    /**
     * Raises the in-game overlay when play is under way; in other states it only calls
     * releaseState.
     */
    public final void pauseGame()
    {
        releaseState();
        if (state == 13)
        {
            pauseMenuShown = true;
            setSoftKeys(1, 2, -1);
        }
    }

    /**
     * Advances the current state by one step from the key flags. Outside states 23, 13 and 21 the
     * menu background drifts first. Most branches return right after calling setState, so nothing
     * more runs for the old state in that tick.
     */
    public final void tick()
    {
        stateTicks++;
        int limit;
        if (state != 23 && state != 13 && state != 21)
        {
            // When driftTimer reaches 0 a new acceleration and duration are picked; velocity
            // accumulates acceleration and scroll accumulates velocity. The acceleration reverses
            // whenever a velocity component passes 1280 either way, which bounds the drift and
            // makes it swing back.
            if (menu.driftTimer == 0)
            {
                menu.driftTimer = randomInt(30);
                menu.accelX = randomInt(24) - 12;
                menu.accelY = randomInt(24) - 12;
            }
            menu.velocityX += menu.accelX;
            menu.velocityY += menu.accelY;
            menu.scrollX += menu.velocityX;
            menu.scrollY += menu.velocityY;
            if (Math.abs(menu.velocityX) > 1280)
                menu.accelX = -menu.accelX;
            if (Math.abs(menu.velocityY) > 1280)
                menu.accelY = -menu.accelY;
            menu.driftTimer--;
        }
        if (state == 13)
        {
            if (!pauseMenuShown)
            {
                // Back opens the pause overlay instead of handling a move.
                if (backKey)
                {
                    releaseState();
                    pauseMenuShown = true;
                    setSoftKeys(1, 2, -1);
                    return;
                }
                // While select is held no move is handled; paint shows the level picture for as
                // long as it stays down.
                if (selectKey && !pauseMenuShown)
                    return;
                Solitaire s = board;
                int col = s.cursorCol;
                int row = s.cursorRow;
                int prevCol = s.cursorCol;
                int prevRow = s.cursorRow;
                // carriedCard is the card being carried, or -1 when nothing is carried.
                // Java's remainder keeps the sign, so selectedRank is -1 in that case.
                int selectedRank = s.carriedCard % 13;
                // nextRank is -1 when the cursor card is the last in its column, since an empty
                // slot holds -1 and -1 % 13 is -1; cursorRank is -1 on an empty slot the same way.
                int cursorRank = s.grid[s.cursorCol][s.cursorRow] % 13;
                int nextRank = s.grid[s.cursorCol][s.cursorRow + 1] % 13;
                int moved = 0;
                int cursorSuit = s.grid[s.cursorCol][s.cursorRow] / 13;
                int selectedSuit = -1;
                // selectedSuit is read from the pick slot and stays -1 when nothing is carried.
                if (s.carriedCard != -1)
                    selectedSuit = s.grid[s.pickCol][s.pickRow] / 13;
                // playTicks grows once per tick of play. The status bar shows playTicks / 20.
                s.playTicks++;
                // level is recomputed from the board every tick; once it reaches offsets[0] the
                // board's soundEnabled is cleared.
                s.level = s.sumRanks();
                if (s.soundEnabled && s.level >= s.offsets[0])
                    s.soundEnabled = false;
                boolean keyHandled;
                // Each key branch sets keyHandled; break handleKey leaves the block as soon as an
                // action is complete, skipping the rest of that branch.
                handleKey:
                {
                    if (grabKey)
                    {
                        s.fadeTimer = 50;
                        s.flashing = false;
                        // Grab acts only in the tableau (rows 20 and up). Pressing it in the
                        // column the carried run came from puts the run back and moves the cursor
                        // to the last occupied row.
                        if (s.cursorRow >= 20)
                        {
                            if (s.carriedCard != -1)
                            {
                                s.carriedCard = -1;
                                if (s.pickCol == s.cursorCol)
                                {
                                    int r;
                                    for (r = 38; r >= 20 && s.grid[col][r] == -1; r--);
                                    s.cursorRow = r;
                                    if (s.moveForward)
                                        s.shiftColumn(false, s.pickCol, s.pickRow);
                                    s.update();
                                    keyHandled = true;
                                    break handleKey;
                                }
                            }
                            if (s.moveForward)
                                s.shiftColumn(false, col, row);
                            int r;
                            // Otherwise the run from the first face-up card of the cursor column
                            // is picked up, found by scanning down past values of 100 or more; a
                            // carry from another column was dropped first.
                            for (r = 20; r < 38 && s.grid[col][r] >= 100; r++);
                            s.carriedCard = s.grid[col][r];
                            s.pickCol = col;
                            s.pickRow = r;
                            s.cursorCol = col;
                            s.cursorRow = r;
                        }
                        s.update();
                        keyHandled = true;
                    } else
                    if (drawKey)
                    {
                        // Draw works only while countCards reports cards; it moves the cursor to
                        // the waste slot (1,1) and drops any carried run.
                        if (s.countCards() > 0)
                        {
                            s.fadeTimer = 50;
                            s.flashing = false;
                            if (s.pickCol != 1 || s.pickRow != 1)
                                prevCol = s.cursorCol;
                            s.cursorCol = 1;
                            s.cursorRow = 1;
                            if (s.carriedCard != -1)
                                s.carriedCard = -1;
                            if (s.carriedCard >= 0 && s.moveForward)
                                s.shiftColumn(false, s.pickCol, s.pickRow);
                            else
                            if (s.moveForward)
                                s.shiftColumn(false, prevCol, prevRow);
                            if (!s.animating)
                            {
                                // Moves to the next deck entry that is not removed (-1); past the
                                // end it starts again from the first.
                                s.stackTop++;
                                while (s.deck[s.stackTop] == -1 && s.stackTop < s.deckSize)
                                    s.stackTop++;
                                if (s.stackTop >= s.deckSize)
                                {
                                    s.stackTop = 0;
                                    while (s.deck[s.stackTop] == -1 && s.stackTop < s.deckSize)
                                        s.stackTop++;
                                }
                                boolean lastCard = false;
                                int cardsRemaining = 0;
                                // With only one card left in the deck it goes onto the waste at
                                // once; otherwise it slides in from the stock.
                                for (int i = 0; i < s.deckSize; i++)
                                    if (s.deck[i] >= 0)
                                        cardsRemaining++;

                                if (cardsRemaining == 1)
                                    lastCard = true;
                                s.stockLeft = false;
                                // stockLeft is true while cards remain after stackTop. paint then
                                // draws the face-down deck at originX.
                                for (int i = s.stackTop + 1; i < s.deckSize; i++)
                                    if (s.deck[i] >= 0)
                                        s.stockLeft = true;

                                if (s.deck[s.stackTop] >= 0)
                                {
                                    s.cardPositions[s.deck[s.stackTop]][0] = s.originX;
                                    if (lastCard)
                                        s.cardPositions[s.deck[s.stackTop]][0] = s.originX + s.columnSpacing;
                                    s.cardPositions[s.deck[s.stackTop]][1] = s.marginTop;
                                    if (!lastCard)
                                    {
                                        s.srcCol = 1;
                                        s.srcRow = 1;
                                        // slideX starts one column left of the waste, and the card
                                        // is stored as its value plus 100 so it is face down while
                                        // it moves; startSlide runs the rest of the motion.
                                        s.slideX = -s.columnSpacing;
                                        s.slideY = s.marginTop;
                                        s.startSlide(s.columnSpacing, 0, 15);
                                        s.animating = true;
                                        s.grid[1][1] = s.deck[s.stackTop] + 100;
                                        s.wobbling = true;
                                        s.hasSelection = true;
                                        // flyX and flyY are kept in eighths of a pixel (paint
                                        // shifts them right by 3); the additions happen first and
                                        // the whole sum is shifted left.
                                        s.flyX = s.originX + 2 * s.columnSpacing + (s.cardImage.getWidth() * 3) / 8 << 3;
                                        s.flyY = s.marginTop + (s.cardImage.getHeight() * 3) / 6 << 3;
                                    } else
                                    {
                                        s.grid[1][1] = s.deck[s.stackTop];
                                        s.animating = false;
                                    }
                                    s.cursorCol = 1;
                                    s.cursorRow = 1;
                                }
                            }
                        }
                        s.update();
                        keyHandled = true;
                    } else
                    if (foundationKey && !s.animating)
                    {
                        s.fadeTimer = 50;
                        s.flashing = false;
                        // A card goes to its suit's foundation, column suit + 3, when its rank is
                        // one above that foundation's top and it is last in its column. An empty
                        // foundation holds -1, and -1 % 13 + 1 = 0, so only an ace can start one.
                        if (s.grid[s.cursorCol][s.cursorRow] % 13 == s.grid[cursorSuit + 3][1] % 13 + 1 && s.grid[s.cursorCol][s.cursorRow + 1] == -1)
                        {
                            if (s.pickCol == cursorSuit + 3 && s.pickRow == 1)
                            {
                                s.cardPositions[s.grid[s.pickCol][s.pickRow]][0] = s.originX + s.columnSpacing * (cursorSuit + 3);
                                s.cardPositions[s.grid[s.pickCol][s.pickRow]][1] = s.marginTop;
                            }
                            s.drawCount = 0;
                            s.grid[cursorSuit + 3][1] = s.grid[s.cursorCol][s.cursorRow];
                            s.cardPositions[s.grid[s.cursorCol][s.cursorRow]][0] = s.originX + s.columnSpacing * (cursorSuit + 3);
                            s.cardPositions[s.grid[s.cursorCol][s.cursorRow]][1] = s.marginTop;
                            s.grid[s.cursorCol][s.cursorRow] = -1;
                            // If the card above is face down (100 or more), it becomes the
                            // animation source and startSlide turns it over.
                            if (s.cursorRow > 20 && s.grid[s.cursorCol][s.cursorRow - 1] >= 100)
                            {
                                s.srcCol = s.cursorCol;
                                s.srcRow = s.cursorRow - 1;
                                s.animating = true;
                                s.startSlide(20, 20, 10);
                            }
                            // A card taken from the waste is removed from the deck and the next
                            // deck card becomes the waste top; otherwise the cursor moves up to
                            // the new last card, except at row 20 or in the top row.
                            if (s.cursorCol == 1 && s.cursorRow == 1)
                            {
                                s.deck[s.stackTop] = -1;
                                s.stackTop = s.findTopIndex();
                                if (s.stackTop >= 0)
                                {
                                    s.grid[1][1] = s.deck[s.stackTop];
                                    s.cardPositions[s.deck[s.stackTop]][0] = s.originX + s.columnSpacing;
                                    s.cardPositions[s.deck[s.stackTop]][1] = s.marginTop;
                                }
                            } else
                            if (s.cursorRow != 20 && s.cursorRow != 1)
                                s.cursorRow--;
                            if (s.carriedCard >= 0 && s.moveForward)
                                s.shiftColumn(false, s.pickCol, s.pickRow);
                            else if (s.moveForward)
                                s.shiftColumn(false, prevCol, prevRow);
                            s.shiftColumn(true, s.cursorCol, s.cursorRow);
                            s.update();
                            keyHandled = true;
                        } else
                        {
                            s.update();
                            keyHandled = true;
                        }
                    } else
                    if ((actionKey || actionKeyAlt) && !s.animating)
                    {
                        s.fadeTimer = 50;
                        s.flashing = false;
                        // The first branch runs unless the carried card can land here in the
                        // tableau: its suit and the cursor card's lie in opposite groups {0,3} and
                        // {1,2}, its rank is one below, and the cursor card is last in its column
                        // in the tableau; or a rank-12 card goes to an empty column at row 20.
                        if (((selectedSuit != 0 && selectedSuit != 3 || cursorSuit != 1 && cursorSuit != 2)
                                && (selectedSuit != 1 && selectedSuit != 2 || cursorSuit != 0 && cursorSuit != 3)
                                || selectedRank != cursorRank - 1 || nextRank != -1 || s.cursorRow < 20)
                                && (cursorRank != -1 || s.cursorRow != 20 || selectedRank != 12))
                        {
                            // Carried card onto its own foundation: the cursor must be on that
                            // foundation, the rank one above its top (an ace on an empty one), and
                            // the card last in its column.
                            if (selectedRank == cursorRank + 1 && s.cursorCol == selectedSuit + 3 && s.cursorRow == 1
                                    && s.grid[s.pickCol][s.pickRow + 1] == -1)
                            {
                                s.grid[s.cursorCol][1] = s.grid[s.pickCol][s.pickRow];
                                s.cardPositions[s.grid[s.cursorCol][s.cursorRow]][0] = s.originX + s.columnSpacing * s.cursorCol;
                                s.cardPositions[s.grid[s.cursorCol][s.cursorRow]][1] = s.marginTop;
                                s.grid[s.pickCol][s.pickRow] = -1;
                                if (s.pickRow > 20 && s.grid[s.pickCol][s.pickRow - 1] >= 100)
                                {
                                    s.srcCol = s.pickCol;
                                    s.srcRow = s.pickRow - 1;
                                    s.animating = true;
                                    s.startSlide(20, 20, 10);
                                }
                                if (s.pickCol == 1 && s.pickRow == 1)
                                {
                                    s.deck[s.stackTop] = -1;
                                    s.stackTop = s.findTopIndex();
                                    if (s.stackTop >= 0)
                                    {
                                        s.grid[1][1] = s.deck[s.stackTop];
                                        s.cardPositions[s.deck[s.stackTop]][0] = s.originX + s.columnSpacing;
                                        s.cardPositions[s.deck[s.stackTop]][1] = s.marginTop;
                                    }
                                }
                                s.carriedCard = -1;
                            } else
                            if (cursorRank != -1 && (s.cursorCol < 3 || s.cursorRow != 1
                                    || s.drawFlag && s.cursorCol >= 3 && s.cursorRow == 1 && cursorRank != 0))
                            {
                                // Pressing action again on the pick slot cancels the carry; in the
                                // tableau the cursor goes back to the last occupied row.
                                if (s.carriedCard != -1 && s.cursorCol == s.pickCol && s.cursorRow == s.pickRow)
                                {
                                    if (s.cursorRow >= 20)
                                    {
                                        int r = 38;
                                        if (s.moveForward)
                                            s.shiftColumn(false, s.pickCol, s.pickRow);
                                        for (; r >= 20 && s.grid[col][r] == -1; r--);
                                        s.cursorRow = r;
                                        s.layoutCards();
                                    }
                                    s.carriedCard = -1;
                                    s.pickCol = -1;
                                    s.pickRow = -1;
                                    s.update();
                                    keyHandled = true;
                                    break handleKey;
                                }
                                // Otherwise action toggles: it drops any carried run, or picks up
                                // the cursor card. A foundation top can be picked only when
                                // drawFlag is set and it is not an ace.
                                s.layoutCards();
                                if (s.carriedCard >= 0)
                                {
                                    s.carriedCard = -1;
                                    s.pickCol = -1;
                                    s.pickRow = -1;
                                } else
                                {
                                    s.carriedCard = s.grid[s.cursorCol][s.cursorRow];
                                    s.pickCol = s.cursorCol;
                                    s.pickRow = s.cursorRow;
                                }
                            }
                        } else
                        if (s.cursorRow >= 20 || s.cursorCol > 2 && s.cursorRow < 20 && (s.pickCol <= 2 || s.pickRow >= 20))
                        {
                            // Moves the cards one by one from the pick slot into the cursor column
                            // until an empty slot ends the run; a rank-12 card on an empty column
                            // fills rows from 20, any other target the rows after the cursor card.
                            if (cursorRank != -1 || selectedRank == 12)
                            {
                                while (s.grid[s.pickCol][s.pickRow + moved] != -1 && cursorRank != 0)
                                {
                                    s.carriedCard = s.grid[s.pickCol][s.pickRow + moved];
                                    s.cardPositions[s.carriedCard][0] = s.originX + s.columnSpacing * s.cursorCol;
                                    if (s.grid[s.cursorCol][s.cursorRow + moved] == -1 && s.cursorRow == 20)
                                    {
                                        s.grid[s.cursorCol][s.cursorRow + moved] = s.carriedCard;
                                        // On an empty column only the face-up spacing applies: the
                                        // n-th card moved lies n * rowGap below the top of the
                                        // column area.
                                        s.cardPositions[s.carriedCard][1] = moved * s.rowGap + s.cardImage.getHeight() + 2 * s.marginTop;
                                        s.grid[s.pickCol][s.pickRow + moved] = -1;
                                        if (s.grid[s.pickCol][s.pickRow + moved + 1] != -1)
                                        {
                                            moved++;
                                            continue;
                                        }
                                        break;
                                    }
                                    s.grid[s.cursorCol][(s.cursorRow + 1) + moved] = s.carriedCard;
                                    int faceUp = 0;
                                    int faceDown;
                                    // Face-down cards above are packed 3 px apart and face-up ones
                                    // rowGap apart. Example: 2 face down, 3 face up including this
                                    // one, rowGap 12, card height 40, marginTop 14: 6 + 24 + 40 +
                                    // 28 = 98.
                                    for (faceDown = 0; s.grid[s.cursorCol][faceDown + 20] >= 100; faceDown++);
                                    for (; s.grid[s.cursorCol][faceDown + 20 + faceUp] != -1; faceUp++);
                                    s.cardPositions[s.carriedCard][1] = faceDown * 3 + (faceUp - 1) * s.rowGap + s.cardImage.getHeight() + 2 * s.marginTop;
                                    s.grid[s.pickCol][s.pickRow + moved] = -1;
                                    moved++;
                                }
                            }
                            // The cursor follows to the last card moved.
                            s.cursorRow += moved;
                            if (s.carriedCard >= 0 && s.pickCol == 1 && s.pickRow == 1)
                            {
                                s.deck[s.stackTop] = -1;
                                s.stackTop = s.findTopIndex();
                                if (s.stackTop >= 0)
                                {
                                    s.grid[1][1] = s.deck[s.stackTop];
                                    s.cardPositions[s.deck[s.stackTop]][0] = s.originX + s.columnSpacing;
                                    s.cardPositions[s.deck[s.stackTop]][1] = s.marginTop;
                                }
                            }
                            // Taking a card off a foundation leaves that foundation showing the
                            // moved card's value minus one.
                            if (s.pickCol >= 3 && s.pickRow == 1)
                                s.grid[s.pickCol][1] = s.grid[s.cursorCol][s.cursorRow] - 1;
                            if (s.carriedCard >= 0 && s.pickRow > 20 && s.grid[s.pickCol][s.pickRow - 1] >= 100)
                            {
                                s.srcCol = s.pickCol;
                                s.srcRow = s.pickRow - 1;
                                s.animating = true;
                                s.startSlide(20, 20, 10);
                            }
                            s.carriedCard = -1;
                        }
                        // With nothing carried at the start of the tick, an ace under the cursor
                        // whose foundation is empty goes there at once, even if the branch above
                        // has just picked it up.
                        if (selectedRank == -1 && cursorRank == 0 && (s.cursorRow != 1 || s.cursorCol < 3) && (s.cursorRow != 1 || s.cursorCol < 3)
                                && s.grid[s.cursorCol][s.cursorRow] % 13 == s.grid[cursorSuit + 3][1] % 13 + 1)
                        {
                            if (s.pickCol == cursorSuit + 3 && s.pickRow == 1)
                            {
                                s.cardPositions[s.grid[s.pickCol][s.pickRow]][0] = s.originX + s.columnSpacing * (cursorSuit + 3);
                                s.cardPositions[s.grid[s.pickCol][s.pickRow]][1] = s.marginTop;
                            }
                            s.grid[cursorSuit + 3][1] = s.grid[s.cursorCol][s.cursorRow];
                            s.cardPositions[s.grid[s.cursorCol][s.cursorRow]][0] = s.originX + s.columnSpacing * (cursorSuit + 3);
                            s.cardPositions[s.grid[s.cursorCol][s.cursorRow]][1] = s.marginTop;
                            s.grid[s.cursorCol][s.cursorRow] = -1;
                            s.carriedCard = -1;
                            if (s.cursorRow > 20 && s.grid[s.cursorCol][s.cursorRow - 1] >= 100)
                            {
                                s.srcCol = s.cursorCol;
                                s.srcRow = s.cursorRow - 1;
                                s.animating = true;
                                s.startSlide(20, 20, 10);
                            }
                            if (s.cursorCol == 1 && s.cursorRow == 1)
                            {
                                s.deck[s.stackTop] = -1;
                                s.stackTop = s.findTopIndex();
                                if (s.stackTop >= 0)
                                {
                                    s.grid[1][1] = s.deck[s.stackTop];
                                    s.cardPositions[s.deck[s.stackTop]][0] = s.originX + s.columnSpacing;
                                    s.cardPositions[s.deck[s.stackTop]][1] = s.marginTop;
                                }
                            } else
                            if (s.cursorRow != 20 && s.cursorRow != 1)
                                s.cursorRow--;
                            s.update();
                            keyHandled = true;
                        } else
                        {
                            s.update();
                            keyHandled = true;
                        }
                    } else
                    if (leftKey || leftKeyAlt)
                    {
                        s.fadeTimer = 50;
                        s.flashing = false;
                        // Left wraps from column 0 to 6.
                        if (--col < 0)
                            col = 6;
                        if (row >= 20)
                        {
                            int r = 38;
                            // In the tableau the cursor goes to the last face-up card of the new
                            // column, scanning up from row 38 past empty and face-down slots; an
                            // empty column puts it on row 20.
                            while (r > 0 && (s.grid[col][r] < 0 || s.grid[col][r] >= 100))
                            {
                                r--;
                                if (s.grid[col][r] == -1 && r == 20)
                                {
                                    s.cursorCol = col;
                                    s.cursorRow = r;
                                    break;
                                }
                            }
                            if (r > 0)
                            {
                                s.cursorCol = col;
                                s.cursorRow = r;
                            }
                            // While carrying, returning to the pick column puts the cursor back on
                            // the pick row.
                            if (s.carriedCard >= 0 && s.pickRow >= 20 && col == s.pickCol)
                                s.cursorRow = s.pickRow;
                        } else
                        {
                            // In the top row the cursor goes to the nearest occupied slot on the
                            // left, searching again from column 6 when none is found.
                            for (; col >= 0; col--)
                                if (s.grid[col][row] != -1)
                                {
                                    s.cursorCol = col;
                                    break;
                                }

                            if (s.cursorCol != col)
                                for (int column = 6; column >= 0; column--)
                                    if (s.grid[column][row] != -1)
                                    {
                                        s.cursorCol = column;
                                        break;
                                    }

                        }
                        // shiftColumn is called with false for the spot the cursor left, when
                        // moveForward is set, and with true for the new cursor spot.
                        if (s.carriedCard >= 0 && s.moveForward)
                            s.shiftColumn(false, prevCol, prevRow);
                        else
                        if (s.moveForward)
                            s.shiftColumn(false, prevCol, prevRow);
                        s.shiftColumn(true, s.cursorCol, s.cursorRow);
                        s.update();
                        keyHandled = true;
                    } else
                    if (rightKey || rightKeyAlt)
                    {
                        s.fadeTimer = 50;
                        s.flashing = false;
                        // Mirror of the left key: wraps from 6 to 0 and searches rightwards.
                        if (++col > 6)
                            col = 0;
                        if (row >= 20)
                        {
                            int r = 38;
                            while (r > 0 && (s.grid[col][r] < 0 || s.grid[col][r] >= 100))
                            {
                                r--;
                                if (s.grid[col][r] == -1 && r == 20)
                                {
                                    s.cursorCol = col;
                                    s.cursorRow = r;
                                    break;
                                }
                            }
                            if (r > 0)
                            {
                                s.cursorCol = col;
                                s.cursorRow = r;
                            }
                            if (s.carriedCard >= 0 && s.pickRow >= 20 && col == s.pickCol)
                                s.cursorRow = s.pickRow;
                        } else
                        {
                            for (; col <= 6; col++)
                                if (s.grid[col][row] != -1)
                                {
                                    s.cursorCol = col;
                                    break;
                                }

                            if (s.cursorCol != col)
                                for (int column = 0; column <= 6; column++)
                                    if (s.grid[column][row] != -1)
                                    {
                                        s.cursorCol = column;
                                        break;
                                    }

                        }
                        if (s.carriedCard >= 0 && s.moveForward)
                            s.shiftColumn(false, prevCol, prevRow);
                        else
                        if (s.moveForward)
                            s.shiftColumn(false, prevCol, prevRow);
                        s.shiftColumn(true, s.cursorCol, s.cursorRow);
                        s.update();
                        keyHandled = true;
                    } else
                    if (upKey || upKeyAlt)
                    {
                        s.fadeTimer = 50;
                        s.flashing = false;
                        // Inside a column, up moves one card up only over face-up cards and only
                        // while nothing is carried. From the top row it drops into the tableau: to
                        // the pick row when carrying from this column, else the last face-up card,
                        // or row 20 when the column is empty.
                        if (row != 20 && s.grid[col][row - 1] < 100 && (row < 20 || s.carriedCard < 0))
                        {
                            if (row == 1)
                            {
                                if (s.carriedCard >= 0 && s.pickCol == col && s.pickRow >= 20)
                                    s.cursorRow = s.pickRow;
                                else
                                {
                                    int r;
                                    for (r = 38; r >= 20 && (s.grid[col][r] < 0 || s.grid[col][r] >= 100); r--);
                                    if (r < 20)
                                        s.cursorRow = 20;
                                    else
                                        s.cursorRow = r;
                                }
                            } else
                            if (s.grid[col][row - 1] >= 0 && s.carriedCard == -1)
                                s.cursorRow--;
                        } else
                        if (s.grid[col][1] >= 0)
                        {
                            // From the top of a column, up goes to the top-row slot if it is
                            // occupied, or to the waste for the three leftmost columns.
                            s.cursorRow = 1;
                        } else
                        if (col < 3 && s.grid[1][1] >= 0)
                        {
                            s.cursorCol = 1;
                            s.cursorRow = 1;
                        } else
                        {
                            // Otherwise up wraps to the last face-up card; r stops at 19 when none
                            // exists and the cursor stays where it is.
                            int r;
                            for (r = 38; r >= 20 && (s.grid[col][r] < 0 || s.grid[col][r] >= 100); r--);
                            if (r != 19)
                                s.cursorRow = r;
                            if (s.carriedCard >= 0 && s.pickCol == col && s.pickRow >= 20)
                                s.cursorRow = s.pickRow;
                        }
                        if (s.moveForward)
                            s.shiftColumn(false, prevCol, prevRow);
                        s.shiftColumn(true, s.cursorCol, s.cursorRow);
                        s.update();
                        keyHandled = true;
                    } else
                    if (downKey || downKeyAlt)
                    {
                        s.fadeTimer = 50;
                        s.flashing = false;
                        // From the top row, down enters the tableau at the first face-up card, or
                        // at the last face-up card when carrying so the run can be dropped on the
                        // bottom of a column.
                        if (row == 1 && s.carriedCard == -1)
                        {
                            int r;
                            for (r = 20; r < 38 && s.grid[col][r] >= 100; r++);
                            s.cursorRow = r;
                        } else
                        if (row == 1 && s.carriedCard >= 0)
                        {
                            int r;
                            for (r = 38; r >= 20 && (s.grid[col][r] < 0 || s.grid[col][r] >= 100); r--);
                            if (r < 20)
                                s.cursorRow = 20;
                            else
                                s.cursorRow = r;
                            if (s.pickCol == col && s.pickRow >= 20 && s.carriedCard >= 0)
                                s.cursorRow = s.pickRow;
                        } else
                        if (s.carriedCard >= 0 && s.pickCol == col && s.pickRow == row)
                        {
                            // From the pick slot, or from the bottom of a column, down wraps to
                            // the top-row slot when it is occupied, except in column 2.
                            if (s.grid[col][1] >= 0 && col != 2)
                                s.cursorRow = 1;
                            else
                            if (s.carriedCard == -1)
                            {
                                int r;
                                for (r = 20; r < 38 && s.grid[col][r] >= 100; r++);
                                s.cursorRow = r;
                            }
                        } else
                        if (s.grid[col][row + 1] >= 0 && s.carriedCard == -1)
                            s.cursorRow++;
                        else
                        if (s.grid[col][1] >= 0 && col != 2)
                            s.cursorRow = 1;
                        else
                        if (s.carriedCard == -1)
                        {
                            int r;
                            for (r = 20; r < 38 && s.grid[col][r] >= 100; r++);
                            s.cursorRow = r;
                        }
                        if (s.moveForward)
                            s.shiftColumn(false, prevCol, prevRow);
                        s.shiftColumn(true, s.cursorCol, s.cursorRow);
                        s.update();
                        keyHandled = true;
                    } else
                    {
                        s.update();
                        keyHandled = false;
                    }
                }
                if (keyHandled)
                    releaseState();
                int moveState;
                // A score of 0 or less gives moveState 2. moveState 1 needs columns 3 to 6 of row
                // 1 to hold 12, 25, 38 and 51, the rank-12 card of suits 0 to 3.
                if (board.score <= 0)
                    moveState = 2;
                else
                if (board.grid[3][1] == 12 && board.grid[4][1] == 25 && board.grid[5][1] == 38 && board.grid[6][1] == 51)
                {
                    board.level = board.sumRanks();
                    moveState = 1;
                } else
                {
                    moveState = 0;
                }
                if (moveState != 0)
                {
                    if (moveState == 1)
                    {
                        // Board images are released before switching to the end state.
                        board.releaseImages();
                        showEndState(true);
                        return;
                    } else
                    {
                        board.releaseImages();
                        System.out.println("end game   activePictures " + pictureCount);
                        showEndState(false);
                        return;
                    }
                }
            } else
            {
                // With the overlay up, select leaves to the main menu and back returns to play.
                if (selectKey)
                {
                    board.releaseImages();
                    setState(8);
                    return;
                }
                if (backKey)
                {
                    releaseState();
                    pauseMenuShown = false;
                    setSoftKeys(28, 6, -1);
                    return;
                }
            }
        } else
        if (state == 19)
        {
            if (!pauseMenuShown)
            {
                if (backKey)
                {
                    releaseState();
                    pauseMenuShown = true;
                    setSoftKeys(1, 2, -1);
                    return;
                }
                // After 50 ticks state 19 goes through the loading screen to state 17, which
                // unlocks the next picture.
                if (stateTicks > 50)
                {
                    loadScreenPending = true;
                    stopSound();
                    setState(17);
                    return;
                }
            } else
            {
                // Cancels the increment at the top of tick, so the countdown stays frozen while
                // the overlay is shown.
                stateTicks--;
                if (selectKey)
                {
                    setState(8);
                    return;
                }
                if (backKey)
                {
                    releaseState();
                    pauseMenuShown = false;
                    setSoftKeys(28, 6, -1);
                    return;
                }
            }
        } else
        if (state == 20)
        {
            System.out.println("state lost  activePictures " + pictureCount);
            if (!pauseMenuShown)
            {
                if (backKey)
                {
                    releaseState();
                    pauseMenuShown = true;
                    setSoftKeys(1, 2, -1);
                    return;
                }
                // State 20 returns to the main menu through the loading screen after 50 ticks.
                if (stateTicks > 50)
                {
                    loadScreenPending = true;
                    stopSound();
                    setState(8);
                    return;
                }
            } else
            {
                stateTicks--;
                if (selectKey)
                {
                    setState(8);
                    return;
                }
                if (backKey)
                {
                    releaseState();
                    pauseMenuShown = false;
                    setSoftKeys(28, 6, -1);
                    return;
                }
            }
        } else
        if (state == 1)
        {
            // Each loading step waits until stateTicks passes the limit, then resets it: 3 ticks
            // per step, 61 at step 8. Steps 6 to 8 only wait, and step 9 moves to state 6.
            limit = 2;
            if (loadStep == 8)
                limit = 60;
            if (stateTicks > limit)
            {
                stateTicks = 0;
                if (loadStep == 0)
                {
                    // setLength(5) pads "A" with null characters; positions 1 to 4 become spaces
                    // when a new score table is seeded.
                    highScoreName = new StringBuffer("A");
                    highScoreName.setLength(5);
                    // gameState[14] of 0 marks save data not yet set up: progress is reset and
                    // saved once.
                    if (gameState[14] == 0)
                    {
                        gameState[14] = 1;
                        gameState[10] = pictureCount;
                        gameState[11] = 0;
                        gameState[13] = 540;
                        gameState[16] = 0;
                        savedState = null;
                        gameState[12] = 0;
                        saveGame();
                    }
                    // gameState[0] of 0 means no score table yet: eight entries are seeded, the
                    // name is reset and all progress cleared. Otherwise pictureCount and the name
                    // are restored from the save.
                    if (gameState[0] == 0)
                    {
                        gameState[0] = 1;
                        for (int i = 0; i < 1; i++)
                        {
                            addHighScore(500, "ALPHA", i);
                            addHighScore(450, "BRAVO", i);
                            addHighScore(400, "DELTA", i);
                            addHighScore(350, "ECHO ", i);
                            addHighScore(300, "GOLF ", i);
                            addHighScore(250, "HOTEL", i);
                            addHighScore(200, "KILO ", i);
                            addHighScore(150, "TANGO", i);
                        }

                        for (int i = 1; i < 5; i++)
                            highScoreName.setCharAt(i, ' ');

                        // The name is stored as five char codes in gameState[4] to gameState[8].
                        for (int i = 0; i < 5; i++)
                            gameState[4 + i] = highScoreName.charAt(i);

                        pictureCount = 0;
                        gameState[10] = pictureCount;
                        gameState[11] = 0;
                        gameState[13] = 540;
                        gameState[14] = 1;
                        savedState = null;
                        gameState[12] = 0;
                        saveGame();
                    } else
                    {
                        pictureCount = gameState[10];
                        for (int i = 0; i < 5; i++)
                            highScoreName.setCharAt(i, (char) gameState[4 + i]);

                    }
                }
                if (loadStep == 1)
                    loadFonts();
                if (loadStep == 2)
                    loadTextTable(true);
                if (loadStep == 3)
                {
                    DataReader d = openData("C");
                    // Each readUnsignedByte consumes one byte whether it is kept or not, so the
                    // order of reads decides which byte each field gets; removing a discarded read
                    // would shift every later colour. accentColor is overwritten twice and ends
                    // equal to baseColor.
                    baseColor = d.readUnsignedByte();
                    frameColor = d.readUnsignedByte();
                    d.readUnsignedByte();
                    borderColor = d.readUnsignedByte();
                    accentColor = d.readUnsignedByte();
                    accentColor = d.readUnsignedByte();
                    d.readUnsignedByte();
                    accentColor = baseColor;
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    shadowColor = d.readUnsignedByte();
                    textColor = d.readUnsignedByte();
                    blinkColor = d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    d.readUnsignedByte();
                    smallFrameColor = d.readUnsignedByte();
                    bevelColor1 = d.readUnsignedByte();
                    bevelColor2 = d.readUnsignedByte();
                    bevelColor3 = d.readUnsignedByte();
                    bevelColor4 = d.readUnsignedByte();
                    outsideFrameColor = d.readUnsignedByte();
                    d.readUnsignedByte();
                    statusBarColor = d.readUnsignedByte();
                    setSoftKeys(-1, -1, -1);
                    footerHeight = 16;
                }
                if (loadStep == 4)
                    loadImage("ICONS");
                if (loadStep == 5)
                {
                    sounds = new MidiPlayer[4];
                    sounds[0] = loadSound("MMENU");
                    sounds[1] = loadSound("MLOSE");
                    sounds[2] = loadSound("MWIN");
                    sounds[3] = loadSound("INGAME");
                }
                if (loadStep == 9)
                    setState(6);
                loadStep++;
                return;
            }
        } else
        if (state == 3)
        {
            // Sparkles move every fourth tick, when stateTicks & 3 is 1. flashY1 is the logo's
            // resting top from paint plus 10; even-numbered sparkles are placed in the right half
            // of the logo and odd ones in the left half.
            if (flashImage != null && (stateTicks & 3) == 1)
            {
                int flashY1 = ((screenHeight - screenImage.getHeight() - (screenHeight >> 3)) >> 1) + 10;
                int flashX1 = (screenImage.getWidth() >> 1) - 15;
                for (int i = 0; i < 4; i++)
                {
                    if (i % 2 == 0)
                        flashX[i] = (screenWidth >> 1) + randomInt(flashX1 - flashImage.getWidth());
                    else
                        flashX[i] = (screenWidth >> 1) - randomInt(flashX1);
                    flashY[i] = flashY1 + randomInt(screenImage.getHeight() - 20 - flashImage.getHeight());
                }

            }
            // The logo screen leaves after 90 ticks or on the action key; the title screen then
            // does the same before loading starts.
            if (stateTicks > 90 || actionKey)
            {
                setState(4);
                return;
            }
        } else
        if (state == 4)
        {
            if (stateTicks > 90 || actionKey)
            {
                setState(1);
                return;
            }
        } else
        if (state == 6)
        {
            if (selectKey || actionKey || backKey)
            {
                // Back turns sound off and select or action turns it on; either way the menu is
                // entered through the loading screen.
                if (backKey)
                    soundEnabled = false;
                else
                    soundEnabled = true;
                loadScreenPending = true;
                setState(8);
                return;
            }
        } else
        if (state == 7)
        {
            // Loading screen: once stateTicks passes 4 the stored state is set up for real.
            if (stateTicks > 4)
            {
                setState(returnState);
                return;
            }
        } else
        if (state == 16)
        {
            // Browsing wraps around: with 3 pictures, right from index 2 goes to 0 and left from 0
            // goes to 2. Each change passes through the loading screen so setState loads the new
            // picture.
            if (pictureCount > 1)
            {
                if (rightKey)
                {
                    currentPicture++;
                    if (currentPicture >= pictureCount)
                        currentPicture = 0;
                    loadScreenPending = true;
                    setState(16);
                    return;
                }
                if (leftKey)
                {
                    currentPicture--;
                    if (currentPicture < 0)
                        currentPicture = pictureCount - 1;
                    loadScreenPending = true;
                    setState(16);
                    return;
                }
            }
            if (backKey)
            {
                loadScreenPending = true;
                setState(8);
                return;
            }
        } else
        if (state == 21)
        {
            if (actionKey || actionKeyAlt)
            {
                System.out.println("gamegall  activePictures " + pictureCount);
                loadScreenPending = true;
                setState(13);
                return;
            }
        } else
        if (state == 22)
        {
            // Every 21 ticks the image jumps to a random spot inside the screen, or to a fixed
            // centred box when it did not load.
            if (stateTicks > 20)
            {
                stateTicks = 0;
                if (titleImage != null)
                {
                    titleImageX = randomInt(screenWidth - titleImage.getWidth());
                    titleImageY = randomInt(screenHeight - titleImage.getHeight());
                } else
                {
                    titleImageX = screenWidth - 40 >> 1;
                    titleImageY = screenHeight - 40 >> 1;
                }
            }
            if (actionKey || actionKeyAlt)
            {
                loadScreenPending = true;
                setState(8);
                return;
            }
        } else
        if (state == 8)
        {
            if (upKey || upKeyAlt)
            {
                // The key flags are cleared here so one press moves the selection by one row.
                upKey = false;
                upKeyAlt = false;
                selectedItem--;
                scrollTicks = 0;
                scrollPixel = 0;
                scrollStep = scrollSpeed;
                // Moving above the window scrolls it up by one; at the first item the selection
                // and window reset to the top.
                if (selectedItem < scrollTop)
                    scrollTop--;
                if (selectedItem < 0)
                {
                    selectedItem = 0;
                    scrollTop = 0;
                }
                if (selectedItem < scrollTop)
                    selectedItem = scrollTop;
            } else
            if (downKey || downKeyAlt)
            {
                downKey = false;
                downKeyAlt = false;
                selectedItem++;
                scrollTicks = 0;
                scrollPixel = 0;
                scrollStep = scrollSpeed;
                // Moving below the window scrolls it down by one; past the last item the selection
                // stays on it and the window ends at the last item.
                if (selectedItem - scrollTop >= visibleItemCount)
                    scrollTop++;
                if (selectedItem >= menuItems.length)
                {
                    selectedItem = menuItems.length - 1;
                    scrollTop = menuItems.length - visibleItemCount;
                }
                if (selectedItem >= scrollTop + visibleItemCount)
                    selectedItem = (scrollTop + visibleItemCount) - 1;
            }
            // items are revealed one by one, then an overlong selected item scrolls back and forth
            if (scrollPauseCount < visibleItemCount)
            {
                if (scrollDelayCounter-- < 0)
                {
                    scrollPauseCount++;
                    scrollDelayCounter = scrollDelay;
                }
            } else
            if (itemWidths[selectedItem] > menuWidth)
            {
                // Marquee for an overlong selected item: after a hold of scrollHoldTicks it moves
                // scrollStep px per tick and reverses at either end. Example: item 150 wide, menu
                // 130, W 8: it scrolls left until scrollPixel goes below -28, then back until it
                // passes 0, holding again at each turn.
                if (scrollTicks++ > scrollHoldTicks)
                {
                    scrollPixel -= scrollStep;
                    if (scrollStep > 0 && scrollPixel < -((itemWidths[selectedItem] - menuWidth) + wCharWidth) || scrollStep < 0 && scrollPixel > 0)
                    {
                        scrollStep = -scrollStep;
                        scrollTicks = 0;
                    }
                }
            }
            // Row 1 always has action 1, which does nothing while gameState[10] is 0, so its
            // soft-key label is blank then.
            if (selectedItem == 1)
                if (gameState[10] == 0)
                    leftSoftLabel = "";
                else
                    leftSoftLabel = getText(4);
            else
                leftSoftLabel = getText(4);
            if (actionKey || actionKeyAlt || selectKey)
            {
                actionKey = false;
                selectKey = false;
                actionKeyAlt = false;
                // Action 0 starts a new game at once when nothing is unlocked; otherwise state 9
                // asks first, because starting over clears the unlocked pictures.
                if (menuActions[selectedItem] == 0)
                    if (pictureCount == 0)
                    {
                        pictureCount = 0;
                        gameState[10] = pictureCount;
                        gameState[11] = 0;
                        saveGame();
                        loadScreenPending = true;
                        setState(13);
                        return;
                    } else
                    {
                        setSoftKeys(1, 2, -1);
                        textLines = wrapTextById(140, screenWidth - 10, 16);
                        setState(9);
                        return;
                    }
                // Action 1 continues only with pictures unlocked; if gameState[16] is set, the 290
                // values from gameState[17] on are copied to savedState and the flag is cleared
                // and saved.
                if (menuActions[selectedItem] == 1 && gameState[10] > 0)
                {
                    loadScreenPending = true;
                    if (gameState[16] != 0)
                    {
                        savedState = new int[290];
                        for (int i = 0; i < 290; i++)
                            savedState[i] = gameState[17 + i];

                        gameState[16] = 0;
                        saveGame();
                    }
                    setState(13);
                    return;
                }
                if (menuActions[selectedItem] == 2)
                {
                    currentPicture = 0;
                    setState(16);
                    return;
                }
                if (menuActions[selectedItem] == 4)
                {
                    // Sound toggle: off turns it on in mode 1 and starts the menu track, on turns
                    // it off. The row text is then rebuilt and re-measured in place, the same way
                    // setupMenu lays out an item.
                    if (!soundEnabled)
                    {
                        soundEnabled = true;
                        soundMode = 1;
                        playSound(0);
                    } else
                    if (soundMode == 1)
                    {
                        stopSound();
                        soundMode = 1;
                        soundEnabled = false;
                    } else
                    {
                        soundEnabled = false;
                        soundMode = 1;
                        playSound(0);
                    }
                    String soundLabel = getText(15) + " ";
                    String soundState = null;
                    if (!soundEnabled)
                        soundState = getText(18);
                    else
                    if (soundMode == 1)
                        soundState = getText(16);
                    else
                        soundState = getText(17);
                    String itemText = soundLabel + soundState;
                    int itemIndex = selectedItem;
                    if (itemIndex <= menuItems.length)
                    {
                        menuItems[itemIndex] = itemText;
                        int ellipsisWidth = measureText("...", textOffset, fontId <= 4);
                        itemWidths[itemIndex] = measureText(itemText, textOffset, fontId < 8);
                        if (itemWidths[itemIndex] >= menuWidth)
                            itemText = truncateText(itemText, 0, textOffset, fontId, menuWidth - ellipsisWidth) + "...";
                        if (textAlign == 1)
                            itemX[itemIndex] = menuX + ((menuWidth - measureText(itemText, textOffset, fontId < 8)) >> 1);
                        else if (textAlign == 2)
                            itemX[itemIndex] = (menuX + menuWidth) - measureText(itemText, textOffset, fontId < 8);
                        else
                            itemX[itemIndex] = menuX;
                    }
                    saveGame();
                    return;
                }
                if (menuActions[selectedItem] == 6)
                {
                    loadScreenPending = true;
                    setState(15);
                    return;
                }
                if (menuActions[selectedItem] == 5)
                {
                    loadScreenPending = true;
                    setState(14);
                    return;
                }
                // Action 7 stops sound, saves, and tells the MIDlet it has finished.
                if (menuActions[selectedItem] == 7)
                {
                    stopSound();
                    saveGame();
                    ((MIDlet)midlet).notifyDestroyed();
                }
                return;
            }
        } else
        if (state == 9)
        {
            // Confirming a new game clears the unlocked pictures and the random-picture flag
            // before starting.
            if (selectKey)
            {
                pictureCount = 0;
                gameState[10] = pictureCount;
                gameState[11] = 0;
                saveGame();
                loadScreenPending = true;
                setState(13);
                return;
            }
            if (backKey)
            {
                releaseState();
                setSoftKeys(4, -1, -1);
                setState(8);
                return;
            }
        } else
        if (state == 14 || state == 15)
        {
            if (backKey)
            {
                loadScreenPending = true;
                setState(8);
                return;
            }
        } else
        if (state == 35 && backKey)
        {
            loadScreenPending = true;
            setState(8);
        }
    }

    /**
     * Draws the current state, mostly from fields that tick updates. States 43, 14, 15 and 22 also
     * read keys or advance counters here, so those effects run once per paint. drawText leaves its
     * clip narrowed, which is why branches set the clip again before drawing images.
     */
    public final void paint(Graphics graphics)
    {
        // Resets the clip that drawText and the board painting leave narrowed.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (state == 43)
        {
            stateTicks++;
            graphics.setColor(frameColor);
            // Band behind the text: one lineSpacing per line plus one, starting a line and 2 px
            // above the screen centre.
            graphics.fillRect(0, screenHeight / 2 - lineSpacing - 2, screenWidth, (textLines.length + 1) * lineSpacing);
            for (int i = 0; i < textLines.length; i++)
                drawText(graphics, textLines[i], screenWidth - measureText(textLines[i], 0, false) >> 1, screenHeight / 2 + i * lineSpacing - lineSpacing, 0, 20, 0, 0);

            // This state times out from paint: after 90 frames or on the action key it goes to the
            // main menu.
            if (stateTicks > 90 || actionKey)
                setState(8);
        } else
        if (state == 13)
        {
            if (menuNeedsRedraw)
            {
                // The tiled background is drawn only on the first frame after state 13 is set up;
                // later frames rely on the board painting its own background.
                menu.drawTiledBackground(graphics);
                menuNeedsRedraw = false;
            }
            // While select is held the screen shows the level picture on black, centred
            // horizontally, and nothing of the board.
            if (selectKey && !pauseMenuShown)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight + 2);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight + 1);
                graphics.drawImage(screenImage, screenWidth - screenImage.getWidth() >> 1, 0, 20);
                return;
            }
            Solitaire s = board;
            s.paintBackground(graphics);
            if (s.dealMode == 2)
            {
                // deal one row of the tableau per frame
                for (int i = 6; i >= s.dealRow; i--)
                {
                    // Each deal step takes cards from the end of the deck, face down (value plus
                    // 100), into columns 6 down to dealRow at row dealRow + 20, stacked 3 px
                    // apart.
                    s.grid[i][s.dealRow + 20] = s.deck[s.deckSize - 1] + 100;
                    s.cardPositions[s.deck[s.deckSize - 1]][0] = s.originX + s.columnSpacing * i;
                    s.cardPositions[s.deck[s.deckSize - 1]][1] = s.dealRow * 3 + s.cardImage.getHeight() + 2 * s.marginTop;
                    s.deck[s.deckSize - 1] = -1;
                    s.deckSize--;
                }

                // The last card dealt in this row, which is the one in column dealRow, is turned
                // face up.
                s.grid[s.dealRow][s.dealRow + 20] -= 100;
                // Dealing stops when column 6 gets its seventh card at row 26. By then column c
                // holds c + 1 cards, since row r deals columns r to 6 and turns over column r.
                s.dealRow++;
                if (s.grid[6][26] != -1)
                    s.dealMode = 0;
            } else
            if (s.carriedCard == -1)
                s.layoutCards();
            // Waste: while a card slides onto it, the card below (from findTopIndex) is drawn in
            // the waste spot; while the waste card itself is carried the card below shows;
            // otherwise the waste card is drawn at its position.
            int nextIndex = s.findTopIndex();
            if (s.srcCol == 1 && s.srcRow == 1 && nextIndex != -1)
                s.paintCard(graphics, s.originX + s.columnSpacing, s.marginTop + s.boardOffsetY, s.deck[nextIndex]);
            if (s.stackTop >= 0 && s.deck[s.stackTop] >= 0 && s.carriedCard >= 0 && s.pickCol == 1 && s.pickRow == 1)
            {
                if (nextIndex >= 0)
                    s.paintCard(graphics, s.originX + s.columnSpacing, s.marginTop + s.boardOffsetY, s.deck[nextIndex]);
            } else
            if (s.stackTop >= 0 && s.deck[s.stackTop] >= 0 && (s.carriedCard < 0 || s.pickCol != 1 || s.pickRow != 1))
                s.paintCard(graphics, s.cardPositions[s.deck[s.stackTop]][0], s.cardPositions[s.deck[s.stackTop]][1] + s.boardOffsetY, s.deck[s.stackTop]);
            // Each empty foundation slot is drawn from one quarter of highlightImage: slot 3 shows
            // the first quarter, slot 4 the second, and so on, by shifting the image left a
            // quarter width per slot under a quarter-wide clip.
            graphics.setClip(s.originX + s.columnSpacing * 3, s.marginTop + s.boardOffsetY, s.highlightImage.getWidth() / 4, s.highlightImage.getHeight());
            graphics.drawImage(s.highlightImage, s.originX + s.columnSpacing * 3, s.marginTop + s.boardOffsetY, 20);
            graphics.setClip(s.originX + (s.columnSpacing << 2), s.marginTop + s.boardOffsetY, s.highlightImage.getWidth() / 4, s.highlightImage.getHeight());
            graphics.drawImage(s.highlightImage, (s.originX + (s.columnSpacing << 2)) - s.highlightImage.getWidth() / 4, s.marginTop + s.boardOffsetY, 20);
            graphics.setClip(s.originX + s.columnSpacing * 5, s.marginTop + s.boardOffsetY, s.highlightImage.getWidth() / 4, s.highlightImage.getHeight());
            graphics.drawImage(s.highlightImage, (s.originX + s.columnSpacing * 5) - (2 * s.highlightImage.getWidth()) / 4, s.marginTop + s.boardOffsetY, 20);
            graphics.setClip(s.originX + s.columnSpacing * 6, s.marginTop + s.boardOffsetY, s.highlightImage.getWidth() / 4, s.highlightImage.getHeight());
            graphics.drawImage(s.highlightImage, (s.originX + s.columnSpacing * 6) - (3 * s.highlightImage.getWidth()) / 4, s.marginTop + s.boardOffsetY, 20);
            if (s.grid[3][1] >= 0)
                s.paintCard(graphics, s.cardPositions[s.grid[3][1]][0], s.cardPositions[s.grid[3][1]][1] + s.boardOffsetY, s.grid[3][1]);
            if (s.grid[4][1] >= 0)
                s.paintCard(graphics, s.cardPositions[s.grid[4][1]][0], s.cardPositions[s.grid[4][1]][1] + s.boardOffsetY, s.grid[4][1]);
            if (s.grid[5][1] >= 0)
                s.paintCard(graphics, s.cardPositions[s.grid[5][1]][0], s.cardPositions[s.grid[5][1]][1] + s.boardOffsetY, s.grid[5][1]);
            if (s.grid[6][1] >= 0)
                s.paintCard(graphics, s.cardPositions[s.grid[6][1]][0], s.cardPositions[s.grid[6][1]][1] + s.boardOffsetY, s.grid[6][1]);
            // While a foundation top is carried, the card beneath it (value minus one) is drawn in
            // its place.
            if (s.carriedCard >= 0 && s.pickRow == 1 && s.pickCol >= 3 && s.grid[s.pickCol][1] > 0)
                s.paintCard(graphics, s.cardPositions[s.grid[s.pickCol][1]][0], s.cardPositions[s.grid[s.pickCol][1]][1] + s.boardOffsetY, s.grid[s.pickCol][1] - 1);
            for (int i = 0; i < 7; i++)
            {
                for (int j = 20; j < 39; j++)
                {
                    int card = s.grid[i][j];
                    int positionIndex;
                    // Face-down values lose 100 to index cardPositions; paintCard still gets the
                    // raw value.
                    if ((positionIndex = s.grid[i][j]) >= 100)
                        positionIndex -= 100;
                    // Skipped: the card being turned over, drawn by the animation below, and while
                    // carrying, the carried run from pickRow down plus any cards below the cursor
                    // row in the cursor column; the run is drawn at the cursor instead.
                    if ((s.srcCol != i || s.srcRow != j) && s.grid[i][j] != -1 && (s.pickRow == 1 || (s.carriedCard < 0
                            || s.cursorCol != i || !(j > s.cursorRow && s.cursorRow >= 20))
                            && (s.carriedCard < 0 || s.pickCol != i || j < s.pickRow)))
                        s.paintCard(graphics, s.cardPositions[positionIndex][0], s.cardPositions[positionIndex][1] + s.boardOffsetY, card);
                }

            }

            int movedCount = 0;
            int stackSize = 0;
            if (s.carriedCard >= 0)
            {
                // stackSize ends as the number of carried cards minus one, so the first card is
                // drawn highest and the last at the cursor.
                for (; s.grid[s.pickCol][s.pickRow + stackSize] != -1; stackSize++);
                stackSize--;
                if (s.cursorRow >= 20)
                {
                    for (; s.grid[s.pickCol][s.pickRow + movedCount] != -1 && s.cursorRow != 0; movedCount++)
                    {
                        int faceUp = 0;
                        int faceDown;
                        for (faceDown = 0; s.grid[s.cursorCol][faceDown + 20] >= 100 && faceDown + 20 < s.cursorRow; faceDown++);
                        for (; s.grid[s.cursorCol][faceDown + 20 + faceUp] != -1 && faceDown + 20 + faceUp < s.cursorRow; faceUp++);
                        // targetX and targetY hold where the run would land in the cursor column,
                        // using the same stacking as the drop in tick plus half a card height.
                        s.targetY = faceDown * 3 + (faceUp + movedCount) * s.rowGap + s.cardImage.getHeight() + 2 * s.marginTop
                                + (s.cardImage.getHeight() >> 1);
                        s.drawCount = 1;
                        // Card k of the run is drawn (stackSize - k) rowGaps above the cursor, so
                        // the run stays fanned as it moves; flyX, flyY and bounceY are in eighths
                        // of a pixel.
                        s.paintCard(graphics, (s.flyX >> 3) - s.cursorImage.getWidth() / 2,
                                (s.flyY >> 3) - (stackSize - movedCount) * s.rowGap - (s.cardImage.getHeight() << 2) / 5 + (s.bounceY >> 3) + s.boardOffsetY,
                                s.grid[s.pickCol][s.pickRow + movedCount]);
                        s.targetX = s.originX + s.columnSpacing * s.cursorCol;
                    }

                } else
                {
                    for (; s.grid[s.pickCol][s.pickRow + movedCount] != -1; movedCount++)
                    {
                        int faceUp = 0;
                        int faceDown;
                        for (faceDown = 0; s.grid[s.cursorCol][faceDown + 20] >= 100 && faceDown + 20 < s.cursorRow; faceDown++);
                        for (; s.grid[s.cursorCol][faceDown + 20 + faceUp] != -1 && faceDown + 20 + faceUp < s.cursorRow; faceUp++);
                        s.targetY = (faceUp + movedCount) * s.rowGap + s.marginTop + (s.cardImage.getHeight() >> 1);
                        s.targetX = s.originX + s.columnSpacing * s.cursorCol;
                        s.drawCount = 1;
                        s.paintCard(graphics, (s.flyX >> 3) - s.cursorImage.getWidth() / 2,
                                (s.flyY >> 3) - (stackSize - movedCount) * s.rowGap - (s.cardImage.getHeight() << 2) / 5 + (s.bounceY >> 3) + s.boardOffsetY,
                                s.grid[s.pickCol][s.pickRow + movedCount]);
                    }

                }
            } else
            {
                s.drawCount = 0;
            }
            // A card of value 100 marks the stock while cards remain after stackTop; when the last
            // stock card is sliding away, the board background is painted over the stock spot
            // instead.
            if (s.stockLeft)
                s.paintCard(graphics, s.originX, s.marginTop + s.boardOffsetY, 100);
            else
            if (s.countCards() > 0 && s.animating)
            {
                graphics.setClip(s.originX, s.marginTop, s.cardImage.getWidth() / 2, s.cardImage.getHeight());
                s.paintBackground(graphics);
            }
            if (s.animating)
            {
                int animCol = s.srcCol;
                int animRow = s.srcRow;
                s.useClip = true;
                // slideX and slideY are in 1/32 pixel. The turning card is drawn clipped, then two
                // 2 px wide strips of cardImage are drawn at cardWidthClip either side of the
                // quarter-width point, taken from different parts of the image for face-up and
                // face-down values.
                s.paintCard(graphics, s.cardX + (s.slideX >> 5), s.cardY + (s.slideY >> 5) + s.boardOffsetY, s.grid[animCol][animRow]);
                s.useClip = false;
                graphics.setClip(s.cardX + (s.cardImage.getWidth() >> 2) - s.cardWidthClip + (s.slideX >> 5), s.cardY + (s.slideY >> 5) + s.boardOffsetY, 2, s.cardImage.getHeight());
                if (s.grid[animCol][animRow] < 100 && s.grid[animCol][animRow] >= 0)
                    graphics.drawImage(s.cardImage, s.cardX + (s.cardImage.getWidth() >> 2) - s.cardWidthClip - (s.cardImage.getWidth() >> 1) + (s.slideX >> 5), s.cardY + (s.slideY >> 5) + s.boardOffsetY, 20);
                else
                    graphics.drawImage(s.cardImage, s.cardX + (s.cardImage.getWidth() >> 2) - s.cardWidthClip + (s.slideX >> 5), s.cardY + (s.slideY >> 5) + s.boardOffsetY, 20);
                graphics.setClip(s.cardX + (s.cardImage.getWidth() >> 2) + s.cardWidthClip + (s.slideX >> 5), s.cardY + (s.slideY >> 5) + s.boardOffsetY, 2, s.cardImage.getHeight());
                if (s.grid[animCol][animRow] < 100 && s.grid[animCol][animRow] >= 0)
                    graphics.drawImage(s.cardImage, s.cardX + (s.cardImage.getWidth() >> 2) + s.cardWidthClip - s.cardImage.getWidth() + 2 + (s.slideX >> 5), s.cardY + (s.slideY >> 5) + s.boardOffsetY, 20);
                else
                    graphics.drawImage(s.cardImage, s.cardX + (s.cardImage.getWidth() >> 2) + s.cardWidthClip - (s.cardImage.getWidth() >> 1) + 2 + (s.slideX >> 5), s.cardY + (s.slideY >> 5) + s.boardOffsetY, 20);
                if (s.hasSelection)
                {
                    graphics.setClip(s.originX + s.cardImage.getWidth() / 8 + (s.slideX >> 5), s.marginTop + (s.cardImage.getHeight() << 1) / 6 + s.boardOffsetY, s.cursorImage.getWidth(), s.cursorImage.getHeight());
                    // The hint image holds frames stacked vertically, a quarter of its height
                    // each; animTimer >> 10 selects the frame.
                    graphics.drawImage(s.hintImage, s.originX + s.cardImage.getWidth() / 8 + (s.slideX >> 5), s.marginTop + (s.cardImage.getHeight() << 1) / 6 - (s.animTimer >> 10) * s.hintImage.getHeight() / 4 + s.boardOffsetY, 20);
                }
                graphics.setClip(0, 0, s.screenWidth, s.screenHeight);
            }
            s.animateCursor(graphics);
            if (!s.hasSelection)
            {
                graphics.setClip(0, 0, s.screenWidth, s.screenHeight);
                if (s.drawCount == 0)
                {
                    // When flashing, winImage holds three frames stacked vertically and flashPhase
                    // >> 4 picks one; otherwise the plain cursor image is drawn.
                    if (s.flashing)
                    {
                        graphics.setClip((s.flyX >> 3) - s.cursorImage.getWidth() / 2, (s.flyY >> 3) - s.cursorImage.getHeight() / 2 + (s.bounceY >> 3) + s.boardOffsetY, s.winImage.getWidth(), s.winImage.getHeight() / 3);
                        graphics.drawImage(s.winImage, (s.flyX >> 3) - s.cursorImage.getWidth() / 2, (s.flyY >> 3) - s.cursorImage.getHeight() / 2 + (s.bounceY >> 3) - (s.flashPhase >> 4) * s.winImage.getHeight() / 3 + s.boardOffsetY, 20);
                    } else
                    {
                        graphics.drawImage(s.cursorImage, (s.flyX >> 3) - s.cursorImage.getWidth() / 2, (s.flyY >> 3) - s.cursorImage.getHeight() / 2 + (s.bounceY >> 3) + s.boardOffsetY, 20);
                    }
                }
                // While a run is carried the hint image is drawn beside the cursor, shifted 6 or
                // 13 px left for card images 42 or 54 wide.
                if (s.drawCount == 1)
                    if (s.cardImage.getWidth() == 42)
                    {
                        graphics.setClip((s.flyX >> 3) + s.hintImage.getWidth() / 4 - 6, (s.flyY >> 3) - s.hintImage.getHeight() / 8 + (s.bounceY >> 3) + s.boardOffsetY, s.hintImage.getWidth(), s.hintImage.getHeight() / 4);
                        graphics.drawImage(s.hintImage, (s.flyX >> 3) + s.hintImage.getWidth() / 4 - 6, (s.flyY >> 3) - s.hintImage.getHeight() / 8 + (s.bounceY >> 3) - s.hintImage.getHeight() / 4 + s.boardOffsetY, 20);
                    } else
                    if (s.cardImage.getWidth() == 54)
                    {
                        graphics.setClip((s.flyX >> 3) + s.hintImage.getWidth() / 4 - 13, (s.flyY >> 3) - s.hintImage.getHeight() / 8 + (s.bounceY >> 3) + s.boardOffsetY, s.hintImage.getWidth(), s.hintImage.getHeight() / 4);
                        graphics.drawImage(s.hintImage, (s.flyX >> 3) + s.hintImage.getWidth() / 4 - 13, (s.flyY >> 3) - s.hintImage.getHeight() / 8 + (s.bounceY >> 3) - s.hintImage.getHeight() / 4 + s.boardOffsetY, 20);
                    } else
                    {
                        graphics.setClip((s.flyX >> 3) + s.hintImage.getWidth() / 4, (s.flyY >> 3) - s.hintImage.getHeight() / 8 + (s.bounceY >> 3) + s.boardOffsetY, s.hintImage.getWidth(), s.hintImage.getHeight() / 4);
                        graphics.drawImage(s.hintImage, (s.flyX >> 3) + s.hintImage.getWidth() / 4, (s.flyY >> 3) - s.hintImage.getHeight() / 8 + (s.bounceY >> 3) - s.hintImage.getHeight() / 4 + s.boardOffsetY, 20);
                    }
            }
            // The status bar is placed by its image's width and height, and the two label
            // positions are chosen by its height; heights 59 and 24 share one layout, and height
            // 24 also fills a strip below the bar.
            if (s.ready && s.buttonImage != null)
            {
                int barX = s.screenWidth - s.buttonImage.getWidth() >> 1;
                int barY = s.screenHeight - s.bottomMargin;
                if (s.buttonImage.getWidth() == 240)
                    barY += 10;
                if (s.buttonImage.getHeight() == 59)
                    barY += 26;
                if (s.buttonImage.getHeight() == 57)
                    barY += 19;
                if (s.buttonImage.getHeight() == 24)
                    barY -= 12;
                graphics.setClip(0, 0, s.screenWidth, s.screenHeight);
                graphics.drawImage(s.buttonImage, barX, barY, 20);
                if (s.buttonImage.getHeight() == 24)
                {
                    graphics.setColor(statusBarColor);
                    graphics.fillRect(0, barY + s.buttonImage.getHeight(), screenWidth, 30);
                }
                int levelX = barX;
                int scoreX = barX;
                int labelY = barY;
                if (s.buttonImage.getHeight() == 58)
                {
                    labelY += 17;
                    levelX += 125;
                    scoreX += 226;
                } else
                if (s.buttonImage.getHeight() == 56)
                {
                    labelY += 17;
                    levelX += 83;
                    scoreX += 152;
                } else
                if (s.buttonImage.getHeight() != 59 && s.buttonImage.getHeight() != 24)
                {
                    if (s.buttonImage.getHeight() == 57)
                    {
                        labelY += 14;
                        levelX += 88;
                        scoreX += 139;
                    }
                } else
                {
                    labelY += 7;
                    levelX += 50;
                    scoreX += 100;
                }
                String levelStr;
                // The first label is roundIndex + 1 while gameState[11] is 0, and "-" once
                // pictures are picked at random.
                if (gameState[11] == 0)
                    levelStr = (s.roundIndex + 1) + "";
                else
                    levelStr = "-";
                drawText(graphics, levelStr, levelX - (measureText(levelStr, 1, false) >> 1), labelY, 1, 16, 0, 0);
                // The second label is playTicks / 20, so 400 ticks shows 20. Both labels are
                // centred by measuring with the same spacing drawText uses, 1 and -1.
                String secondsStr = (s.playTicks / 20) + "";
                drawText(graphics, secondsStr, scoreX - (measureText(secondsStr, -1, false) >> 1), labelY, -1, 16, 0, 0);
            }
            menu.drawMenuFrame(graphics);
            if (pauseMenuShown)
            {
                // The shift applies after both subtractions, so y is half of the height left once
                // the small font and footer are removed; the box is placed a quarter corner height
                // above it.
                int y = screenHeight - smallFontHeight - footerHeight >> 1;
                menu.originY = y - menu.corner.getHeight() / 4;
                menu.drawSmallFrame(graphics);
                drawText(graphics, getText(27), screenWidth - measureText(getText(27), 0, true) >> 1, y, 0, 0, 0, 0);
            } else
            {
                // ready is set only on frames without the overlay, and it gates the status bar on
                // the frames after.
                board.ready = true;
            }
        } else
        if (state == 19 || state == 20)
        {
            
        } else
        if (state == 1)
        {
            graphics.drawImage(screenImage, 0, 0, 20);
            if (titleImage != null)
                graphics.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, titleDrawY, 20);
            graphics.setColor(15918551);
            byte stepCount = 9;
            // Progress bar: loadStep + 1 out of 9, capped; with loadStep 4 on a 176 screen it
            // fills 172 * 5 / 9 = 95 px.
            int progress = loadStep + 1;
            if (progress > stepCount)
                progress = stepCount;
            graphics.fillRect(2, screenHeight - 8, (screenWidth - 4) * progress / stepCount, 6);
            graphics.setColor(11184810);
            graphics.drawRect(1, screenHeight - 9, screenWidth - 3, 7);
        } else
        if (state == 3)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int fadeTicks;
            // The logo drops in over 30 ticks: drawY = logoY - (logoY + logoHeight) * fadeTicks /
            // 30 starts one logo height above the top at fadeTicks 30 and reaches logoY at 0, when
            // the caption appears. Sparkles show once fadeTicks is below 4.
            if ((fadeTicks = 30 - stateTicks) < 0)
                fadeTicks = 0;
            int logoHeight = screenImage.getHeight();
            // Centres the logo in the screen height minus an eighth; precedence makes it
            // (screenHeight - logoHeight - screenHeight / 8) >> 1.
            int logoY = screenHeight - logoHeight - (screenHeight >> 3) >> 1;
            if (fadeTicks == 0 && titleImage != null)
                graphics.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, logoY + logoHeight + 10, 20);
            int drawY = logoY - (logoY + logoHeight) * fadeTicks / 30;
            if (screenImage != null)
                graphics.drawImage(screenImage, screenWidth - screenImage.getWidth() >> 1, drawY, 20);
            if (flashImage == null)
                return;
            if (fadeTicks < 4)
            {
                for (int i = 0; i < 4; i++)
                    graphics.drawImage(flashImage, flashX[i], flashY[i], 20);
            }
        } else
        if (state == 4)
        {
            graphics.drawImage(screenImage, 0, 0, 20);
            if (titleImage != null)
                graphics.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, titleDrawY, 20);
        } else
        if (state == 6)
        {
            graphics.setColor(accentColor);
            int rowHeight = smallFontHeight + 4;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(borderColor);
            menu.drawTiledBackground(graphics);
            menu.drawMenuFrame(graphics);
            for (int i = 0; i < textLines.length; i++)
            {
                String line = textLines[i];
                // Placement 1 with the free width centres each line. Spacing 1 matches the
                // measured width.
                drawText(graphics, line, 0, screenHeight / 2 - (rowHeight * textLines.length) / 2 + i * rowHeight, 1, 0, 1, screenWidth - measureText(line, 1, true));
            }

            menu.drawTexts(graphics);
        } else
        if (state == 8)
        {
            menu.drawTiledBackground(graphics);
            menu.drawMenuFrame(graphics);
            menu.drawSmallFrame(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(menu.title, (screenWidth - menu.title.getWidth()) / 2, menu.titleY, 20);
            drawMenuItems(graphics);
        } else
        if (state == 9)
        {
            graphics.setColor(accentColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int rowHeight = smallFontHeight;
            rowHeight += 4;
            int textHeight = textLines.length * rowHeight;
            int textY;
            // Text starts near the middle but at least 5 px down, and moves up by any overflow
            // past the soft-key area. Example: screen 208, font 10, row 14: textY = 97 - 10 = 87;
            // four lines end at 87 + 56 + 5 = 148, under 192, so there is no shift.
            if ((textY = ((screenHeight - rowHeight) >> 1) - smallFontHeight) < 5)
                textY = 5;
            int overflow;
            if ((overflow = ((textY + textHeight) + 5) - (screenHeight - smallFontHeight - 6)) > 0)
                textY -= overflow;
            menu.drawTiledBackground(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < textLines.length; i++)
            {
                String line = textLines[i];
                drawText(graphics, line, (screenWidth - measureText(line, 0, true)) / 2, textY, 0, 0, 1, 0);
                textY += rowHeight;
            }

            menu.drawMenuFrame(graphics);
        } else
        if (state == 14 || state == 15)
        {
            graphics.setColor(accentColor);
            menu.drawTiledBackground(graphics);
            menu.drawMenuFrame(graphics);
            int textY = smallFontHeight + 2;
            int rowHeight = smallFontHeight + 3;
            int lineEnd;
            int textHeight = (lineEnd = textLines.length) * rowHeight - 3;
            // Space left for lines after the margins, with extra cuts for a few screen heights. If
            // the text is taller, up and down scroll it one line per frame here in paint, clamped
            // so the last window ends on the last line.
            int available = (screenHeight - textY - (textY << 1)) - textY;
            if (screenHeight == 302 || screenHeight == 299)
                available -= textY / 2;
            if (screenHeight == 297 || screenHeight == 262)
                available -= textY;
            if (screenHeight == 204)
                available -= textY;
            int line;
            if (textHeight > available)
            {
                if (upKey)
                {
                    listScrollOffset--;
                    if (listScrollOffset < 0)
                        listScrollOffset = 0;
                }
                int visibleLines = available / rowHeight;
                if (downKey)
                {
                    listScrollOffset++;
                    if (listScrollOffset >= textLines.length - visibleLines)
                        listScrollOffset = textLines.length - visibleLines;
                }
                lineEnd = visibleLines + listScrollOffset;
                line = listScrollOffset;
            } else
            {
                line = 0;
                textY = screenHeight - textHeight >> 1;
            }
            // State 15 starts one row lower.
            if (state == 15)
                textY += rowHeight;
            // The "{" and "}" glyphs mark lines hidden above or below; placement 1 with the free
            // width centres them.
            if (listScrollOffset > 0)
                drawText(graphics, "{", 0, textY - smallFontHeight - 1, 0, 16, 1, screenWidth - measureText("{", 0, true));
            for (; line < lineEnd; line++)
            {
                int spacing = 0;
                // Lines wider than the screen are drawn 1 px tighter per gap and measured with
                // that same spacing, so the centring stays exact.
                if (measureText(textLines[line], 0, false) > screenWidth)
                    spacing = -1;
                drawText(graphics, textLines[line], (screenWidth - measureText(textLines[line], spacing, false)) / 2, textY, spacing, 16, 0, 0);
                textY += rowHeight;
            }

            if (line != textLines.length)
                drawText(graphics, "}", 0, textY, 0, 16, 1, screenWidth - measureText("}", 0, true));
        } else
        if (state == 35)
        {
            
        } else
        if (state == 7)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight + 2);
            graphics.setColor(frameColor);
            // Loading screen: a footer bar with a one-pixel line above it and text 11 centred in
            // it.
            graphics.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight + 2);
            graphics.setColor(borderColor);
            graphics.fillRect(0, screenHeight - footerHeight - 1, screenWidth, 1);
            drawText(graphics, getText(11), screenWidth - measureText(getText(11), 0, false) >> 1, screenHeight - footerHeight + 1, 0, 16, 0, 0);
        } else
        if (state == 16)
        {
            graphics.drawImage(screenImage, 0, 0, 20);
            if (selectKey)
                return;
            if (pictureCount > 1)
            {
                // The arrow image holds both arrows side by side. The left half is clipped at the
                // left edge; the image is then drawn half a width further left under a clip at the
                // right, so its right half shows there.
                int arrowWidth = titleImage.getWidth() >> 1;
                int arrowHeight = titleImage.getHeight();
                int arrowY = screenHeight - arrowHeight >> 1;
                graphics.setClip(2 + (menu.smallCorner.getWidth() * 3) / 4, arrowY, arrowWidth, arrowHeight);
                graphics.drawImage(titleImage, 2 + (menu.smallCorner.getWidth() * 3) / 4, arrowY, 20);
                int rightX = screenWidth - 2 - arrowWidth;
                graphics.setClip(rightX - (menu.smallCorner.getWidth() * 3) / 4, arrowY, arrowWidth, arrowHeight);
                graphics.drawImage(titleImage, (rightX - arrowWidth) - (menu.smallCorner.getWidth() * 3) / 4, arrowY, 20);
            }
            menu.drawMenuFrame(graphics);
        } else
        if (state == 21)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight + 1);
            graphics.drawImage(screenImage, 0, 0, 20);
            // Text 10 goes 25 px above the bottom, or 17 px on screens up to 150 tall.
            if (screenHeight > 150)
                drawText(graphics, getText(10), (screenWidth - measureText(getText(10), 1, false)) / 2, screenHeight - 25, 1, 16, 0, 0);
            else
                drawText(graphics, getText(10), (screenWidth - measureText(getText(10), 1, false)) / 2, screenHeight - 17, 1, 16, 0, 0);
            menu.drawMenuFrame(graphics);
        } else
        if (state == 22)
        {
            // The picture, or a base-colour fill, goes behind the moving image, which gets an
            // accent background and an outline of its own size.
            if (screenImage != null)
                graphics.drawImage(screenImage, 0, 0, 20);
            else
            {
                graphics.setColor(baseColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            graphics.setColor(accentColor);
            if (titleImage != null)
            {
                graphics.fillRect(titleImageX, titleImageY, titleImage.getWidth(), titleImage.getHeight());
                graphics.drawImage(titleImage, titleImageX, titleImageY, 20);
                graphics.setColor(16777215);
                graphics.drawRect(titleImageX, titleImageY, titleImage.getWidth(), titleImage.getHeight());
            }
            int textY = smallFontHeight + 2;
            int rowHeight = smallFontHeight + 3;
            int lineEnd;
            int textHeight = (lineEnd = textLines.length) * rowHeight - 3;
            // Unlike states 14 and 15 this keeps only a top and bottom margin; lines are centred
            // with placement 1 and spacing 1.
            int available = screenHeight - (textY << 1);
            int line;
            if (textHeight > available)
            {
                if (upKey)
                {
                    listScrollOffset--;
                    if (listScrollOffset < 0)
                        listScrollOffset = 0;
                }
                int visibleLines = available / rowHeight;
                if (downKey)
                {
                    listScrollOffset++;
                    if (listScrollOffset >= textLines.length - visibleLines)
                        listScrollOffset = textLines.length - visibleLines;
                }
                lineEnd = visibleLines + listScrollOffset;
                line = listScrollOffset;
            } else
            {
                line = 0;
                textY = screenHeight - textHeight >> 1;
            }
            if (listScrollOffset > 0)
                drawText(graphics, "{", 0, textY - smallFontHeight - 1, 0, 16, 1, screenWidth - measureText("{", 0, false));
            for (; line < lineEnd; line++)
            {
                drawText(graphics, textLines[line], 0, textY, 1, 16, 1, screenWidth - measureText(textLines[line], 1, false));
                textY += rowHeight;
            }

            if (line != textLines.length)
                drawText(graphics, "}", 0, textY, 0, 16, 1, screenWidth - measureText("}", 0, false));
        }
        // Menu overlay text goes last, on top of every state that leaves overlayVisible set.
        if (overlayVisible)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            menu.drawTexts(graphics);
        }
    }
}
