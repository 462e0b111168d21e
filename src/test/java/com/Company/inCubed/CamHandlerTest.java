/*
 * Drives CamHandler through the same calls Unity makes, with UnityHost standing in for Android and
 * the Unity player, and checks what reaches Unity's log and the getters. Each test builds a fresh
 * activity, then calls InitOpenCV and shows the surface, in either order, before feeding gray
 * frames. Feed waits until the view has shown the frame and the worker has sent NewData, so the
 * assertions after it see that frame's results. Pausing the activity after each test stops the
 * worker thread.
 */
package com.Company.inCubed;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CamHandlerTest {
    private UnityHost host;
    private CamHandler unity;

    @Before
    public void create() {
        host = new UnityHost();
        unity = CamHandler.instance();
    }

    @After
    public void pause() {
        host.android.pause();
    }

    /**
     * InitOpenCV runs before the surface exists; initOpenCVOpensTheCameraLocked uses the other
     * order.
     */
    private void start() {
        unity.InitOpenCV();
        host.showSurface();
    }

    /**
     * Three corners at radius 90 around (160, 130): the top one at (160, 40), the others at about
     * (238, 175) and (82, 175). The tests expect ShapeDetected "0".
     */
    private static Mat triangle() {
        return UnityHost.frame(UnityHost.regular(3, 90, 0, 130));
    }

    /**
     * A 90-corner polygon of radius 80 around (160, 120), which the tests expect as ShapeDetected
     * "4".
     */
    private static Mat circle() {
        return UnityHost.frame(UnityHost.regular(90, 80, 0, 120));
    }

    /**
     * True while any thread is inside CamWorker.run, read from every live thread's stack trace.
     */
    private static boolean workerRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(CamWorker.class.getName()) && frame.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    /**
     * The first sleep lets a message already on its way arrive before the count; the count must
     * then stay the same for 300 ms more.
     */
    private static void assertNoNewData() throws InterruptedException {
        Thread.sleep(100);
        int count = UnityHost.messages("NewData").size();
        Thread.sleep(300);
        assertEquals(count, UnityHost.messages("NewData").size());
    }

    @Test
    public void startShowsCameraViewWithPlaceholders() {
        assertSame(host.activity, unity);
        assertNotNull(host.view);
        // Before any frame, the buffer already has a fixed length and the position is (-1, -1).
        assertEquals(3145728, unity.GetBuffer().length);
        assertArrayEquals(new double[] {-1, -1}, unity.GetShapePosition(), 0);
        unity.PauseOpenCV();
        unity.ResumeOpenCV();
        // No surface was shown, so resuming leaves the view without an open camera.
        assertNull(host.camera());
    }

    @Test
    public void initOpenCVOpensTheCameraLocked() {
        host.showSurface();
        unity.InitOpenCV();
        Camera.Parameters params = host.camera().getParameters();
        assertTrue(params.getAutoExposureLock());
        assertTrue(params.getAutoWhiteBalanceLock());
    }

    @Test
    public void triangleReachesUnity() {
        start();
        assertEquals(-1, unity.GetShape());
        host.feed(triangle());
        assertEquals(List.of("0"), UnityHost.messages("ShapeDetected"));
        assertEquals(0, unity.GetShape());
        assertArrayEquals(new double[] {160, 108}, unity.GetShapePosition(), 2);
    }

    @Test
    public void workerReportsFrameResults() {
        start();
        Mat triangle = triangle();
        // Each frame is measured and sent once; the FPS is there after FPS_STEPS frames.
        for (int i = 0; i < CamWorker.FPS_STEPS; i++) host.feed(triangle);
        assertEquals(CamWorker.FPS_STEPS, UnityHost.messages("NewData").size());
        assertTrue(unity.GetAvgFPS() > 0);
        Camera.Size size = host.camera().getParameters().getPreviewSize();
        byte[] buffer = unity.GetBuffer();
        byte[] sent = buffer.clone();
        // Feed resized the Mat in place, so triangle now holds the frame at preview size, four
        // bytes per pixel here.
        assertEquals(size.width * size.height * 4, buffer.length);
        // The light corner is brighter than the dark triangle's centre.
        assertTrue((buffer[0] & 0xff) > (buffer[(130 * size.width + 160) * 4] & 0xff));
        // The brightness is the mean gray level over 256. For example, a 320x240 frame at 230 with
        // about 10,500 triangle pixels at 20 has a mean near 201, giving about 0.79.
        assertEquals(Core.mean(triangle).val[0] / 256, unity.GetAvgBrightness(), 0.01);
        // The next frame leaves the bytes Unity holds as they were.
        host.feed(circle());
        assertArrayEquals(sent, buffer);
    }

    @Test
    public void pauseOpenCVHoldsResultsAndResumeProcessesAgain() throws InterruptedException {
        start();
        host.feed(triangle());
        unity.PauseOpenCV();
        assertNull(host.camera());
        assertNoNewData();
        unity.ResumeOpenCV();
        host.feed(circle());
        assertTrue(host.camera().getParameters().getAutoExposureLock());
        // No ShapeDetected arrived while paused.
        assertEquals(List.of("0", "4"), UnityHost.messages("ShapeDetected"));
    }

    @Test
    public void activityPauseStopsWorkerAndResumeRestartsIt() {
        unity.InitOpenCV();
        host.android.pause();
        // Polls every 5 ms until no thread is in CamWorker.run, and fails after
        // UnityHost.TIMEOUT_MS.
        UnityHost.waitFor(() -> !workerRunning());
        host.android.resume();
        host.showSurface();
        host.feed(circle());
        // Only the circle's value appears, since no frame was fed before the pause.
        assertEquals(List.of("4"), UnityHost.messages("ShapeDetected"));
        // A pause Unity asked for is applied again after the activity resumes.
        unity.PauseOpenCV();
        host.android.pause();
        host.android.resume();
        assertNull(host.camera());
    }

    @Test
    public void thresholdsReachTheWorker() {
        // Before InitOpenCV there is no worker to hand them to.
        unity.SetMinThreshold(20);
        unity.InitOpenCV();
        unity.SetMinThreshold(30);
        unity.SetMaxThreshold(60);
        // The worker is a private field, so it is read by reflection; only the last values set
        // must be there.
        CamWorker worker = ReflectionHelpers.getField(unity, "mWorker");
        assertEquals(30f, (float) ReflectionHelpers.getField(worker, "minThreshold"), 0);
        assertEquals(60f, (float) ReflectionHelpers.getField(worker, "maxThreshold"), 0);
    }
}
