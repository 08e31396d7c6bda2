/*
 * Sets up buffered preview callbacks on a camera through one lazily made shared instance. The
 * camera fills only buffers queued with it, so setCallback queues the first ones, and each buffer
 * must be handed back through addCallbackBuffer after use to be filled again. unsetCallback stops
 * delivery.
 */
package org.zalrefen.video.camera;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;

/**
 * Hands the camera the preview buffers it fills, and takes used buffers back.
 */
@SuppressWarnings("deprecation")
public class CameraUtilsWrapper {
	// singleton
	private static CameraUtilsWrapper gInstance = null;

	/**
	 * Synchronized so that concurrent first calls make only one instance.
	 */
	public static synchronized CameraUtilsWrapper getInstance() {
		if ( null == gInstance ) {
			gInstance = new CameraUtilsWrapper();
		}
		return gInstance;
	}

	/**
	 * Gives the camera numBuffers buffers of bufSize bytes, and has it call callback with each
	 * buffer it fills.
	 */
	public void setCallback( PreviewCallback callback, int numBuffers, int bufSize, Camera camera ) {
		// With numBuffers of 0 or less nothing is queued, and no frames arrive until a buffer is
		// added.
		for ( int i = 0; i < numBuffers; i++ ) {
			camera.addCallbackBuffer( new byte[bufSize] );
		}
		camera.setPreviewCallbackWithBuffer( callback );
	}

	public void unsetCallback( Camera camera ) {
		camera.setPreviewCallbackWithBuffer( null );
	}

	public void addCallbackBuffer( Camera camera, byte[] data ) {
		camera.addCallbackBuffer( data );
	}
}
