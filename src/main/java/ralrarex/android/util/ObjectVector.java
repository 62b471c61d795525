package ralrarex.android.util;

import java.util.Vector;

/** A vector of objects. */
public class ObjectVector extends Vector<Object>
{
}
