/*
 * Checks a ZHWCamera made alongside a local preview view. Once the preview surface exists it
 * should register as "AvcCameraHW" and have the engine encode on camera 0 at the size, rate and
 * bit rate it was given. On toggle it should move to camera 1, and when the surface goes it should
 * stop and unregister.
 */
package org.zalrefen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalrefen.stub.ZWidgetEngine;

@RunWith(RobolectricTestRunner.class)
public class ZHWCameraTest {
	@Test
	public void encodesWhileThePreviewExistsAndRestartsOnToggle() {
		Host.newManager( true );
		SurfaceView preview = ZRender.CreateLocalRenderer( Host.context() );
		// Made before the surface exists; encoding is expected to start only at surfaceCreated.
		ZHWCamera camera = new ZHWCamera( 640, 480, 20, 256, false );

		Host.surfaceCreated( preview );
		long handle = ZWidgetEngine.widgets.get( "AvcCameraHW" );
		ZWidgetEngine.Encoder encoder = ZWidgetEngine.encoders.get( handle );
		assertEquals( "640x480 20fps 256 cam0", describe( encoder ) );

		camera.toggleCamera();
		// Read again, because StartEncode stores a new Encoder under the same handle.
		encoder = ZWidgetEngine.encoders.get( handle );
		assertEquals( "640x480 20fps 256 cam1", describe( encoder ) );
		assertTrue( encoder.running );

		Host.surfaceDestroyed( preview );
		assertFalse( encoder.running );
		assertFalse( ZWidgetEngine.widgets.containsKey( "AvcCameraHW" ) );
	}

	private static String describe( ZWidgetEngine.Encoder e ) {
		return e.width + "x" + e.height + " " + e.fps + "fps " + e.bitrate + " cam" + e.camid;
	}
}
