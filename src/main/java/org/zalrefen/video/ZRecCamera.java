/*
 * Records camera video through MediaRecorder as H.264 in a 3GPP container. The output is written
 * into one end of a local socket pair, and the other end's descriptor goes to native DoStreaming
 * together with the handle stored by attachSurface4Jni. The surface callbacks drive the lifecycle.
 * surfaceChanged starts recording, or only a preview when mRecorded is false, and then records the
 * largest supported preview size and frame rate in static fields. surfaceDestroyed tears down
 * whichever of the two was started. Settings are static and therefore shared by all instances.
 */
package org.zalrefen.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zalrefen.jni.ZWidgetMgr;

@SuppressWarnings("deprecation")
public class ZRecCamera implements SurfaceHolder.Callback {
	private String TAG = "AvcCameraRec";

	//-----------实例参数值------
	public static int[] mMaxVideoSizes;		
	/**
	 * This is 0 when the camera reports no rates.
	 */
	public static int mMaxFrameRate;			
	public static int mWidth = 1280;
	public static int mHeight = 720;
	public static int mFrameRate = 15;
	/**
	 * The value is multiplied by 1024 before it reaches MediaRecorder, so 512 gives 524288 bits
	 * per second.
	 */
	public static int mBitRate = 512;   
	
	private SurfaceHolder mLocalPreview = null;		
	private long mNativeObject = 0;					
	private ReentrantLock mNativeFunctionLock = new ReentrantLock();
	private float mAspectRatio;	
	/**
	 * Chooses in the surface callbacks between full recording (true) and preview only (false).
	 */
	private boolean mRecorded = true;				
	
	private Camera mCamera = null;
	/**
	 * Only startPreview fills this, so it stays null while the object only records.
	 */
	List<Camera.Size> videoPreSizes = null;
	
	//---录制描述信息--------
	private MediaRecorder mMediaRecorder;
	/**
	 * Reading end of the pair, handed to DoStreaming.
	 */
	private LocalSocket mSockReceiver;
	/**
	 * Writing end, used as the MediaRecorder output file.
	 */
	private LocalSocket mSockSender;
	private LocalServerSocket mSockLocalServer;	
	//------------------------	

	public ZRecCamera( Context context, int bitRate ) {
		mBitRate = bitRate;
		init();
	}
	
	public void init(){
		mLocalPreview = ZRender.GetLocalRenderer();
		if (null != mLocalPreview) {
			mLocalPreview.addCallback(this);
			// The preview holder uses the push-buffer type, which the camera feeds directly.
			mLocalPreview.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
		}
	}

	//仅在自动或微距对焦模式下触发对焦
	public void setCameraFocus( Camera.AutoFocusCallback autoFocus ) {
		if ( null == mCamera ) {
			return;
		}
		
		if ( mCamera.getParameters().getFocusMode().equals( Camera.Parameters.FOCUS_MODE_AUTO )
				|| mCamera.getParameters().getFocusMode().equals( Camera.Parameters.FOCUS_MODE_MACRO ) ) {
			mCamera.autoFocus( autoFocus );
		}
	}	
	
	
	/**
	 *  start recorder, streaming its output to jni through a local socket
	 */
	public void startRecorder( String path, int width, int height, int fps, int bitRate ) {
		// A recorder already running is left as is, together with its camera and socket pair.
		if ( mMediaRecorder != null ) {
			return;
		}		
		// The preview stops but the camera stays open, so it can be handed to the recorder below.
		stopPreview( false );			
		startLocalSocket();		
		// Returns before the camera is opened.
		if ( mSockSender == null ) {
			return;
		}
		mWidth = width;
		mHeight = height;
		mFrameRate = fps;    
		mBitRate = bitRate;
		
		if (mCamera == null) {
			try {
				// Camera id 0 is opened.
				mCamera = Camera.open( 0 );
				mCamera.setPreviewDisplay(mLocalPreview);
			} catch (IOException exception) {
				mCamera.setPreviewCallback( null );
				mCamera.release();
				mCamera = null;
				return;
			}
		}			
		mMediaRecorder = new MediaRecorder();
		// MediaRecorder can take over a Camera only after the app unlocks it.
		mCamera.unlock();	
		mMediaRecorder.setCamera(mCamera);   	
		mMediaRecorder.setPreviewDisplay( mLocalPreview.getSurface() );
		// MediaRecorder needs this order: source, then output format, then size, rate, bitrate and
		// encoder, then the output file, and prepare last.
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); 
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  

		System.out.println( "mWidth-->"+mWidth+",mHeight:"+mHeight+",mFrameRate:"+mFrameRate +",mBitRate:"+mBitRate );
		mMediaRecorder.setVideoSize( mWidth, mHeight );  
        mMediaRecorder.setVideoFrameRate( mFrameRate );  
        mMediaRecorder.setVideoEncodingBitRate( mBitRate * 1024 ); 
        mMediaRecorder.setVideoEncoder( MediaRecorder.VideoEncoder.H264 );
		// The encoded stream goes into the socket instead of a file.
		mMediaRecorder.setOutputFile(mSockSender.getFileDescriptor());
		
		
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();				
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			// Nothing is streamed: the recorder is released and the camera relocked and released.
			mMediaRecorder.release();
			mMediaRecorder = null;
			// The camera must be relocked to this process before stopPreview releases it.
			mCamera.lock();
			stopPreview( true );
			stopLocalSocket();
			return;
		}			
		
		// SPS and PPS are passed as null with size 0. The handle is 0 if attachSurface4Jni has not
		// run yet.
		DoStreaming(mSockReceiver.getFileDescriptor(), null, 0, null, 0, mNativeObject);	
		
	}
	
	/**
	 *  stop Recorder
	 */
	public void stopRecorder() {		
		// The native side is told to finish even when no recorder is running.
		DoneStreaming(mNativeObject);			
		if (mMediaRecorder == null) {
			return;
		}
		// stop, reset and release run in that order, and the camera is relocked before it is
		// released.
		mMediaRecorder.stop();
		mMediaRecorder.reset();
		mMediaRecorder.release();
		mMediaRecorder = null;			
		mCamera.lock();	
		stopPreview( true );			
		stopLocalSocket();
	}	

	/**
	 *  start camera preview
	 */
	protected void startPreview() {				
		if ( mCamera == null ) {
			mCamera = Camera.open( 0 );
		}				
		try {
			mCamera.setPreviewDisplay(mLocalPreview);
		} catch ( IOException exception ) {
			mCamera.setPreviewCallback( null );
			mCamera.release();
			mCamera = null;		
			return;
		}
		// 设置摄像头参数
		Camera.Parameters parameters = mCamera.getParameters();
		videoPreSizes = parameters.getSupportedPreviewSizes();
		// The preview rate is fixed at 10 fps, whatever mFrameRate holds.
		parameters.setPreviewFrameRate(10);		
		mCamera.setParameters( parameters );
		mCamera.startPreview();			
	}	

	/**
	 *  stop camera preview
	 */
	protected void stopPreview( boolean release ) {
		if (mCamera == null) {
			return;
		}
		mCamera.stopPreview();
		if ( release ) {
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		if ( !mRecorded ) {
			startPreview();
	    } else {
	    	startRecorder(null, mWidth, mHeight,mFrameRate, mBitRate);
	    }		
		
		// Both maxima are skipped when no camera is open, for example after startPreview failed.
		setSupportMaxPrewFrameRate();
		setSupportMaxPrewSize();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		ZWidgetMgr.the(null).setJavaObject(this, TAG);
	}


	public void surfaceDestroyed(SurfaceHolder holder) {
		if ( !mRecorded ){
			stopPreview( true );
		}else{
			stopRecorder();
		}
		ZWidgetMgr.the(null).removeJavaObject( TAG );
	}	
	
	public List<Camera.Size> getVideoSize(){
		return videoPreSizes;
	}

	/**
	 * Only the handle is stored. Streaming begins at the next startRecorder.
	 */
	public void attachSurface4Jni(String nativeObject) {
		Log.d(TAG, "ViERecCamera: attachSurface4Jni ID:" + nativeObject );
		mNativeFunctionLock.lock();
		mNativeObject = Long.valueOf(nativeObject);
		mNativeFunctionLock.unlock();
	}

	public void detachSurface4Jni() {
		Log.d(TAG, "ViERecCamera: detachSurface4Jni");
		mNativeFunctionLock.lock();
		mNativeObject = 0;
		mNativeFunctionLock.unlock();
	}
	
	
	// ------ 录像推流 jni 调用函数---------------------------
	native void DoCheckAvcc(FileDescriptor fd, long avcSurfaceObj);
	native void DoStreaming(FileDescriptor fd, byte[] sps, int sps_size,
			byte[] pps, int pps_size, long avcSurfaceObj);
	native void DoneStreaming(long avcSurfaceObj);
	// ------------------------------------------------------	
	
	
	// -------------- 录像重定向和 jni  数据输出模块 ---------------
	protected void startLocalSocket() {
		// Any earlier pair is closed first, so the socket name can be bound again.
		stopLocalSocket();
		// Buffer size for both ends: 30 × 1024 = 30720 bytes.
		int SOCK_BUFFER = 30 * 1024;
		mSockReceiver = new LocalSocket();
		try {
			mSockLocalServer = new LocalServerSocket( "VideoCamera_avc264" );
			// connect queues a pending connection on the just-bound server, so the accept below
			// returns at once on the same thread.
			mSockReceiver.connect(new LocalSocketAddress("VideoCamera_avc264"));
			mSockReceiver.setSendBufferSize(SOCK_BUFFER);
			mSockReceiver.setReceiveBufferSize(SOCK_BUFFER);
			mSockSender = mSockLocalServer.accept();
			mSockSender.setSendBufferSize(SOCK_BUFFER);
			mSockSender.setReceiveBufferSize(SOCK_BUFFER);
		} catch ( IOException e ) {
			e.printStackTrace();
			// Closes what was opened. mSockSender stays null, and startRecorder does not record.
			stopLocalSocket();
		} 
	}
	protected void stopLocalSocket() {
		// All three fields are cleared even if a close throws, so the next startLocalSocket starts
		// from nothing.
		if (mSockLocalServer != null) {
			try {
				mSockLocalServer.close();
				mSockReceiver.close();
				if (mSockSender != null) {
					mSockSender.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSockLocalServer = null;
			mSockReceiver = null;
			mSockSender = null;
		}
	}
	// ---------------------------------------------------------	

	public void changeCameraSize( int bitRate ){
		mBitRate = bitRate;
	}
	public void setSupportMaxPrewSize(){		
		if ( null == mCamera  ){
			return ;
		}		
		Camera.Parameters parameters= mCamera.getParameters();
		List<Camera.Size> list = parameters.getSupportedPreviewSizes();
		// Height and width are maximised separately, so the pair need not be a real supported
		// size. Sizes 1280x720 and 960x960 give {960, 1280}.
		int[] maxSize={0,0};
		int height;
		int width;
		for(Camera.Size size:list){
			height = size.height;
			width = size.width;
			if(height>maxSize[0]){
				maxSize[0] = height;
			}	
			if(width>maxSize[1]){
				maxSize[1] =width;
			}	
		}	
		mMaxVideoSizes=maxSize;
	}
	
	public void setSupportMaxPrewFrameRate() {		
		if ( mCamera != null ) {	
			List<Integer> list = mCamera.getParameters().getSupportedPreviewFrameRates();
			int maxFrameRates = 0;
			for ( int frameRate : list ) {
				if ( frameRate > maxFrameRates ){
					maxFrameRates = frameRate;
				}
			}
			mMaxFrameRate = maxFrameRates;
		}
	}	

}
