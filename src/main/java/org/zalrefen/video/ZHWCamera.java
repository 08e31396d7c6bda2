/*
 * Ties the shared local preview holder to native hardware encoding. When the preview surface is
 * created, the camera registers itself with ZWidgetMgr under its TAG. attachSurface4Jni then
 * supplies a native handle and starts encoding with the stored size, rate and bitrate, and
 * detachSurface4Jni stops it and clears the handle. One lock orders every use of the handle
 * against toggleCamera's restart.
 */
package org.zalrefen.video;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

import org.zalrefen.jni.ZWidgetMgr;

public class ZHWCamera implements SurfaceHolder.Callback {
	private String TAG = "AvcCameraHW";
	
	/**
	 * These settings are static, so each new instance overwrites them for every other instance.
	 */
	private static int mCamid = 0;
	private static int mWidth = 352;
	private static int mHeight = 288;
	private static int mFps = 15;
	private static int mBitrate = 128;
	
	private SurfaceHolder mLocalPreview = null;
	private long mNativeObject = 0;
	private ReentrantLock mNativeFunctionLock = new ReentrantLock();

	public ZHWCamera( int width, int height, int fps, int bitRate, boolean bFrontCam ) {
		mWidth = width;
		mHeight = height;
		mFps = fps;
		mBitrate = bitRate;

		if (bFrontCam) {
			mCamid = 1;
		} else {
			mCamid = 0;
		}

		// This is null until ZRender.CreateLocalRenderer has run, and then no surface callbacks
		// are registered.
		mLocalPreview = ZRender.GetLocalRenderer();
		if (null != mLocalPreview) {
			mLocalPreview.addCallback(this);
		}
	}

	public void toggleCamera() {
		if ( mCamid == 1 ) {
			mCamid = 0;
		} else {
			mCamid = 1;
		}
		// Encoding restarts with the stored settings while attached. Before that, attachSurface4Jni
		// starts it with the new camera.
		mNativeFunctionLock.lock();
		if ( mNativeObject != 0 ) {
			StartEncode( mWidth, mHeight, mFps, mBitrate, mNativeObject );
		}
		mNativeFunctionLock.unlock();
	}

	// -----------Implement SurfaceHolder.Callback-------------
	public void surfaceChanged( SurfaceHolder surface, int format, int w, int h ) {
		Log.d( TAG, "surfaceChanged ");
	}

	public void surfaceCreated( SurfaceHolder holder ) {
		// The registration reaches native code only if the manager is currently attached.
		ZWidgetMgr.the(null).setJavaObject( this, TAG );
	}

	public void surfaceDestroyed( SurfaceHolder holder ) {
		Log.d( TAG, "surfaceDestroyed");	
		ZWidgetMgr.the(null).removeJavaObject( TAG );
	}

	native void StartEncode( int width, int height, int framerate, int bitrate, long nativeObject );

	native void StopEncode( long nativeObject );

	public void attachSurface4Jni( String nativeObject ) {
		Log.d( TAG, "ViEHWCamera: attachSurface4Jni ID:" + nativeObject );
		mNativeFunctionLock.lock();
		// The handle arrives as decimal text, for example "140234", which becomes 140234L.
		mNativeObject = Long.valueOf( nativeObject );
		StartEncode( mWidth, mHeight, mFps, mBitrate, mNativeObject );
		mNativeFunctionLock.unlock();
	}

	public void detachSurface4Jni() {
		Log.d( TAG, "ViEHWCamera: detachSurface4Jni");
		mNativeFunctionLock.lock();
		// The handle is passed to StopEncode before it is cleared, so the native side can still
		// find its encoder.
		StopEncode( mNativeObject );
		mNativeObject = 0;
		mNativeFunctionLock.unlock();
	}

	/**
	 * 1 means the front camera, following the constructor's mapping of bFrontCam.
	 */
	public int getCamid4Jni() {
		return mCamid;
	}

	public Surface getSurface4Jni() {
		if ( null == mLocalPreview ) {
			return null;
		}
		return mLocalPreview.getSurface();
	}
}
