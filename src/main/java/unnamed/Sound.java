package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's sound player: sound id is the resource /sound<id>.wav, one sound at a time. */
public final class Sound {
    private static Player player;

    /** Starts sound id in place of the one playing. */
    public static final void playSound(int id) {
        stopAll();
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
            player.start();
        } catch (Throwable e) {
            // no audio device or no such sound: the game goes on silently
            player = null;
        }
    }

    public static final void play(int id) {
        playSound(id);
    }

    public static final void stop() {
        stopAll();
    }

    public static final void stopAll() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
