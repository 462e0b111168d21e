// Stand-in for the camera view's display: OpenCV's Utils.nMatToBitmap2 exists in Android builds only,
// so drawing a frame would throw on the host and end the view's camera thread. Here it draws
// nothing and counts the frames that the view shows.
package com.Company.inCubed;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowOpenCVUtils {
    public static volatile int shown;

    @Implementation
    protected static void nMatToBitmap2(long mat, Bitmap bitmap, boolean premultiplyAlpha) {
        shown++;
    }
}
