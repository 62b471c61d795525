package data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import game.StartForm;
import ralrarex.android.ui.IApplication;

/** The game's kept state: settings, saved in the save slot's file on the device, and the start form. */
public class Persistent
{
    public static final String SLOT = "save0";

    private static Persistent instance;

    public static class Settings
    {
        // values[3]: music volume step, 0 to 5; strings[6]: the error log
        public int[] values = { 0, 0, 0, 3, 0, 0, 0, 0 };
        public String[] strings = { "", "", "", "", "", "", "", "" };
    }

    public Settings settings = new Settings();
    public int startForm = StartForm.ID;
    // the save file's name; null until the game has one
    public String saveSlot;

    // Loads the save slot when the device has one.
    public static Persistent getInstance()
    {
        if ( instance == null )
        {
            instance = new Persistent();
            try ( DataInputStream in = new DataInputStream( new FileInputStream( file( SLOT ) ) ) )
            {
                for ( int i = 0; i < instance.settings.values.length; i++ )
                    instance.settings.values[i] = in.readInt();
                for ( int i = 0; i < instance.settings.strings.length; i++ )
                    instance.settings.strings[i] = in.readUTF();
                instance.saveSlot = SLOT;
            }
            catch ( IOException e )
            {
            }
        }
        return instance;
    }

    private static File file( String slot )
    {
        return new File( IApplication.getCurrentApp().getFilesDir(), slot );
    }

    public void save() throws IOException
    {
        try ( DataOutputStream out = new DataOutputStream( new FileOutputStream( file( saveSlot ) ) ) )
        {
            for ( int v : settings.values )
                out.writeInt( v );
            for ( String s : settings.strings )
                out.writeUTF( s );
        }
    }
}
