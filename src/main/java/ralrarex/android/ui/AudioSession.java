package ralrarex.android.ui;

/** The app's audio session state (4: handed to another app, as by openUrl). */
public class AudioSession
{
    private static AudioSession instance = new AudioSession();

    private int state;

    public static AudioSession getInstance()
    {
        return instance;
    }

    public void setState( int state )
    {
        this.state = state;
    }
}
