/*
 * Wraps one MediaPlayer per sound. Construction adds it to the shared instances list and registers
 * it with SoundPlayer. play() takes a free slot at its priority and passes itself to playChannel;
 * play(volume, muted) sets the volume, prepares the player when needed and starts from the
 * beginning. On completion the state becomes 3 and stop() frees the channel.
 */
package ralrarex.android.ui;

import android.media.MediaPlayer;

import java.io.IOException;

import ralrarex.android.util.ObjectVector;

/**
 * One sound, played through the SoundPlayer on a free channel with the volume (0 to 255) and
 * mute of its type. States: 0 stopped, 2 playing, 3 finished.
 */
public class Jingle
{
    public static ObjectVector instances = new ObjectVector();

    public int soundType;
    public int priority;

    private final MediaPlayer player = new MediaPlayer();
    private boolean prepared;
    /**
     * Volatile because the completion listener sets it from the player's callback while others
     * read it.
     */
    private volatile int state;

    public Jingle( String path, int soundType, int priority ) throws IOException
    {
        this.soundType = soundType;
        this.priority = priority;
        player.setDataSource( path );
        player.setOnCompletionListener( mp -> finished() );
        instances.addElement( this );
        SoundPlayer.getInstance().registerChannel( this );
    }

    private void finished()
    {
        state = 3;
        stop();
    }

    public int getState()
    {
        return state;
    }

    public void play()
    {
        SoundPlayer snd = SoundPlayer.getInstance();
        int slot = snd.findFreeSlot( priority );
        // -1 means no slot at this priority, so the play is dropped without a sound.
        if ( slot == -1 )
            return;
        snd.setChannel( slot, this );
        snd.playChannel( this );
    }

    public void play( int volume, boolean muted )
    {
        try
        {
            applyVolume( volume, muted );
            // stop() clears prepared, so a sound played again after a stop is prepared again
            // before starting.
            if ( !prepared )
                player.prepare();
            prepared = true;
            // Seeking to 0 makes a replay start from the beginning.
            player.seekTo( 0 );
            player.start();
            state = 2;
        }
        catch ( IOException e )
        {
            // A failed prepare leaves state 0 and prepared false, so the next play tries to
            // prepare again.
            state = 0;
        }
    }

    public void applyVolume( int volume, boolean muted )
    {
        // Maps 0 to 255 onto 0.0 to 1.0, e.g. 128 gives about 0.502, for both left and right.
        float v = muted ? 0f : volume / 255f;
        player.setVolume( v, v );
    }

    // Frees its channel; a finished jingle stays finished.
    public void stop()
    {
        SoundPlayer.getInstance().releaseChannel( this );
        // Stops the player only if it was playing (2) or finished (3) and is still prepared; on
        // completion the state is already 3, so the reset below leaves it at 3.
        if ( state >= 2 && prepared )
        {
            player.stop();
            prepared = false;
        }
        if ( state == 2 )
            state = 0;
    }
}
