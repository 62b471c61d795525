package ralrarex.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A zip archive read whole from a stream; entries by name. */
public class Archive
{
    private final InputStream in;
    private final HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

    public Archive( InputStream in ) throws IOException
    {
        this.in = in;
        ZipInputStream zip = new ZipInputStream( in );
        for ( ZipEntry e; ( e = zip.getNextEntry() ) != null; )
            entries.put( e.getName(), zip.readAllBytes() );
    }

    // null when the archive has no such entry
    public byte[] read( String name )
    {
        return entries.get( name );
    }

    public void close()
    {
        try
        {
            in.close();
        }
        catch ( IOException e )
        {
        }
    }
}
