/*
 * Feeds one 320x240 gray frame for each case through the full host path, then checks which
 * ShapeDetected values that frame produced and whether the shape position changed. The cases are
 * two quadrilaterals (the second expected to send nothing), regular polygons of five, seven and
 * ninety corners, a star, and a triangle of radius 30 that should go unreported.
 */
package com.Company.inCubed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CamWorkerTest {
    @Test
    public void processFrameClassifiesShapes() {
        UnityHost host = new UnityHost();
        CamHandler unity = CamHandler.instance();
        unity.InitOpenCV();
        host.showSurface();
        Object[][] cases = {
                // frame's corners, the ShapeDetected value or null, whether a position is sent
                {new double[] {70, 80, 245, 65, 253, 165, 78, 180}, "1", true},
                {new double[] {100, 70, 210, 60, 220, 170, 110, 180}, null, false},
                {UnityHost.regular(5, 90, 0, 120), "2", true},
                {UnityHost.regular(7, 100, 0, 120), "3", true},
                {UnityHost.regular(90, 80, 0, 120), "4", true},
                {UnityHost.regular(5, 115, 60, 120), "5", false},
                {UnityHost.regular(3, 30, 0, 120), null, false},
        };
        try {
            for (Object[] shape : cases) {
                int shapes = UnityHost.messages("ShapeDetected").size();
                double[] position = unity.GetShapePosition();
                host.feed(UnityHost.frame((double[]) shape[0]));
                List<String> detected = UnityHost.messages("ShapeDetected");
                Set<String> expected = shape[1] == null ? Set.of() : Set.of((String) shape[1]);
                // Only the messages added by this frame count, compared as a set, so a value sent
                // twice counts once.
                assertEquals(expected, new HashSet<>(detected.subList(shapes, detected.size())));
                // A new array from GetShapePosition counts as a sent position.
                assertEquals(shape[2], unity.GetShapePosition() != position);
            }
        } finally {
            // Pausing here stops the worker even after a failed assertion.
            host.android.pause();
        }
    }
}
