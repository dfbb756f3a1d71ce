/*
 * Wraps one looping MIDI player built from a resource file. The constructor realizes and
 * prefetches it. play sets the volume from the stored music level and starts playback only when
 * that level is nonzero. rewind stops it and seeks to the start. release frees the player and
 * drops the reference, so it must be the last call on the object.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private Player player;

    public SoundPlayer(String fileName, int unused) {
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), "audio/midi");
            this.player.realize();
            // A loop count of -1 repeats the track until it is stopped.
            this.player.setLoopCount(-1);
            this.player.prefetch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void play() {
        byte volume = GameState.musicSetting[0];
        ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(volume);

        if (GameState.musicSetting[0] != 0) {
            try {
                this.player.start();
            } catch (Exception ex) {
            }
        }
    }

    public final void rewind() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.setMediaTime(0L);
        } catch (MediaException ex) {
        }
    }

    public final void release() {
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
            this.player = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
