package ralrarex.android.util;

/** The texts and soft-key labels read from the bundled archive, by row and column. */
public class TextTable
{
    private static String[][] texts;
    private static String[][] softkeys;

    public static void setTexts( String[][] table )
    {
        texts = table;
    }

    public static void setSoftkeys( String[][] table )
    {
        softkeys = table;
    }

    public static String getText( int row, int col )
    {
        return texts[ row ][ col ];
    }

    public static String getSoftkey( int row, int col )
    {
        return softkeys[ row ][ col ];
    }
}
