/*
 * Gives the game's canvas its MIDP base. The constructor goes full screen, reads the screen size
 * and restores saved progress from the record store. run calls the subclass's tick, then repaints
 * and waits for the paint, about every 50 ms while stateReady is set. Key events set or clear
 * boolean flags that tick reads, and releaseState clears them all. saveGame and loadGame share one
 * record holding gameState followed by the high-score table, so both must write and read the
 * fields in the same order. Helpers load PNG images, whole data files and MidiPlayer objects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas under the game: the game loop, the key flags, resource loading, the
 * saved progress and random numbers.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /**
     * The record store name; the test harness deletes a store of this name to get a first start.
     */
    private static final String STORE_NAME = "progress";
    private static final int HIGH_SCORE_TABLES = 1;
    /**
     * Eight entries per table, best first; with one table, every table index passed to
     * addHighScore must be 0.
     */
    private static final int HIGH_SCORES = 8;

    public int screenWidth;
    public int screenHeight;
    /**
     * Screen number set by the subclass; the tests wait for values such as 8 for the main menu and
     * 13 for play.
     */
    public int state;
    /**
     * False while setState swaps a screen's resources; nothing ticks or paints then.
     */
    public boolean stateReady;
    /**
     * The saved progress. Indexes 17 to 306 hold a saved board.
     */
    public int[] gameState = new int[307];
    public Object midlet;
    public String versionString;
    public MidiPlayer currentMusic;

    public boolean upKey;
    public boolean downKey;
    public boolean leftKey;
    public boolean rightKey;
    public boolean actionKey;
    public boolean upKeyAlt;
    public boolean downKeyAlt;
    public boolean leftKeyAlt;
    public boolean rightKeyAlt;
    public boolean actionKeyAlt;
    public boolean selectKey;
    public boolean backKey;
    public boolean drawKey;
    public boolean foundationKey;
    public boolean grabKey;

    /**
     * Zero until loadGame or the subclass fills them; with all zeros, any positive score enters at
     * index 0.
     */
    private int[][] highScores = new int[HIGH_SCORE_TABLES][HIGH_SCORES];
    private String[][] highScoreNames = new String[HIGH_SCORE_TABLES][HIGH_SCORES];
    private Random random = new Random();

    protected BaseCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Names start as "" rather than null because saveGame's writeUTF throws on null, so an
        // unfilled table can still be stored.
        for (int t = 0; t < HIGH_SCORE_TABLES; t++) {
            for (int i = 0; i < HIGH_SCORES; i++) {
                highScoreNames[t][i] = "";
            }
        }
        // Runs last, so a stored record overwrites the empty names; when no record exists, the
        // defaults stay.
        loadGame();
    }

    /**
     * Called once per frame by run before each repaint, and only while stateReady is true.
     */
    public abstract void tick();

    /**
     * About 20 ticks a second. paint deals the cards, so it runs every tick too.
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            if (stateReady) {
                tick();
                repaint();
                serviceRepaints();
            }
            // Keeps a 50 ms frame: a tick and paint that took 30 ms leave 20 ms of sleep, one that
            // took 70 ms sleeps 1 ms, so the loop always sleeps at least 1 ms.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        // Number keys and soft keys are matched by raw code before getGameAction, so 2, 4, 6, 8
        // and 5 set only the Alt flags even where the phone maps them to game actions; -6 and -7
        // are the codes the tests call LEFT_SOFT and RIGHT_SOFT.
        switch (keyCode) {
        case KEY_NUM2: upKeyAlt = down; return;
        case KEY_NUM8: downKeyAlt = down; return;
        case KEY_NUM4: leftKeyAlt = down; return;
        case KEY_NUM6: rightKeyAlt = down; return;
        case KEY_NUM5: actionKeyAlt = down; return;
        case KEY_NUM0: drawKey = down; return;
        case KEY_POUND: foundationKey = down; return;
        case KEY_STAR: grabKey = down; return;
        case -6: selectKey = down; return;
        case -7: backKey = down; return;
        }
        int action;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, and
        // such a key is ignored; actions other than the five below change no flag.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return;
        }
        switch (action) {
        case UP: upKey = down; break;
        case DOWN: downKey = down; break;
        case LEFT: leftKey = down; break;
        case RIGHT: rightKey = down; break;
        case FIRE: actionKey = down; break;
        }
    }

    /**
     * Clears every key flag, so a press is handled once.
     */
    public void releaseState() {
        upKey = downKey = leftKey = rightKey = actionKey = false;
        upKeyAlt = downKeyAlt = leftKeyAlt = rightKeyAlt = actionKeyAlt = false;
        selectKey = backKey = drawKey = foundationKey = grabKey = false;
    }

    /**
     * The resource NAME.png, or null when there is none.
     */
    public Image loadImage(String name) {
        try {
            // createImage throws when the resource is missing or unreadable; the catch turns that
            // into null.
            return Image.createImage("/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The highlighted copy of an image, or the image itself when there is no copy.
     */
    public Image loadImagePair(String base, String highlight) {
        // Tries the highlight name first and falls back to the base name; the result is null only
        // when neither loads.
        Image image = loadImage(highlight);
        if (image == null) {
            image = loadImage(base);
        }
        return image;
    }

    public DataReader openData(String name) {
        DataReader reader = new DataReader();
        try {
            // getResourceAsStream returns null for a missing file, so the read throws and the
            // caught exception leaves a reader with null data, length 0 and pos 0.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // Copies in 512-byte chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            reader.data = bytes.toByteArray();
            reader.length = reader.data.length;
        } catch (Exception ex) {
        }
        return reader;
    }

    public MidiPlayer loadSound(String name) {
        return new MidiPlayer(this, name);
    }

    /**
     * 0 to n - 1.
     */
    public int randomInt(int n) {
        // Masking the sign bit makes the value non-negative before the modulo: nextInt of -7
        // becomes 2147483641, and % 10 gives 1. An n of 0 throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /**
     * Keeps the table's best scores, best first. saveGame stores them with the rest.
     */
    public void addHighScore(int score, String name, int table) {
        int[] scores = highScores[table];
        String[] names = highScoreNames[table];
        // Scans from the best entry; the new score goes above the first one it strictly beats, so
        // a tie lands below the existing score, and a score that beats none is dropped.
        for (int i = 0; i < HIGH_SCORES; i++) {
            if (score > scores[i]) {
                // Shifts the lower entries down one place, dropping the last one; inserting at
                // index 2 moves entries 2 to 6 into 3 to 7.
                for (int j = HIGH_SCORES - 1; j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
                scores[i] = score;
                names[i] = name;
                return;
            }
        }
    }

    public void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: the 307 ints of gameState, then for each table eight pairs of an int
            // score and a UTF name.
            for (int i = 0; i < gameState.length; i++) {
                out.writeInt(gameState[i]);
            }
            for (int t = 0; t < HIGH_SCORE_TABLES; t++) {
                for (int i = 0; i < HIGH_SCORES; i++) {
                    out.writeInt(highScores[t][i]);
                    out.writeUTF(highScoreNames[t][i]);
                }
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first addRecord in an empty store gets record ID 1, which later saves overwrite
            // with setRecord and loadGame reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // With no record, nothing is read and every field keeps its default.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // A record shorter than the layout throws part way; the values read before that
                // stay, the rest keep their earlier values, and the catch hides the failure.
                for (int i = 0; i < gameState.length; i++) {
                    gameState[i] = in.readInt();
                }
                for (int t = 0; t < HIGH_SCORE_TABLES; t++) {
                    for (int i = 0; i < HIGH_SCORES; i++) {
                        highScores[t][i] = in.readInt();
                        highScoreNames[t][i] = in.readUTF();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
