/*
 * Converts between device pixels and density-independent units using the display's density.
 */
package com.braroria.sdk.util;

import android.content.res.Resources;

/**
 * Converts pixel and display dependent unit.
 *
 */
public class DensityUtil {
    
    private DensityUtil()
    {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }
    
    public static int dipToPixel(Resources r, float dip)
    {
        return (int)((dip * r.getDisplayMetrics().density) + 0.5f);
    }
    
    public static int hdpiPxToPixel(Resources r, int px)
    {
        // Treats px as hdpi pixels, divides by 1.5 to get dip, scales to the device and adds 0.5
        // to round. For example, 30 on a density 2.0 screen gives 20*2+0.5, which truncates to 40.
        return (int)((px / (240.0f / 160.0f)) * r.getDisplayMetrics().density + 0.5f);
    }
    
    public static float pixelToDip(Resources r, int pixel)
    {
        return (pixel / r.getDisplayMetrics().density);
    }
}
