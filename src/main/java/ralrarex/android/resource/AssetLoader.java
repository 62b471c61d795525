package ralrarex.android.resource;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;

/** Opens the bundled asset of a type and index: assets/<type>/<index>.zip. */
public class AssetLoader
{
    public static InputStream open( int type, int index ) throws IOException
    {
        return IApplication.getCurrentApp().getAssets().open( type + "/" + index + ".zip" );
    }
}
