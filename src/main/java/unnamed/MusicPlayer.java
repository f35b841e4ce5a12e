/*
 * Plays looping MIDI background tracks through a single MIDP media Player that other classes reach
 * through its public fields. play closes any old player, builds a realized one for the track and
 * applies the stored volume. startPlayback starts that player, and stop halts it. While enabled is
 * false, both play and startPlayback close the player rather than start it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer 
{
    public Player player;
    public VolumeControl volumeControl;
    public InputStream stream;
    /**
     * Step index that setVolume turns into a VolumeControl level.
     */
    public byte volume = 0;
    public boolean enabled = true;
    public byte currentTrack = 0;
    public boolean paused = false;
    
    public MusicPlayer() 
    {
    }
    
    public final void play(byte track) 
    {
        String path = trackPath(track);
        if(player != null)
        {
            // The old player is closed before the new one is made, so only one player is held at a
            // time.
            player.close();
        }
        try
        {
            if(enabled)
            {
                stream = getClass().getResourceAsStream(path);
                player = Manager.createPlayer(stream, "audio/midi");
                // realize comes before setVolume because getControl needs a realized player;
                // setLoopCount(10) plays the track ten times.
                player.realize();
                setVolume(volume);
                player.setLoopCount(10);
            } else
            {
                player.close();
            }
        }
        catch(Exception e)
        {
            // Failures are only printed, with "back" appended, and the method returns normally.
            System.out.println((new StringBuffer()).append(e.toString()).append("back").toString());
        }
    }
    
    public final String trackPath(byte track) 
    {
        String path = "";
        switch(track)
        {
        case 0:
            path = "/lib246.jg";
            break;

        case 1:
            path = "/lib247.jg";
            break;

        case 2:
            // Tracks 2, 3 and 4 share one resource, so switching among them reloads the same
            // music.
            path = "/lib248.jg";
            break;

        case 3:
            path = "/lib248.jg";
            break;

        case 4:
            path = "/lib248.jg";
            break;

        default:
            break;
        }
        return path;
    }
    
    public final void startPlayback() 
    {
        try
        {
            if(enabled)
            {
                player.start();
            } else
            {
                player.close();
            }
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
    }
    
    /** Stops the current track without closing its player, so startPlayback resumes it. */
    public final void stop()
    {
        try
        {
            player.stop();
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
    }
    
    // Volume steps map to levels 10, 30, 50, ...
    public final void setVolume(byte level) 
    {
        // A closed player (state 0) is skipped; otherwise level 2 gives 10 + 2 * 20 = 50 on
        // VolumeControl's 0-100 scale.
        if(player.getState() > 0)
        {
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(10 + level * 20);
        }
    }
}
