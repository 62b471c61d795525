package ralrarex.android.util;

import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.regex.Pattern;

/** Text helpers for tables read from archives. */
public class TextUtil
{
    // The UTF-8 lines of an archive entry, or null when it is missing.
    public static String[] readLines( Archive arc, String name )
    {
        byte[] data = arc.read( name );
        if ( data == null )
            return null;
        return new String( data, StandardCharsets.UTF_8 ).split( "\r?\n" );
    }

    public static String replace( String text, String from, String to )
    {
        return text.replace( from, to );
    }

    // Splits at each separator; cells are trimmed, empty ones dropped, or only the first separator
    // is used, as the flags say.
    public static String[] split( String text, String sep, boolean trim, boolean skipEmpty, boolean firstOnly )
    {
        Vector<String> out = new Vector<String>();
        for ( String c : text.split( Pattern.quote( sep ), firstOnly ? 2 : -1 ) )
        {
            if ( trim )
                c = c.trim();
            if ( !skipEmpty || c.length() > 0 )
                out.add( c );
        }
        return out.toArray( new String[ out.size() ] );
    }
}
