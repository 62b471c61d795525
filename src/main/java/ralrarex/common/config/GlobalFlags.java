/*
 * Holds one mutable static flag that starts true and that any code may change.
 */
package ralrarex.common.config;

/** App-wide switches. */
public class GlobalFlags
{
    public static boolean adsEnabled = true;
}
