/*
 * Finds simple shapes in camera frames and streams frame statistics and colour pixels to
 * registered callbacks. processFrame runs on the camera thread. It stores gray and colour copies
 * in volatile fields, keeps large contours, classifies them in turn and reports the first match's
 * shape and centre. run() loops on its own thread over those fields, reporting FPS, mean
 * brightness and a byte copy of the colour frame once per new gray frame. Callbacks run on
 * whichever thread made the result.
 */
package com.Company.inCubed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CamWorker implements Runnable {
    public static final int FPS_STEPS = 20; // FPS measurement step width
    private volatile Mat lastFrame = null, lastFrameCol = null;
    private byte[] returnBuff;
    private float minThreshold = 10.0f, maxThreshold = 10.0f;
    private Mat emptyMat = null;
    /**
     * A HashSet, so adding the same callback twice registers it once.
     */
    private Set<ResultCallback> mResultCallbacks = Collections.synchronizedSet(new HashSet<ResultCallback>());
    private long mPrevFrameTime; // Last FPS measurement time
    private double mPreviousFps; // Measured FPS
    private double mFpsFrequency; // Cached CPU tick frequency
    private int mFpsCounter; // Frame counter for FPS measurement
    private volatile boolean mDoProcess = true;
    private volatile boolean mPaused;

    public interface ResultCallback {
        void onFpsUpdate(final double fps);
        void onAvgUpdate(final double pixelAvg);
        void onFrameUpdate(final byte[] buff);
        void onShapeUpdate(final CamHandler.SHAPETYPE shape);
        void onShapePosUpdate(final double[] pos);
    }
    public void addResultCallback(final ResultCallback resultCallback) {
        mResultCallbacks.add(resultCallback);
    }
    public void removeResultCallback(final ResultCallback resultCallback) {
        mResultCallbacks.remove(resultCallback);
    }
    public void stopProcessing() {
        mDoProcess = false;
    }
    public void pauseThread() {
        mPaused = true;
    }
    public void resumeThread() {
        mPaused = false;
    }

    /**
     * line is read as (rho, theta) with x·cos(theta) + y·sin(theta) = rho, drawn as y = m·x + b
     * across the image width; theta 0 has sin 0, so the vertical line x = rho is drawn instead.
     */
    private Mat drawLine(double[] line, Mat input, Scalar rgb) {

        if (line[1] != 0) {
            float m = (float)(-1/Math.tan(line[1]));
            float b = (float)(line[0]/Math.sin(line[1]));
            Imgproc.line(input, new Point(0, b), new Point(input.size().width, m*input.size().width+b), rgb);
        }
        else {
            Imgproc.line(input, new Point(line[0], 0), new Point(line[0], input.size().height), rgb);
        }
        return input;
    }

    /**
     * Cosine of the angle at pt0 between the rays to pt1 and pt2: pt0 (0,0), pt1 (1,0), pt2 (0,1)
     * gives 0 for a right angle. The 1e-6 keeps the divisor above zero when a point equals pt0.
     */
    private double getAngle(double[] pt1, double[] pt2, double[] pt0) {
        double dx1 = pt1[0] - pt0[0];
        double dy1 = pt1[1] - pt0[1];
        double dx2 = pt2[0] - pt0[0];
        double dy2 = pt2[1] - pt0[1];
        return (dx1*dx2 + dy1*dy2)/java.lang.Math.sqrt((dx1*dx1 + dy1*dy1)*(dx2*dx2 + dy2*dy2) + 1e-6);
    }

    public Mat processFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // These fields are also read by run(), so they get copies that nothing changes later, the
        // colour one first as run() starts on a new gray frame. The edge image is built in edges.
        lastFrameCol = inputFrame.rgba().clone();
        lastFrame = inputFrame.gray().clone();
        Mat edges = new Mat();

        Imgproc.GaussianBlur(lastFrame, edges, new Size(7,7), 0);
        // Inverting turns dark strokes white; the 4x4 dilation thickens them, closing small gaps
        // before Canny.
        Imgproc.adaptiveThreshold(edges, edges, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 5, 2);
        Core.bitwise_not(edges, edges);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(4,4)));

        Imgproc.Canny(edges, edges, 30, 80);

        List<MatOfPoint> contours = new ArrayList<>();
        List<MatOfPoint> impContours = new ArrayList<>();
        List<MatOfPoint> detContour = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        // Find important contours
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint curContour = contours.get(i);
            // Only contours of at least 5000 square pixels, such as a 71 by 71 square, are
            // classified.
            if (Math.abs(Imgproc.contourArea(curContour)) >= 5000) impContours.add(contours.get(i));
        }

        // Find shapes
        for (int i = 0; i < impContours.size(); i++) {
            MatOfPoint curContour = impContours.get(i);
            MatOfPoint2f flPoint1 = new MatOfPoint2f(curContour.toArray());
            MatOfPoint2f flPoint2 = new MatOfPoint2f();
            // The tolerance grows with point count: 200 points give an epsilon of 10 pixels. The
            // result's vertex count picks the test.
            Imgproc.approxPolyDP(flPoint1, flPoint2, curContour.total()*0.05, true);
            MatOfPoint polyApprox = new MatOfPoint(flPoint2.toArray());
            Rect bounding = Imgproc.boundingRect(curContour);

            int vtCount = (int)polyApprox.total();

            if (Imgproc.isContourConvex(polyApprox)) {
                if (vtCount == 3) {
                    detContour.add(curContour);
                    notifyShapeResult(CamHandler.SHAPETYPE.TRIANGLE);
                }
                else if (vtCount >= 4 && vtCount <= 7) {
                    List<Double> cosVals = new ArrayList<>();
                    // j%vtCount wraps to vertex 0, so 4 vertices give triples (2,0,1), (3,1,2),
                    // (0,2,3): cosines at vertices 1, 2 and 3.
                    for (int j = 2; j < vtCount+1; j++) {
                        cosVals.add(getAngle(polyApprox.get(j%vtCount, 0), polyApprox.get(j-2, 0), polyApprox.get(j-1, 0)));
                    }
                    double minCos = Collections.min(cosVals);
                    double maxCos = Collections.max(cosVals);

                    // A right angle has cosine 0, a regular pentagon's 108 degree corners about
                    // -0.31, a regular heptagon's about -0.62. Six vertices match no branch.
                    if (vtCount == 4 && minCos >= -0.1 && maxCos <= 0.3) {
                        // Width 200 over height 100 gives |1 - 2| = 1 and is reported; an
                        // equal-sided box gives 0 and is not.
                        double ratio = Math.abs(1 - (double)bounding.width / (double)bounding.height);
                        if (ratio > 0.2) {
                            detContour.add(curContour);
                            notifyShapeResult(CamHandler.SHAPETYPE.RECTANGLE);
                        }
                    }
                    else if (vtCount == 5 && minCos >= -0.45 && maxCos <= -0.15) {
                        detContour.add(curContour);
                        notifyShapeResult(CamHandler.SHAPETYPE.PENTAGON);
                    }
                    else if (vtCount == 7 && minCos >= -0.7 && maxCos <= -0.45) {
                        detContour.add(curContour);
                        notifyShapeResult(CamHandler.SHAPETYPE.HEPTAGON);
                    }
                }
                else {
                    // For a 100 by 100 box the radius is 50, and an area near 7854 gives a
                    // circle_ratio near 1.
                    double area = Math.abs(Imgproc.contourArea(curContour));
                    int radius = bounding.width/2;
                    double ratio = (double)bounding.width / (double)bounding.height;
                    double circle_ratio = area/(Math.PI * Math.pow(radius, 2));
                    if (Math.abs(1-ratio) <= 0.2 && Math.abs(1-circle_ratio) <= 0.2) {
                        detContour.add(curContour);
                        notifyShapeResult(CamHandler.SHAPETYPE.CIRCLE);
                    }
                }
            }
            else {
                // A star is reported but not added to detContour, so no position is sent and the
                // search goes on.
                if (vtCount == 10) {
                    notifyShapeResult(CamHandler.SHAPETYPE.STAR);
                }
            }
            // Only a match in this pass fills detContour, so the first one ends the search.
            // Integer halving means x 10 with width 101 gives centre 60.
            if (detContour.size() > 0) {
                double xpos = bounding.x + bounding.width/2;
                double ypos = bounding.y + bounding.height/2;
                double[] contPos = {xpos,ypos};
                notifyShapePosResult(contPos);
                break;
            }
        }

        // The same single-channel Mat, sized from the first gray frame, is returned every call and
        // drawn instead of the camera image.
        if (emptyMat == null) emptyMat = new Mat(lastFrame.size(), CvType.CV_8UC1);
        return emptyMat;
    }
    @Override
    public void run() {
        // Loops until stopProcessing() clears mDoProcess. While paused, or until processFrame
        // hands over a new frame, it keeps looping but does no work, so each frame counts once.
        mFpsFrequency = Core.getTickFrequency();
        mPrevFrameTime = Core.getTickCount();
        Mat doneFrame = null;
        while(mDoProcess) {
            // Reference comparison suffices because processFrame stores a new clone per frame.
            if (mPaused || lastFrame == doneFrame) continue;
            doneFrame = lastFrame;
            // Measure FPS
            if (lastFrame != null) {
                double fps = measureFps();
                notifyFpsResult(fps);
                // A gray mean of 128 gives 0.5; the range is 0 to 255/256.
                double avgBrght = Core.mean(doneFrame).val[0]/256;
                notifyAvgResult(avgBrght);
                if (lastFrameCol == null) {
                    // Before any colour frame arrives, a blank four-channel Mat stands in: 640 by
                    // 480 needs 1,228,800 buffer bytes.
                    lastFrameCol = new Mat(lastFrame.size(), CvType.CV_8UC4);
                    returnBuff = new byte[(int) (lastFrameCol.total() * lastFrameCol.channels())];
                }
            }
            if (lastFrameCol != null) {
                // The color frame may come from processFrame before a buffer was allocated
                if (returnBuff == null) {
                    returnBuff = new byte[(int) (lastFrameCol.total() * lastFrameCol.channels())];
                }
                // returnBuff is reused, so every listener gets the same copy of it, which later
                // passes leave unchanged.
                lastFrameCol.get(0,0,returnBuff);
                if (returnBuff.length > 0) notifyBuffResult(returnBuff.clone());
            }
        }
    }

    public void setMinThreshold(float value) { minThreshold = value; }
    public void setMaxThreshold(float value) { maxThreshold = value; }

    /**
     * Every 20th call computes 20 times ticks per second over ticks elapsed, so 20 frames in one
     * second give 20. Before the 20th call it returns 0.
     */
    public double measureFps() {
        mFpsCounter++;
        if (mFpsCounter % FPS_STEPS == 0) {
            long time = Core.getTickCount();
            double fps = FPS_STEPS * mFpsFrequency / (time - mPrevFrameTime);
            mPrevFrameTime = time;
            mPreviousFps = fps;
        }
        return mPreviousFps;
    }

    /**
     * Each notify method calls every callback on the calling thread: run() for FPS, brightness and
     * buffer, processFrame for shape and position.
     */
    private void notifyFpsResult(final double fps) {
        Iterator<ResultCallback> i = mResultCallbacks.iterator();
        ResultCallback callback;
        while (i.hasNext()) {
            callback = i.next();
            callback.onFpsUpdate(fps);
        }
    }
    private void notifyAvgResult(final double brght) {
        Iterator<ResultCallback> i = mResultCallbacks.iterator();
        ResultCallback callback;
        while (i.hasNext()) {
            callback = i.next();
            callback.onAvgUpdate(brght);
        }
    }
    private void notifyBuffResult(final byte[] buff) {
        Iterator<ResultCallback> i = mResultCallbacks.iterator();
        ResultCallback callback;
        while (i.hasNext()) {
            callback = i.next();
            callback.onFrameUpdate(buff);
        }
    }
    private void notifyShapeResult(final CamHandler.SHAPETYPE shape) {
        Iterator<ResultCallback> i = mResultCallbacks.iterator();
        ResultCallback callback;
        while (i.hasNext()) {
            callback = i.next();
            callback.onShapeUpdate(shape);
        }
    }
    private void notifyShapePosResult(final double[] pos) {
        Iterator<ResultCallback> i = mResultCallbacks.iterator();
        ResultCallback callback;
        while (i.hasNext()) {
            callback = i.next();
            callback.onShapePosUpdate(pos);
        }
    }
}
