/*
 * Manages playback volume, mute state and playback slots for Jingle objects through one singleton.
 * Volume and mute are kept per sound type (0 or 1) and pushed to every registered Jingle of that
 * type. Up to four Jingles occupy playback slots, and when all are full a lower-priority occupant
 * is taken over. pauseAll snapshots the registered Jingles and stops every Jingle instance.
 * resumePlayback replays that snapshot once the screen is unlocked and the app is visible.
 */
package ralrarex.android.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import ralrarex.android.util.ObjectVector;

public class SoundPlayer extends BroadcastReceiver
{
    private static SoundPlayer instance = null;

    /**
     * Indexed by Jingle.soundType, so any type other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] volumes = new int[2];
    private boolean[] mutes = new boolean[2];

    private Jingle[] channels;
    /**
     * The Jingles captured by pauseAll and replayed by resumePlayback; null once they have been
     * replayed.
     */
    private Jingle[] pendingChannels;
    private boolean suspended;

    private ObjectVector listeners = null;

    private boolean silentMode = false;

    public static SoundPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new SoundPlayer();
        }

        return instance;
    }

    private SoundPlayer()
    {
        init();
    }

    protected int findFreeSlot(int priority)
    {
        // Find free channels, return the first one found
        for (int i = 0; i < channels.length; ++i)
        {
            // Returns the first of the four empty slots. Once all are taken, the first channel of
            // the lowest priority, up to the given one, is taken over; else -1.
            if (channels[i] == null)
                return i;
        }

        int p = 0;

        // The slots are all full here, so none is null. Example: priorities [2,1,3,1] with
        // priority 1 give slot 1; with priority 0 the result is -1.
        while (p <= priority)
        {
            for (int i = 0; i < channels.length; ++i)
            {
                if (channels[i].priority == p)
                {
                    return i;
                }
            }

            ++p;
        }

        return -1;
    }

    protected void init()
    {
        listeners = new ObjectVector();

        volumes[0] = 127;
        volumes[1] = 127;

        mutes[0] = false;
        mutes[1] = false;

        channels = new Jingle[4];

        IApplication currentApp = IApplication.getCurrentApp();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( AudioManager.RINGER_MODE_CHANGED_ACTION );
        // Registers with the application, so ringer mode broadcasts reach onReceive for as long as
        // the process lives.
        currentApp.registerReceiver( this, intentFilter );

        // Read once here; nothing shown updates it afterwards.
        silentMode = isSilentMode();
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
    }

    public void setVolume(int channel, int volume)
    {
        // Only registered Jingles get the new value; slot occupants that are not registered are
        // unaffected until they are next played.
        volumes[channel] = volume;

        for (int i = 0; i < listeners.size(); ++i)
        {
            Jingle jingle = (Jingle) listeners.elementAt(i);

            if (channel == jingle.soundType)
            {
                jingle.applyVolume(volumes[channel], mutes[channel]);
            }
        }
    }

    protected void setChannel(int slot, Jingle player)
    {
        if (channels[slot] != null)
        {
            // The old occupant is stopped before it is replaced, so a slot never loses track of a
            // sound that is still playing.
            stopChannel(slot);
        }

        channels[slot] = player;
    }

    public void setMuted(int channel, boolean muted)
    {
        mutes[channel] = muted;

        for (int i = 0; i < listeners.size(); ++i)
        {
            Jingle jingle = (Jingle) listeners.elementAt(i);
            if (channel == jingle.soundType)
            {
                jingle.applyVolume(volumes[channel], mutes[channel]);
            }
        }
    }

    protected void registerChannel(Jingle channel)
    {
        // Prevents duplicates, so a Jingle gets each volume update once.
        if (!listeners.contains(channel))
        {
            listeners.addElement(channel);
        }
    }

    protected void stopChannel(int slot)
    {
        if (channels[slot] != null)
        {
            try
            {
                Jingle oldChannel = channels[slot];
                // The slot is cleared before stop is called, so it is freed even if stop throws.
                channels[slot] = null;
                oldChannel.stop(); // in case it's playing at the moment...
            }
            catch (Exception exception)
            {
            }
        }
    }

    protected void unregisterChannel(Jingle jingle)
    {
        listeners.removeElement(jingle);
    }

    /**
     * Re-pushes the stored values, for example after a volume key changes the system stream.
     */
    public void applySettings()
    {
        setVolume(0, volumes[0]);
        setMuted(0, mutes[0]);
        setVolume(1, volumes[1]);
        setMuted(1, mutes[1]);
    }

    public void playChannel(Jingle channel)
    {
        if ( !silentMode )
        	channel.play(volumes[channel.soundType], mutes[channel.soundType]);
    }

    // Silent mode detection is disabled; always reports false.
    public boolean isSilentMode()
    {
    	return false;
    }

    public void resumePlayback()
    {
    	IApplication currentApp = IApplication.getCurrentApp();

    	KeyguardManager km = (KeyguardManager) currentApp.getSystemService( Context.KEYGUARD_SERVICE );
        // Returns while the screen is locked or the app is hidden, leaving suspended true so a
        // later call can still resume.
        if (km.inKeyguardRestrictedInputMode() || !currentApp.isVisible() )
            return;

        if ( suspended )
        {
            suspended = false;

            if ( pendingChannels != null )
            {
                for (int i = 0; i < pendingChannels.length; ++i)
                {
                    Jingle channel = pendingChannels[i];
                	// Every registered Jingle captured at pause is played again, whether or not it
                	// was playing at the time.
                	channel.play(volumes[channel.soundType], mutes[channel.soundType]);
                }

                pendingChannels = null;
            }
        }
    }

    protected void releaseChannel(Jingle jingle)
    {
        for (int i = 0; i < channels.length; ++i)
        {
            if (channels[i] == jingle)
            {
                stopChannel(i);
            }
        }
    }

    public void pauseAll()
    {
        // Repeated calls while suspended do nothing, so the first snapshot is kept.
        if ( !suspended )
        {
            suspended = true;

            pendingChannels = new Jingle[0];

            if ( listeners != null )
            {
            	pendingChannels = new Jingle[ listeners.size() ];
                for ( int i = 0; i < pendingChannels.length; ++i )
					pendingChannels[i] = (Jingle) listeners.elementAt(i);
            }
            
            // Stops every Jingle instance, which is wider than the registered list, and ignores
            // failures per Jingle so one error does not skip the rest.
            for ( int i = 0; i < Jingle.instances.size(); ++i )
            {
            	Jingle jingle = (Jingle) Jingle.instances.elementAt( i );
            	
                try
                {
                    jingle.stop();
                }
                catch ( Exception exception )
                {
                }
            }
        }
    }
}
