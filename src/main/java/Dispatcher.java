import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through javax.microedition.media. Track n is the resource /y/n.wav; it plays, looping,
 * only while mode is 2 (music on). mode 0 is music off.
 */
public final class Dispatcher {
    public static int mode = 0;
    /** The track that play(current) restarts after a pause or a purchase. */
    public static byte current = -1;
    /** 0 to 8. */
    public static int volumeLevel = 5;
    /** The player of the track that is playing, or null. */
    public static Player channel;
    /** A monitor that threads waiting for an SMS send wait on. */
    public static final Object lock = new Object();

    private Dispatcher() {
    }

    /** Makes track the current one and plays it. */
    public static void switchTo(byte track) {
        current = track;
        play(track);
    }

    public static void play(int track) {
        stopAll();
        // stopAll runs first, so music off or a track below 0 still silences the old track.
        if (mode != 2 || track < 0) {
            return;
        }
        channel = start("/y/" + track + ".wav", -1);
    }

    /** Starts a sound at the current volume; loops -1 repeats it until it is closed. */
    static Player start(String path, int loops) {
        // Any failure, a missing resource included, gives null and no sound.
        try {
            Player player = Manager.createPlayer(Dispatcher.class.getResourceAsStream(path), "audio/x-wav");
            player.setLoopCount(loops);
            // realize comes before applyVolume, because getControl throws on an unrealized player.
            player.realize();
            applyVolume(player);
            player.start();
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void stopAll() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    /** Sets a player's volume to volumeLevel eighths of full. */
    public static void applyVolume(Player player) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Level 5 gives 5 * 100 / 8 = 62; level 8 gives 100.
                control.setLevel(volumeLevel * 100 / 8);
            }
        }
    }

    public static void wakeUp(Object monitor) {
        // notifyAll needs the monitor held, hence the synchronized block.
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }
}
