import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player: the entries of a sound pack, kept as raw media bytes and played through MMAPI
 * on a few channels, one sound per channel at a time.
 */
public class Actor {
    private static final int CHANNELS = 4;
    private static byte[][] sounds = new byte[0][];
    private static final javax.microedition.media.Player[] players = new javax.microedition.media.Player[CHANNELS];
    private static final int[] soundIds = new int[CHANNELS];
    private static final boolean[] busy = new boolean[CHANNELS];

    /** Makes room for sound ids 0..n-1. */
    public static void allocate(int n) {
        sounds = new byte[n][];
    }

    /** Reads entry idx of the pack at path pack as the data of sound id idx. */
    public static void load(String pack, int idx) throws IOException {
        DataInputStream in = new DataInputStream(Actor.class.getResourceAsStream(pack));
        int count = in.readUnsignedShort();
        in.skipBytes(idx * 4);
        int start = in.readInt();
        int end = in.readInt();
        in.skipBytes((count - idx - 1) * 4 + start);
        byte[] data = new byte[end - start];
        in.readFully(data);
        in.close();
        sounds[idx] = data;
    }

    /**
     * Plays sound id on channel ch, replacing what plays there; loops is the play count (0 or less
     * repeats forever), volume 0..100. Unknown ids and empty sounds are ignored.
     */
    public static void play(int ch, int id, int loops, int volume, int prio) {
        if (id < 0 || id >= sounds.length || sounds[id] == null || sounds[id].length == 0) {
            return;
        }
        stop(ch);
        byte[] data = sounds[id];
        String mime = data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/x-wav";
        final int channel = ch;
        try {
            javax.microedition.media.Player player = Manager.createPlayer(new ByteArrayInputStream(data), mime);
            players[ch] = player;
            soundIds[ch] = id;
            player.addPlayerListener(new PlayerListener() {
                public void playerUpdate(javax.microedition.media.Player source, String event, Object eventData) {
                    if (END_OF_MEDIA.equals(event) && source == players[channel]) {
                        busy[channel] = false;
                    }
                }
            });
            player.realize();
            player.prefetch();
            player.setLoopCount(loops > 0 ? loops : -1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            busy[ch] = true;
            player.start();
        } catch (IOException e) {
            busy[ch] = false;
            e.printStackTrace();
        } catch (MediaException e) {
            busy[ch] = false;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // What the emulator throws instead of MediaException when there is no audio line.
            busy[ch] = false;
        }
    }

    public static void stopAll() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            stop(ch);
        }
    }

    public static boolean isBusy(int ch) {
        return busy[ch];
    }

    /** The id of the sound playing on channel ch, or -1. */
    public static int playingSound(int ch) {
        return busy[ch] ? soundIds[ch] : -1;
    }

    /** Stops channel ch. */
    public static void stop(int ch) {
        javax.microedition.media.Player player = players[ch];
        busy[ch] = false;
        players[ch] = null;
        if (player != null) {
            player.close();
        }
    }

    /** Per-frame tick: closes the players of channels whose sound has ended. */
    public static void update() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (players[ch] != null && !busy[ch]) {
                stop(ch);
            }
        }
    }
}
