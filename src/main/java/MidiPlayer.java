/*
 * Plays one MIDI resource through the MIDP media API, with at most one tune active for each owner
 * canvas through the owner's shared currentMusic field. The constructor loads the bytes once. Each
 * play call stops whatever the owner is playing, builds a fresh Player from those bytes and
 * registers itself as current. Both stop methods close the Player, but only stopAndRelease also
 * clears the owner's field.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

    private Player player;
    private BaseCanvas owner;
    /**
     * Only the first length bytes of data are fed to each new Player.
     */
    private DataReader musicData;
    private int loopCount;

    protected MidiPlayer(BaseCanvas owner, String resourceName) {
        this.owner = owner;
        musicData = this.owner.openData(resourceName);
    }

    public final void playLooped(int loops) {
        try {
            loopCount = loops;
            // Only one tune plays at a time
            if (owner.currentMusic != null) {
                owner.currentMusic.stopAndRelease();
            }
            // A new Player is built on every call, because the previous one has been closed and
            // set to null.
            player = Manager.createPlayer(
                    new ByteArrayInputStream(musicData.data, 0, musicData.length), "audio/midi");
            player.realize();
            // The loop count is set before start, because a started Player rejects setLoopCount.
            player.setLoopCount(loopCount);
            player.prefetch();
            player.start();
            owner.currentMusic = this;
        } catch (Exception ex) {
        }
    }

    public final void play() {
        try {
            // Only one tune plays at a time, as in playLooped
            if (owner.currentMusic != null) {
                owner.currentMusic.stopAndRelease();
            }
            player = Manager.createPlayer(
                    new ByteArrayInputStream(musicData.data, 0, musicData.length), "audio/midi");
            player.realize();
            // Reuses the count stored by the last playLooped call.
            player.setLoopCount(loopCount);
            player.prefetch();
            player.start();
            owner.currentMusic = this;
        } catch (Exception ex) {
        }
    }

    public final void stop() {
        try {
            // Nothing to stop before a play, or after a stop
            if (player != null) {
                player.stop();
                player.close();
            }
            player = null;
        } catch (MediaException ex) {
        }
    }

    public final void stopAndRelease() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            // Unlike stop, this also empties the owner's slot, so the next play call finds nothing
            // to stop.
            owner.currentMusic = null;
            player = null;
        } catch (MediaException ex) {
        }
    }
}
