import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator once with the game's MIDlet and takes its canvas to the main menu. Each
 * Game then makes a canvas of its own, joined as the MIDlet joins it, and runs the game loop's
 * steps (tick, then paint) one at a time.
 */
class Game {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static MIDlet midlet;
    static String version;
    static CardGameCanvas started;

    final CardGameCanvas canvas;
    final Image screen;

    /** A first start: no saved progress. */
    Game() {
        this(true);
    }

    Game(boolean firstStart) {
        start();
        if (firstStart) {
            try {
                RecordStore.deleteRecordStore("progress");
            } catch (Exception ex) {
            }
        }
        canvas = new CardGameCanvas();
        canvas.midlet = midlet;
        canvas.versionString = version;
        canvas.init();
        screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
    }

    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "CardGameMIDlet",
                "--propertiesjad", "src/main/resources/CardGame.jad"});
        long end = System.currentTimeMillis() + 60000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof CardGameMIDlet)
                || !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof CardGameCanvas)) {
            sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        started = (CardGameCanvas) Display.getDisplay(midlet).getCurrent();
        version = midlet.getAppProperty("MIDlet-Version");
        // FIRE skips the logo and the title; the right soft key answers the sound question.
        while (!(started.state == 8 && started.stateReady) && System.currentTimeMillis() < end) {
            int key = started.state == 6 ? RIGHT_SOFT : started.getKeyCode(CardGameCanvas.FIRE);
            if (started.stateReady && (started.state == 3 || started.state == 4 || started.state == 6)) {
                started.keyPressed(key);
                sleep(150);
                started.keyReleased(key);
            }
            sleep(150);
        }
        sleep(500);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (canvas.stateReady) {
                canvas.tick();
                canvas.paint(screen.getGraphics());
            }
        }
    }

    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        step(1);
        canvas.keyReleased(keyCode);
        step(1);
    }

    void pressGame(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    /** Steps until the state is reached, at most 500 ticks. */
    void until(int state) {
        for (int i = 0; i < 500 && canvas.state != state; i++) {
            step(1);
        }
        if (canvas.state != state) {
            throw new AssertionError("state " + canvas.state + ", not " + state);
        }
    }

    /** From the first screen to the main menu, answering the sound question. */
    Game toMenu(boolean sound) {
        until(6);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        until(8);
        return this;
    }

    /** The selected menu row chosen with the left soft key. */
    void choose(int row) {
        while (((Integer) get(canvas, "selectedItem")).intValue() < row) {
            press(CardGameCanvas.KEY_NUM8);
        }
        press(LEFT_SOFT);
    }

    /** A private int field of the canvas. */
    int intField(String name) {
        return ((Integer) get(canvas, name)).intValue();
    }

    Solitaire board() {
        return (Solitaire) get(canvas, "board");
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
