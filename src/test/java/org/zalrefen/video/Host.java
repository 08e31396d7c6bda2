/*
 * Plays the device's and Android's part for the tests. setGlEsVersion sets what ActivityManager
 * reports, newManager starts each test from a fresh engine and manager, and the surface methods
 * call every callback on a SurfaceView's holder as Android would. Tests call newManager first,
 * then fire surfaceCreated, surfaceChanged and surfaceDestroyed in that order.
 */
package org.zalrefen.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.zalrefen.jni.ZWidgetMgr;
import org.zalrefen.stub.ZWidgetEngine;

/**
 * The host's part in the tests: the device's GLES version, a new manager handed to the engine,
 * and the surface callbacks fired as Android fires them.
 */
public class Host {
	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void setGlEsVersion( int reqGlEsVersion ) {
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = reqGlEsVersion;
		// Set it before newManager, as ZWidgetMgrTest does, for the manager's GL flag to follow
		// it.
		shadowOf( (ActivityManager) context().getSystemService( Context.ACTIVITY_SERVICE ) )
				.setDeviceConfigurationInfo( info );
	}

	/**
	 * Stops the engine and makes a new manager, as a new process would; started says whether the
	 * engine takes it.
	 */
	public static ZWidgetMgr newManager( boolean started ) {
		// stop detaches the old manager and clears every map and the handle count, so handles
		// begin at 1 again.
		ZWidgetEngine.stop();
		ReflectionHelpers.setStaticField( ZWidgetMgr.class, "gMediaMgr", null );
		ZWidgetMgr manager = ZWidgetMgr.the( context() );
		if ( started ) {
			ZWidgetMgr.Start( manager );
		}
		return manager;
	}

	private static ArrayList<SurfaceHolder.Callback> callbacks( SurfaceView view ) {
		// Copied so the loop is not disturbed if a callback adds or removes callbacks while it
		// runs.
		return new ArrayList<SurfaceHolder.Callback>( shadowOf( view ).getFakeSurfaceHolder().getCallbacks() );
	}

	public static void surfaceCreated( SurfaceView view ) {
		for ( SurfaceHolder.Callback callback : callbacks( view ) ) {
			callback.surfaceCreated( view.getHolder() );
		}
	}

	public static void surfaceChanged( SurfaceView view, int width, int height ) {
		for ( SurfaceHolder.Callback callback : callbacks( view ) ) {
			// The format is always RGBA_8888; only the size varies.
			callback.surfaceChanged( view.getHolder(), android.graphics.PixelFormat.RGBA_8888, width, height );
		}
	}

	public static void surfaceDestroyed( SurfaceView view ) {
		for ( SurfaceHolder.Callback callback : callbacks( view ) ) {
			callback.surfaceDestroyed( view.getHolder() );
		}
	}
}
