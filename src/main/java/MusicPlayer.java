/*
 * Keeps one looping MIDI player for the current track. setTrack only records the track and raises
 * trackChanged; the game loop then calls playMusic, which builds and starts a player when none
 * exists or else reapplies the volume. A volume of 0 makes playMusic stop and close the player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    public static byte currentTrack = 1;
    /**
     * 0 means music is off. Otherwise the level passed to VolumeControl is volume * 12, so 5 gives
     * 60.
     */
    public static byte volume = 0;
    
    private static Player midiPlayer = null;
    public static boolean trackChanged = false;
    private static PlayerListener playerListener = new PlayerEventListener();

    public static void playMusic() {
        if (volume == 0) {
            stopMusic();
            return;
        }

        // A track file is opened only when no player exists. If a player is already built, only
        // the volume is reapplied.
        if (midiPlayer == null) {
            // Track 3, for example, reads /u/3m.mid.
            String pathTrack = "/u/" + currentTrack + "m.mid";
            InputStream is = null;
            try {
                is = pathTrack.getClass().getResourceAsStream(pathTrack);
                midiPlayer = Manager.createPlayer(is, "audio/midi");

                midiPlayer.addPlayerListener(playerListener);

                midiPlayer.realize();
                midiPlayer.prefetch();

                setVolume(volume * 12);

                // A loop count of -1 repeats the track until it is stopped.
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
                is.close();
            } catch (Exception ex) {
                try {
                    is.close();
                } catch (Exception closing) {
                }
            }
        } else {
            setVolume(volume * 12);
        }
    }

    public static void setTrack(byte track) {
        trackChanged = true;
        currentTrack = track;
    }

    public static void stopMusicIfOn() {
        if (volume != 0) {
            stopMusic();
        }
    }

    private static void setVolume(int vol) {
        try {
            if (midiPlayer != null) {
                VolumeControl vc = (VolumeControl) midiPlayer.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(vol);
                    vc.setMute(false);
                }
            }
        } catch (Exception ex) {
        }
    }
    
    private static void stopMusic() {
        if (midiPlayer == null)
            return;
        
        try {
            // The player is muted first if it is playing, then stopped, unhooked from the listener
            // and closed. midiPlayer is nulled last, so the next playMusic builds a fresh player.
            if (midiPlayer.getState() == Player.STARTED) {
                setVolume(0);
            }
            midiPlayer.stop();
            midiPlayer.removePlayerListener(playerListener);
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception ex) {
        }
    }
}
