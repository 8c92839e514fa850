/*
 * Builds drawables from image files in the app's assets under braroria/image/. getImageDrawable
 * decodes one file with shared decoding options and wraps it as a plain or a nine-patch drawable,
 * depending on whether the bitmap carries a valid nine-patch chunk. The getStateDrawable overloads
 * feed those drawables into an MCGStateListDrawable, so a view shows different images when pressed
 * or selected. Failures are printed and returned as null rather than thrown.
 */
package com.braroria.sdk.resource;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.InputStream;

public class ImageFactory {
    private static final String TAG = ImageFactory.class.getSimpleName();

    
    private static String MOCO_IMAGE_PATH = "braroria/image/";

    /**
     * Requests RGB_565, a 16-bit format without alpha that uses half the memory of ARGB_8888 and
     * drops transparency when the decoder honours it. It also tags the bitmap as 240 dpi so that
     * density-aware drawables scale it for the screen.
     */
    private static BitmapFactory.Options getDecodingOption(Resources resource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDensity = 240;

        return options;
    }

    public static Drawable getImageDrawable(Resources resource, String filename) {
        AssetManager m = resource.getAssets();
        try {

            // Files are read from the assets folder under braroria/image/; a missing file throws and
            // the method returns null.
            InputStream input = m.open(MOCO_IMAGE_PATH + filename);
            BitmapFactory.Options options = getDecodingOption(resource);
            // If the data cannot be decoded, bm is null and the next call throws, which the catch
            // turns into a null return.
            Bitmap bm = BitmapFactory.decodeStream(input, null, options);
            input.close();

            boolean isNinePatch = false;
            byte[] ninePatchByteChunk = bm.getNinePatchChunk();
            if (ninePatchByteChunk != null && NinePatch.isNinePatchChunk(ninePatchByteChunk)) {
                isNinePatch = true;
            }

            if (isNinePatch == false) {
                
                return new BitmapDrawable(resource, bm);
            } else {
                
                // The empty Rect gives the drawable zero padding, and the name argument is null.
                return new NinePatchDrawable(resource, bm, ninePatchByteChunk, new Rect(),
                        null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so the pressed entry must
     * come before the not-pressed one.
     */
    public static Drawable getStateDrawable(Resources resource, String imageNormal,
            String imagePressed) {
        try {
            MCGStateListDrawable drawable = new MCGStateListDrawable();
            drawable.addState(new int[] {
                    android.R.attr.state_pressed
            }, ImageFactory.getImageDrawable(resource, imagePressed));
            drawable.addState(new int[] {
                    -android.R.attr.state_pressed
            }, ImageFactory.getImageDrawable(resource, imageNormal));

            return drawable;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pressed is listed before selected, so a view that is both pressed and selected shows
     * imagePressed. A view that is selected but not pressed shows imageSelected, and one that is
     * neither falls through to imageNormal.
     */
    public static Drawable getStateDrawable(Resources resource, String imageNormal,
            String imagePressed, String imageSelected) {
        try {
            MCGStateListDrawable drawable = new MCGStateListDrawable();
            drawable.addState(new int[] {
                    android.R.attr.state_pressed
            }, ImageFactory.getImageDrawable(resource, imagePressed));
            drawable.addState(new int[] {
                    android.R.attr.state_selected
            }, ImageFactory.getImageDrawable(resource, imageSelected));
            drawable.addState(new int[] {
                    -android.R.attr.state_pressed
            }, ImageFactory.getImageDrawable(resource, imageNormal));

            return drawable;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Entries go from most to least specific: pressed and selected shows imageSelectedPressed,
     * selected alone shows imageSelected, pressed alone shows imagePressed, and neither shows
     * imageNormal.
     */
    public static Drawable getStateDrawable(Resources resource, String imageNormal,
            String imagePressed, String imageSelected, String imageSelectedPressed) {
        try {
            MCGStateListDrawable drawable = new MCGStateListDrawable();
            drawable.addState(new int[] {
                    android.R.attr.state_pressed, android.R.attr.state_selected
            }, ImageFactory.getImageDrawable(resource, imageSelectedPressed));

            drawable.addState(new int[] {
                    android.R.attr.state_selected
            }, ImageFactory.getImageDrawable(resource, imageSelected));

            drawable.addState(new int[] {
                    android.R.attr.state_pressed
            }, ImageFactory.getImageDrawable(resource, imagePressed));

            drawable.addState(new int[] {
                    -android.R.attr.state_pressed
            }, ImageFactory.getImageDrawable(resource, imageNormal));

            return drawable;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
}
