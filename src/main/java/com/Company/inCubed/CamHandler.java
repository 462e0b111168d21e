/*
 * Shows an OpenCV camera view inside the Unity activity and passes a background worker's results
 * on to Unity. onCreate adds the view and sets default results. InitOpenCV loads the library,
 * enables the view and starts a CamWorker thread with this activity as its callback. Each camera
 * frame goes to the worker, whose callbacks store the latest FPS, brightness, colour bytes, shape
 * and position for the Get methods. The frame and shape callbacks also message the Unity object
 * "AndroidInterface".
 */
package com.Company.inCubed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.unity.GoogleUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class CamHandler extends GoogleUnityActivity implements CamWorker.ResultCallback, CameraBridgeViewBase.CvCameraViewListener2 {
    static final String TAG = "InCubed::Activity";

    /**
     * Set to the running activity in onCreate; instance() constructs one only when none has been
     * stored.
     */
    private static CamHandler instance;
    public static CamHandler instance() {
        if (instance == null) instance = new CamHandler();
        return instance;
    }

    private static Intent intent;

    private CamWorker mWorker;
    private double mFpsResult, mAvgResult;
    private byte[] mBuffResult;
    private SHAPETYPE mDetShape;
    private double[] mShapePos;

    private boolean mInit;
    private boolean mPaused;

    /**
     * The integer of each value is what GetShape returns and what is sent to Unity as text, so
     * CIRCLE goes out as "4".
     */
    public enum SHAPETYPE {
        TRIANGLE (0),
        RECTANGLE (1),
        PENTAGON (2),
        HEPTAGON (3),
        CIRCLE (4),
        STAR (5);

        private final int value;
        private SHAPETYPE(int value){
            this.value = value;
        }
        public int getValue() {return value;}
    }

    private CamView mOpenCvCameraView;
    private int mFrameCt;

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i(TAG, "OpenCV loaded successfully");
                    mOpenCvCameraView.enableView();
                    mOpenCvCameraView.lockAdjustment();
                    initWorkerThread();
                } break;
                default: {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    /**
     * mInit lets onResume repeat this. With the library bundled, the callback runs at once on this
     * thread; otherwise initAsync asks the OpenCV Manager for 3.0.0 and the callback runs later.
     */
    public void InitOpenCV() {
        mInit = true;
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0,this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * The worker thread keeps looping but skips frames while paused; mPaused lets onResume apply
     * the pause again.
     */
    public void PauseOpenCV() {
        mPaused = true;
        if (mWorker != null) mWorker.pauseThread();
        if (mOpenCvCameraView != null) mOpenCvCameraView.disableView();
    }
    public void ResumeOpenCV() {
        mPaused = false;
        if (mWorker != null) mWorker.resumeThread();
        if (mOpenCvCameraView != null) mOpenCvCameraView.enableView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mOpenCvCameraView = new CamView(this, CameraBridgeViewBase.CAMERA_ID_ANY);
        ViewGroup contentView = (ViewGroup) getWindow().getDecorView();
        contentView.addView(mOpenCvCameraView);
        mOpenCvCameraView.setCvCameraViewListener(this);

        // 1024*1024*3 = 3,145,728 zero bytes until the first onFrameUpdate replaces the reference,
        // so GetBuffer does not return null.
        mBuffResult = new byte[1024*1024*3];
        mShapePos = new double[2];
        mShapePos[0] = -1;
        mShapePos[1] = -1;

        mInit = false;
        mPaused = false;
        mFrameCt = 0;
    }
    private void initWorkerThread() {
        mWorker = new CamWorker();
        mWorker.addResultCallback(this);
        new Thread(mWorker).start();
    }

    /**
     * Stopping ends the worker's loop for good, so resuming must start a new worker; removing the
     * callback stops the old worker reaching this activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mWorker != null) {
            mWorker.stopProcessing();
            mWorker.removeResultCallback(this);
        }
        if (mOpenCvCameraView != null) mOpenCvCameraView.disableView();
    }

    /**
     * Repeats InitOpenCV only if it was called before, which starts a fresh worker, then applies
     * again any pause that was in force.
     */
    public void onResume() {
        super.onResume();
        if (mInit) InitOpenCV();
        if (mPaused) PauseOpenCV();
    }

    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null) mOpenCvCameraView.disableView();
    }

    public void onCameraViewStarted(int width, int height) {}
    public void onCameraViewStopped() {}
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        mFrameCt++;
        // lockAdjustment is called again whenever isLocked reports false; the worker's returned
        // Mat is what the view draws.
        if (!mOpenCvCameraView.isLocked()) mOpenCvCameraView.lockAdjustment();
        return mWorker.processFrame(inputFrame);
    }

    public void onFpsUpdate(double fps) {
        mFpsResult = fps;
    }
    public void onAvgUpdate(double brght) {
        mAvgResult = brght;
    }
    /**
     * Runs on the worker thread; the message is empty and the bytes are read through GetBuffer.
     */
    public void onFrameUpdate(byte[] buff) {
        mBuffResult = buff;
        UnityPlayer.UnitySendMessage("AndroidInterface", "NewData", "");
    }
    public void onShapeUpdate(SHAPETYPE shape) {
        mDetShape = shape;
        UnityPlayer.UnitySendMessage("AndroidInterface", "ShapeDetected",
                String.valueOf(shape.getValue()));
    }
    /**
     * The centre of the detected shape's bounding box in frame pixels, x then y.
     */
    public void onShapePosUpdate(double[] pos) {
        mShapePos = pos;
    }

    public double GetAvgBrightness() {return mAvgResult;}
    public double GetAvgFPS() {return mFpsResult;}
    public byte[] GetBuffer() {return mBuffResult;}

    // -1 until a shape has been detected, as the position is -1, -1 until one is reported.
    public int GetShape() {return mDetShape == null ? -1 : mDetShape.getValue();}
    public double[] GetShapePosition() {return mShapePos;}

    /**
     * Values set before the worker exists are dropped.
     */
    public void SetMinThreshold(float value) {if (mWorker != null) mWorker.setMinThreshold(value);}
    public void SetMaxThreshold(float value) {if (mWorker != null) mWorker.setMaxThreshold(value);}

}
