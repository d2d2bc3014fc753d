import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, shows it and runs its game loop.
 */
public final class CardGameMIDlet extends MIDlet {

    private CardGameCanvas canvas;

    protected void startApp() {
        // startApp runs again when the phone resumes the MIDlet, and the game goes on as it was.
        if (canvas == null) {
            canvas = new CardGameCanvas();
            canvas.midlet = this;
            canvas.versionString = getAppProperty("MIDlet-Version");
            canvas.init();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
}
