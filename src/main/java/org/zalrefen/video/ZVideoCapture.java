/*
 * Captures camera preview frames as NV21, rotates them when the screen is in portrait, and passes
 * them at a capped rate to a native method together with a context handle. StartCapture stores the
 * size, rate and bitrate and calls tryStartCapture, which starts the preview only once a surface
 * is ready. Otherwise surfaceChanged starts it later. Each frame then arrives in onPreviewFrame.
 * mCaptureLock keeps StartCapture and surfaceChanged from starting at the same time, while
 * mPreviewBufferLock guards the running flag, the expected frame size and the native context that
 * the frame callback reads. Switching or resizing releases the camera, reopens it and starts
 * again, and the front camera is found through a chain of fallbacks.
 */
package org.zalrefen.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zalrefen.jni.ZWidgetMgr;
import org.zalrefen.utils.ZLog;
import org.zalrefen.video.ZVideoCaptureDeviceInfo.AndroidVideoCaptureDevice;
import org.zalrefen.video.camera.CameraUtilsWrapper;

public class ZVideoCapture implements PreviewCallback, SurfaceHolder.Callback {
	private Camera mCamera;
	private CameraUtilsWrapper mCameraUtils;
	private AndroidVideoCaptureDevice mCurrentDevice = null;
	public ReentrantLock mPreviewBufferLock = new ReentrantLock();
	private ReentrantLock mCaptureLock = new ReentrantLock();
	private int PIXEL_FORMAT = ImageFormat.NV21;
	PixelFormat mPixelFormat = new PixelFormat();
	/**
	 * Set by StartCapture and cleared by StopCapture. tryStartCapture needs this true, the surface
	 * ready and the preview not yet running before it starts anything.
	 */
	private boolean _isCaptureStarted = false;
	private boolean _isCaptureRunning = false;
	private boolean _isSurfaceReady = false;
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * Passed with the frame size to the wrapper's setCallback, so up to three preview buffers
	 * circulate between the camera and onPreviewFrame.
	 */
	private final int numCaptureBuffers = 3;
	/**
	 * The byte length of one frame at the current size. onPreviewFrame drops any frame whose
	 * length differs. It is read and written under mPreviewBufferLock.
	 */
	private int mExpectedFrameSize = 0;
	private int mOrientation = 0;
	private int mID = 0;
	/**
	 * The native target handle. Frames are forwarded only while it is greater than 0, and detach
	 * or delete sets it to 0.
	 */
	private long mContext = 0;
	/**
	 * The earliest wall-clock millisecond at which the next frame may be forwarded.
	 */
	private long mProvideTime = 0;
	private SurfaceHolder mLocalPreview = null;
	private boolean _ownsBuffers = false;
	private int mCaptureWidth = -1;
	private int mCaptureHeight = -1;
	private int mCaptureFPS = -1;
	private int mCaptureBitrate = -1;
	private AutoFocusCallback mAutoFocusCallback;

	/**
	 * Read by tryStartCapture for Camera.getCameraInfo when choosing the portrait display
	 * orientation.
	 */
	private int cameraId = 0; // 0 back; 1 front
	private boolean bTab = false;
	private Context appContext;
	private static final String TAG = "AvcCamera";
	public static boolean useFrontFacingCamera = false;
	private boolean onlySendAudio = false;

	public static int[] mMaxVideoSizes;
	public static int mMaxFrameRate;

	public static void DeleteVideoCaptureAndroid(
			ZVideoCapture captureAndroid) {
		ZLog.d(TAG, "DeleteVideoCaptureAndroid");
		// The preview is stopped and the surface callback removed before the camera is released,
		// so no further frames or surface events reach this instance.
		captureAndroid.StopCapture();
		if (null != captureAndroid.mLocalPreview) {
			captureAndroid.mLocalPreview.removeCallback(captureAndroid);
		}

		if (null != captureAndroid && null != captureAndroid.mCamera) {
			captureAndroid.mCamera.release();
			captureAndroid.mCamera = null;
		}
		captureAndroid.mContext = 0;
	}

	public ZVideoCapture(int in_id, long in_context,
			Camera in_camera, AndroidVideoCaptureDevice in_device) {
		mID = in_id;
		mContext = in_context;
		mCamera = in_camera;
		mCurrentDevice = in_device;
		mCameraUtils = CameraUtilsWrapper.getInstance();
		// useFrontFacingCamera is static and shared by all instances: each new instance sets it
		// for its own side.
		useFrontFacingCamera = in_device.index == 1;
		cameraId = in_device.index;
		mAutoFocusCallback = new AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				// Only logs. The callback does not change focus or capture state.
				if (success && mCamera != null) {
					Log.i("ZVideoCapture", "----->CameraAutoFocus");
				}
			}
		};
	}

	/**
	 * true: 仅发送音频
	 * 
	 * @param onlySendAudio
	 */
	public void setOnlySendAudio(boolean onlySendAudio) {
		this.onlySendAudio = onlySendAudio;
	}

	public void setAppContext(Context context) {
		appContext = context;
	}

	/**
	 * Returns 0 both when the preview starts and when the start is put off for a missing surface.
	 * It returns -1 when there is no camera or any camera call throws.
	 */
	private int tryStartCapture(int width, int height, int frameRate) {
		if (mCamera == null) {
			ZLog.e(TAG, "Camera not initialized %d" + mID);
			return -1;
		}
		Log.d("ZVideoCapture", "---->tryStartCapture " + width + " height "
				+ height + " frame rate " + frameRate + " isCaptureRunning "
				+ _isCaptureRunning + " isSurfaceReady " + _isSurfaceReady
				+ " isCaptureStarted " + _isCaptureStarted);
		// A start requested while the surface is not ready returns 0. surfaceChanged later retries
		// with the stored size and rate, unless the capture was stopped.
		if (_isCaptureRunning || !_isSurfaceReady || !_isCaptureStarted) {
			return 0;
		}
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);

			ZCaptureCapability currentCapability = new ZCaptureCapability();
			currentCapability.width = width;
			currentCapability.height = height;
			currentCapability.maxFPS = frameRate;
			// Fills mPixelFormat.bitsPerPixel for NV21 (12), which the buffer size below depends
			// on.
			PixelFormat.getPixelFormatInfo(PIXEL_FORMAT, mPixelFormat);

			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(currentCapability.width,
					currentCapability.height);
			parameters.setPreviewFormat(PIXEL_FORMAT);
			parameters.setPreviewFrameRate(currentCapability.maxFPS);
			// Continuous video focus is set only for the back camera.
			if (!useFrontFacingCamera) {
				parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			mCamera.setParameters(parameters);
			// Set up capture callback.
			int bufSize = width * height * mPixelFormat.bitsPerPixel / 8;
			mCameraUtils.setCallback(this, numCaptureBuffers, bufSize, mCamera);
			_ownsBuffers = true;
			// In portrait, a front camera whose sensor orientation is 90 gets display orientation
			// 270, and every other camera gets 90. In landscape the display orientation is 0.
			if (appContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				parameters.set("orientation", "portrait");
				parameters.set("rotation", 90);
				CameraInfo caminfo = new CameraInfo();
				Camera.getCameraInfo(cameraId, caminfo);
				if (caminfo.facing == CameraInfo.CAMERA_FACING_FRONT && caminfo.orientation == 90)
					mCamera.setDisplayOrientation(270);
				else
					mCamera.setDisplayOrientation(90);
			} else {
				parameters.set("orientation", "landscape");
				mCamera.setDisplayOrientation(0);
			}
			// A second setParameters is needed because the orientation keys are added after the
			// first call.
			mCamera.setParameters(parameters);
			mCamera.startPreview();
			mCamera.cancelAutoFocus();
			// The running flag and the frame size are published under the lock that onPreviewFrame
			// holds, so a frame never sees one without the other.
			mPreviewBufferLock.lock();
			mExpectedFrameSize = bufSize;
			_isCaptureRunning = true;
			mPreviewBufferLock.unlock();

		} catch (Exception ex) {
			ZLog.e(TAG, "Failed to start camera");
			return -1;
		}
		_isCaptureRunning = true;

		return 0;
	}

	public int StartCapture(int width, int height, int frameRate, int bitrate) {
		ZLog.d(TAG, "StartCapture width " + width + " height " + height
				+ " frame rate " + frameRate);
		// Registering on the local renderer's holder is what brings surfaceChanged, which retries
		// the start once the surface exists.
		mLocalPreview = ZRender.GetLocalRenderer();
		if (mLocalPreview != null) {
			mLocalPreview.addCallback(this);
		}
		// The values are stored even when the start is put off, so surfaceChanged can reuse them.
		mCaptureLock.lock();
		int res = 0;
		_isCaptureStarted = true;
		mCaptureWidth = width;
		mCaptureHeight = height;
		mCaptureFPS = frameRate;
		mCaptureBitrate = bitrate;
		res = tryStartCapture(mCaptureWidth, mCaptureHeight, mCaptureFPS);
		mCaptureLock.unlock();
		return res;
	}

	/**
	 * After this, StartCapture returns -1 until a camera is opened again, for example by
	 * changeCameraSize or ToggleCamera.
	 */
	public void forbidCamera() {
		if (null != mCamera) {
			StopCapture();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Reopens the camera on the same side, front or back as useFrontFacingCamera says, then starts
	 * again with the new size, rate and bitrate.
	 */
	public void changeCameraSize(int width, int height, int frameRate,
			int bitRate) {
		if (null != mCamera) {
			StopCapture();
			mCamera.release();
			mCamera = null;
		}
		try {
			if (useFrontFacingCamera) {
				mCamera = openFrontFacingCamera();
			} else {
				mCamera = Camera.open();
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
		StartCapture(width, height, frameRate, bitRate);
	}

	@SuppressWarnings("deprecation")
	public void ToggleCamera(int width, int height, int frameRate, int bitRate) {
		if (null != mCamera) {
			StopCapture();
			mCamera.release();
			mCamera = null;
		}
		try {
			if (useFrontFacingCamera) {
				mCamera = Camera.open();
				if (mCamera != null) {
					cameraId = 0;
				}
			} else {
				mCamera = openFrontFacingCamera();
				if (mCamera != null) {
					cameraId = Camera.getNumberOfCameras() - 1;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		useFrontFacingCamera = !useFrontFacingCamera;
		StartCapture(width, height, frameRate, bitRate);
	}

	public void CameraAutoFocus() {
		if (mCamera != null) {
			mCamera.autoFocus(mAutoFocusCallback);
		}
	}

	/**
	 * Clearing _isCaptureStarted means a start that was put off is not resumed by surfaceChanged.
	 * If mCamera is null the call throws inside the try, so the method returns -1 and the started
	 * flag is left unchanged.
	 */
	public int StopCapture() {
		ZLog.d(TAG, "StopCapture");
		try {
			// Taking the frame lock means a frame callback already running finishes first, and any
			// later callback sees the flag cleared.
			mPreviewBufferLock.lock();
			_isCaptureRunning = false;
			mPreviewBufferLock.unlock();
			mCamera.stopPreview();
			mCameraUtils.unsetCallback(mCamera);
		} catch (Exception ex) {
			ZLog.e(TAG, "Failed to stop camera");
			return -1;
		}
		_isCaptureStarted = false;
		return 0;
	}

	native void ProvideCameraFrame(byte[] data, int length, int height,
			int width, int bitrate, long context);

	public void attachSurface4Jni(String nativeObject) {
		ZLog.d(TAG, "AttachSurface4Jni ID:" + nativeObject);

		mPreviewBufferLock.lock();
		// Parses the decimal string as the native context handle.
		mContext = Long.valueOf(nativeObject);
		mPreviewBufferLock.unlock();
	}

	public void detachSurface4Jni() {
		ZLog.d(TAG, "DetachSurface4Jni");
		mPreviewBufferLock.lock();
		mContext = 0;
		mPreviewBufferLock.unlock();
	}

	public static byte[] rotateYUV420SP90(byte[] src, int width, int height) {
		// The NV21 size is width*height luma bytes plus width*height/2 interleaved chroma bytes.
		// For example, 640x480 gives 460800 bytes.
		byte[] des = new byte[width * height * 3 / 2];

		int wh = width * height;
		// 旋转Y
		int k = 0;
		// Walks each source column bottom to top, so source column i becomes output row i.
		for (int i = 0; i < width; i++) {
			for (int j = height - 1; j >= 0; j--) {
				des[k] = src[width * j + i];
				k++;
			}
		}
		// Chroma is moved as two-byte pairs. Each pair column is walked from the bottom chroma row
		// to the top, so the pairs stay in their original order.
		for (int i = 0; i < width; i += 2) {
			for (int j = height / 2 - 1; j >= 0; j--) {
				des[k] = src[wh + width * j + i];
				des[k + 1] = src[wh + width * j + i + 1];
				k += 2;
			}
		}
		return des;
	}

	public static byte[] rotateYUV420SP270(byte[] src, int width, int height) {
		// Rotates the other way from rotateYUV420SP90. Output row i is source column width-1-i,
		// read from top to bottom.
		byte[] des = new byte[width * height * 3 / 2];

		int wh = width * height;
		int uvHeight = height >> 1; // uvHeight = height / 2

		// 旋转Y
		int k = 0;
		for (int i = 0; i < width; i++) {
			int nPos = width - 1;
			for (int j = 0; j < height; j++) {
				des[k] = src[nPos - i];
				k++;
				nPos += width;
			}
		}
		// For each pair column, the pair at columns width-2-i and width-1-i is copied row by row
		// through the height/2 chroma rows.
		for (int i = 0; i < width; i += 2) {
			int nPos = wh + width - 1;
			for (int j = 0; j < uvHeight; j++) {
				des[k] = src[nPos - i - 1];
				des[k + 1] = src[nPos - i];
				k += 2;
				nPos += width;
			}
		}
		return des;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		mPreviewBufferLock.lock();
		// Only frames of exactly the size set at start are rotated, forwarded or requeued. A frame
		// of any other length is not given back to the camera.
		if (_isCaptureRunning && data != null && data.length == mExpectedFrameSize) {
			int w = mCaptureWidth, h = mCaptureHeight;
			boolean portrait = appContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
			byte[] des = null;
			if (portrait) {
				if (useFrontFacingCamera) {
					des = rotateYUV420SP270(data, w, h);
				} else {
					des = rotateYUV420SP90(data, w, h);
				}
			} else {
				des = data;
				w = mCaptureHeight;
				h = mCaptureWidth;
			}
			if (!onlySendAudio && mContext > 0) {
				// A rate of 0 is raised to 1 on the first frame, and that frame is not forwarded.
				// After that, frames are spaced 1000 ms apart.
				if (mCaptureFPS == 0) {
					mCaptureFPS++;
					mPreviewBufferLock.unlock();
					return;
				}
				// Throttles by wall-clock time. At 15 fps the gap is 1000/15 = 66 ms, so a frame
				// is sent only when the current time has reached mProvideTime.
				int cap = 1000 / mCaptureFPS;
				long curTime = System.currentTimeMillis();
				if (mProvideTime <= curTime) {
					mProvideTime = curTime + cap;
					ProvideCameraFrame(des, mExpectedFrameSize, h, w, mCaptureBitrate, mContext);
				}
			}
			// Hands the same buffer back to the camera for reuse, but only after a start
			// succeeded, since that is when _ownsBuffers is set.
			if (_ownsBuffers) {
				mCameraUtils.addCallbackBuffer(camera, data);
			}
		}
		mPreviewBufferLock.unlock();
	}

	public void SetMobType(boolean isTab) {
		bTab = isTab;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		ZLog.d(TAG, "VideoCaptureAndroid::surfaceChanged");
		// Takes the same lock as StartCapture, so a start from the app and a start from the
		// surface cannot overlap.
		mCaptureLock.lock();
		_isSurfaceReady = true;
		mSurfaceHolder = holder;
		tryStartCapture(mCaptureWidth, mCaptureHeight, mCaptureFPS);
		mCaptureLock.unlock();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		ZLog.d(TAG, "VideoCaptureAndroid::surfaceCreated");
		// Registers this object under TAG. surfaceDestroyed removes it with the same key.
		ZWidgetMgr.the(null).setJavaObject(this, TAG);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		ZLog.d(TAG, "VideoCaptureAndroid::surfaceDestroyed");
		_isSurfaceReady = false;
		mSurfaceHolder = null;
		// A start requested before stays requested, so capture resumes on the next surface.
		boolean started = _isCaptureStarted;
		StopCapture();
		_isCaptureStarted = started;
		ZWidgetMgr.the(null).removeJavaObject(TAG);
	}

	/**
	 * Tries four ways in turn and returns the first camera found. First, when more than one camera
	 * exists, it opens the last index through reflection. Then it tries a vendor front-camera
	 * class, then a DualCameraSwitch method, and last it uses the default camera with "camera-id"
	 * set to 2. Exceptions from the reflection step are caught and lead on to the next way.
	 */
	private static Camera openFrontFacingCamera() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Camera camera = null;

		// try the Method approach (API 9 and newer)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Method getNumberOfCamerasMethod = Camera.class.getDeclaredMethod("getNumberOfCameras");
				if (getNumberOfCamerasMethod != null) {
					Integer numberOfCameras = (Integer) getNumberOfCamerasMethod.invoke(null);

					if (numberOfCameras.intValue() > 1) {
						Method openMethod = Camera.class.getDeclaredMethod("open", Integer.TYPE);
						// get the last one, this will be either the front (1) or the back (0)
						// facing one on classic dual camera setups
						camera = (Camera) openMethod.invoke(null, numberOfCameras.intValue() - 1);
						if (camera != null) {
							System.out.println("[openFrontFacingCamera] 1");
							return camera;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Try the twin cam devices way
		if ((camera = FrontFacingCameraMapper.getPreferredCamera()) != null) {
			System.out.println("[openFrontFacingCamera] 2");
			return camera;
		}

		// Try the dual cam devices way
		if (FrontFacingCameraSwitcher.getSwitcher() != null) {
			camera = Camera.open();
			FrontFacingCameraSwitcher.getSwitcher().invoke(camera, 1);
			System.out.println("[openFrontFacingCamera] 3");
			return camera;
		}

		// All the dirty hacks failed
		camera = Camera.open();
		Parameters parameters = camera.getParameters();
		parameters.set("camera-id", 2);
		camera.setParameters(parameters);
		System.out.println("[openFrontFacingCamera] 4");
		return camera;
	}

	static class FrontFacingCameraMapper {
		static FrontFacingCameraMapper[] Map;
		private static int preferredIndex = -1;
		private final String className;
		private final String methodName;

		static {
			// Candidates are probed in array order. The index of the first class that has the
			// named no-argument method is kept. If none has it, preferredIndex stays -1 and
			// getPreferredCamera returns null.
			Map = new FrontFacingCameraMapper[] {
					new FrontFacingCameraMapper("android.hardware.HtcFrontFacingCamera", "getCamera"),
					new FrontFacingCameraMapper("com.sprint.hardware.twinCamDevice.FrontFacingCamera", "getFrontFacingCamera"),
					new FrontFacingCameraMapper("android.hardware.CameraSlave", "open"), };

			int index = 0;
			for (FrontFacingCameraMapper ffc : Map) {
				try {
					Class<?> clazz = Class.forName(ffc.className);
					clazz.getDeclaredMethod(ffc.methodName);
					preferredIndex = index;
					break;
				} catch (Exception e) {
					ZLog.d(TAG, e.toString());
					index++;
				}
			}
		}

		FrontFacingCameraMapper(String className, String methodName) {
			this.className = className;
			this.methodName = methodName;
		}

		static Camera getPreferredCamera() {
			if (preferredIndex == -1) {
				return null;
			}
			try {
				Class<?> clazz = Class
						.forName(Map[preferredIndex].className);
				Method method = clazz
						.getDeclaredMethod(Map[preferredIndex].methodName);
				// Calls the static method with no arguments. Any failure is logged and gives null,
				// so openFrontFacingCamera moves on to the next way.
				return (Camera) method.invoke(null);
			} catch (Exception e) {
				ZLog.e(TAG, e.toString());
			}
			return null;
		}
	}

	static class FrontFacingCameraSwitcher {
		/**
		 * Stays null when Camera has no public DualCameraSwitch(int). In that case
		 * openFrontFacingCamera skips this way.
		 */
		private static Method DualCameraSwitchMethod;

		static {
			try {
				Class<?> clazz = Class.forName("android.hardware.Camera");
				DualCameraSwitchMethod = clazz.getMethod("DualCameraSwitch",
						int.class);
			} catch (Exception e) {
				ZLog.d(TAG, e.toString());
			}
		}

		static Method getSwitcher() {
			return DualCameraSwitchMethod;
		}
	}

	/**
	 * Takes the largest height and the largest width separately, so the pair need not be one
	 * supported size. For example, 1280x720 and 960x960 give {960, 1280}, with height at index 0
	 * and width at index 1. Returns null without a camera.
	 */
	public ArrayList<String> setSupportMaxPrewSize() {
		if (null == mCamera) {
			return null;
		}
		ArrayList<String> sizesList = new ArrayList<String>();
		List<Size> list = mCamera.getParameters().getSupportedPreviewSizes();
		int[] maxSize = { 0, 0 };
		for (Size size : list) {
			int height = size.height;
			int width = size.width;
			if (height > maxSize[0]) {
				maxSize[0] = height;
			}
			if (width > maxSize[1]) {
				maxSize[1] = width;
			}
			sizesList.add(width + " x " + height);
		}
		mMaxVideoSizes = maxSize;
		return sizesList;
	}

	/**
	 * Returns the highest supported preview rate, 0 if the list is empty, or -1 when no camera is
	 * open.
	 */
	public int setSupportMaxPrewFrameRate() {
		if (null != mCamera) {
			List<Integer> list = mCamera.getParameters().getSupportedPreviewFrameRates();
			int maxFrameRates = 0;
			for (int item : list) {
				if (item > maxFrameRates) {
					maxFrameRates = item;
				}
			}
			return maxFrameRates;
		}
		return -1;
	}

}
