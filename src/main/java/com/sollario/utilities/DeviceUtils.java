/*
 * Reads screen facts from a context's resources: the pixel size and whether the layout is
 * extra-large.
 */
package com.sollario.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtils
{
    /**
     * @return {width, height} of the screen in pixels
     */
    public static int[] getScreenSize(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static boolean isXLargeTablet(Context context)
    {
        // The mask keeps only the size bucket of screenLayout and drops the other layout bits.
        // Only the size is compared, and XLARGE is the highest bucket.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
