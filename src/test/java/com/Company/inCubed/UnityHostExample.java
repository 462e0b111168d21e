/*
 * Hosts the plug-in the way UnityHost does and prints what Unity received from each PNG in the
 * frames folder, taken in file-name order. Each file is read as grayscale and fed like a camera
 * frame. Its line shows the new ShapeDetected values, GetShape only when one arrived, whether
 * NewData came, and the current values of the getters.
 */
package com.Company.inCubed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does the host's part around the plug-in and prints what Unity receives for each
 * PNG camera frame of the folder -Dframes (default stubs/frames), taken by name.
 * Run: mvn -q test -Dtest=UnityHostExample [-Dframes=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void start() {
        UnityHost host = new UnityHost();
        CamHandler unity = CamHandler.instance();
        unity.InitOpenCV();
        host.showSurface();
        File[] frames = new File(System.getProperty("frames", "stubs/frames"))
                .listFiles((dir, name) -> name.endsWith(".png"));
        Arrays.sort(frames);
        for (File frame : frames) {
            // Counting before the feed means only this frame's messages are printed.
            int shapes = UnityHost.messages("ShapeDetected").size();
            int newData = UnityHost.messages("NewData").size();
            host.feed(Imgcodecs.imread(frame.getPath(), Imgcodecs.IMREAD_GRAYSCALE));
            List<String> detected = UnityHost.messages("ShapeDetected");
            detected = detected.subList(shapes, detected.size());
            // The position may still be from an earlier frame if this one sent none.
            double[] position = unity.GetShapePosition();
            System.out.println(frame.getName() + ": ShapeDetected " + detected
                    + (detected.isEmpty() ? "" : ", GetShape() " + unity.GetShape())
                    + ", NewData " + (UnityHost.messages("NewData").size() > newData ? "yes" : "no")
                    + ", GetShapePosition() (" + position[0] + ", " + position[1] + ")"
                    + ", GetAvgFPS() " + unity.GetAvgFPS()
                    + ", GetAvgBrightness() " + unity.GetAvgBrightness()
                    + ", GetBuffer() " + unity.GetBuffer().length + " bytes");
        }
        // Pausing stops the worker before the test ends.
        host.android.pause();
    }
}
