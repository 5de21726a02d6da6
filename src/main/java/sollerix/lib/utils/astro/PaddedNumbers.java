/*
 * Pads a number's decimal text to a minimum width with a fill character, and appends a separator
 * unless the radix is '\0'. A negative length pads on the right, a positive one on the left.
 * Example: padInt(7, '0', 2, ':') gives "07:".
 */
package sollerix.lib.utils.astro;

public class PaddedNumbers {
    public static String padInt( int value, char emptyChar, int length, char radix )
    {
        return padLong( value, emptyChar, length, radix );
    }

    public static String padLong( long value, char emptyChar, int length, char radix )
    {
        StringBuffer sb = new StringBuffer( Long.toString( value ) );

        if (length < 0)
        {
            length = -length;
            while (sb.length() < length)
            {
                sb.append( emptyChar );
            }
        }
        else
        {
            while (sb.length() < length)
            {
                sb.insert( 0, emptyChar );
            }
        }
        if (radix != '\0') sb.append( radix );
        return sb.toString();
    }
}
