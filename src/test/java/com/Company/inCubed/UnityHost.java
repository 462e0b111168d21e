package com.Company.inCubed;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around CamHandler under Robolectric: Android builds the activity, the window
 * gives the camera view its surface, the camera delivers NV21 frames, and what Unity receives is
 * read back from UnityPlayer's log.
 */
class UnityHost {
    static final long TIMEOUT_MS = 30000;

    final ActivityController<CamHandler> android = Robolectric.buildActivity(CamHandler.class).setup();
    final CamHandler activity = android.get();
    final CamView view = findView((ViewGroup) activity.getWindow().getDecorView());

    private static CamView findView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof CamView) return (CamView) group.getChildAt(i);
        }
        return null;
    }

    /** The window's part: the view's surface is created and sized. */
    void showSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /** The camera the view has open, or null. */
    Camera camera() {
        return ReflectionHelpers.getField(view, "mCamera");
    }

    /** The camera's part: a gray frame as NV21 of the preview's size; waits until the view shows it and the worker sends it. */
    void feed(Mat gray) {
        Camera.Size size = camera().getParameters().getPreviewSize();
        Imgproc.resize(gray, gray, new Size(size.width, size.height));
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        gray.get(0, 0, nv21);
        int shown = ShadowOpenCVUtils.shown;
        int sent = messages("NewData").size();
        view.onPreviewFrame(nv21, camera());
        waitFor(() -> ShadowOpenCVUtils.shown > shown && messages("NewData").size() > sent);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The messages Unity's "AndroidInterface" got for the method, oldest first. */
    static List<String> messages(String method) {
        String prefix = "AndroidInterface " + method + " ";
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) found.add(item.msg.substring(prefix.length()));
        }
        return found;
    }

    /** A 320x240 frame with the polygon (x, y, x, y, ...) filled dark (20) on light (230). */
    static Mat frame(double... xy) {
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++) points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        Mat gray = new Mat(240, 320, CvType.CV_8UC1, new Scalar(230));
        Imgproc.fillPoly(gray, List.of(new MatOfPoint(points)), new Scalar(20));
        return gray;
    }

    /** A regular polygon's corners (a star's where inner > 0) around (160, cy), the first one up. */
    static double[] regular(int corners, double radius, double inner, double cy) {
        int count = inner > 0 ? 2 * corners : corners;
        double[] xy = new double[2 * count];
        for (int i = 0; i < count; i++) {
            double r = inner > 0 && i % 2 == 1 ? inner : radius;
            double angle = -Math.PI / 2 + 2 * Math.PI * i / count;
            xy[2 * i] = 160 + r * Math.cos(angle);
            xy[2 * i + 1] = cy + r * Math.sin(angle);
        }
        return xy;
    }
}
