package com.Company.inCubed;

import android.content.Context;
import android.hardware.Camera;

import org.opencv.android.JavaCameraView;

/**
 * OpenCV's JavaCameraView that can lock the open camera's auto exposure and auto white balance,
 * so that the brightness CamWorker measures follows the scene, not the camera's adjustment.
 */
public class CamView extends JavaCameraView {
    private Camera mLockedCamera;

    public CamView(Context context, int cameraId) {
        super(context, cameraId);
        // Unity's player holds the camera permission; OpenCV connects no camera before this.
        setCameraPermissionGranted();
    }

    /** Locks the camera open now; does nothing while no camera is open. */
    public void lockAdjustment() {
        Camera camera = mCamera;
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        params.setAutoExposureLock(true);
        params.setAutoWhiteBalanceLock(true);
        camera.setParameters(params);
        mLockedCamera = camera;
    }

    /** Whether the camera open now is locked: false again once the view reopens the camera. */
    public boolean isLocked() {
        return mCamera != null && mCamera == mLockedCamera;
    }
}
