/*
 * Keeps one process-wide manager that records the SDK level and whether the device reports OpenGL
 * ES 2.0, and loads the ZWidget native library when the class is first used. Views hand themselves
 * to the native layer through it, keyed by a name. setJavaObject forwards only while the attach
 * flag set by AttachMgr4Jni is on, and DetachMgr4Jni turns it off. removeJavaObject forwards in
 * every case. All three of these lock the manager instance.
 */
package org.zalrefen.jni;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

public class ZWidgetMgr
{
	// singleton	
	private static ZWidgetMgr gMediaMgr = null;
	
	/**
	 * The instance is created on the first call only, and later calls ignore the argument. The
	 * first call must pass a real Context, because the constructor reads the activity service from
	 * it. Views later call the(null).
	 */
	public static ZWidgetMgr the( Context context){
		if ( null == gMediaMgr ) {
			gMediaMgr = new ZWidgetMgr( context );
		}
		return gMediaMgr;
	}	
	
	private int mSdkVersion = 3; //default low version
	private boolean mUseGL2 = false;
	private boolean mAttach2Jni = false;
	
	// attach this methods to jni layer
	public native void AttachWidget2Jni( Object avcSurfaceObj, String widgetName );	
	public native void DetachWidget2Jni( String widgetName );
	
	public static native void Start( Object avcSurfaceObj );

	static {
		System.loadLibrary("ZWidget");
	}
	 
	private ZWidgetMgr( Context context ){
		mSdkVersion = Build.VERSION.SDK_INT;
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0 or
		// newer.
		if( info.reqGlEsVersion >= 0x20000){
			mUseGL2 = true;
		}
	}
  
	/**
	 * While the flag is off, the registration is dropped and nothing is queued for later.
	 */
	public void setJavaObject( Object avcSurfaceObj, String name ) {
		synchronized( this )	{
			if ( mAttach2Jni )		{
				AttachWidget2Jni( avcSurfaceObj, name );
			}
	    }
	}
	
	public void removeJavaObject( String name ) {
		synchronized( this )	{
			DetachWidget2Jni( name );
		}
	}
	
	protected void AttachMgr4Jni(){
		synchronized( this ){
			mAttach2Jni = true;
		}
	}

	protected int GetSDKVersion4Jni(){
		return mSdkVersion;
	}
	protected boolean GetUseGL4Jni(){
		return mUseGL2;
	}
	protected void DetachMgr4Jni(){
		synchronized( this ){
			mAttach2Jni = false;
		}		
	}

}
