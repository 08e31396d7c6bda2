/*
 * Registers a back camera mounted at 90 degrees and starts ExampleActivity. It then fires the
 * surface callbacks Android would fire for the activity's two views, feeds two preview frames a
 * second apart, and prints what ZWidgetEngine recorded.
 */
package org.zalrefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.zalrefen.stub.ZWidgetEngine;
import org.zalrefen.video.Host;

/**
 * Runs the example under Robolectric, doing only the host's part, and prints what the engine
 * stand-in received: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.orientation = 90;
		// Registered before the activity is built, because onCreate opens camera 0 right away.
		ShadowCamera.addCameraInfo( 0, back );
		ExampleActivity activity = Robolectric.buildActivity( ExampleActivity.class ).setup().get();
		Host.surfaceCreated( activity.localView );
		Host.surfaceCreated( activity.remoteView );
		// Only the local view gets a size change; capture waits for it before previewing, so
		// without it no frame would be sent.
		Host.surfaceChanged( activity.localView, 320, 240 );

		for ( int i = 0; i < 2; i++ ) {
			// A full second puts each frame well past the 15 fps pacing interval, so both frames
			// are sent.
			ShadowSystemClock.advanceBy( Duration.ofSeconds( 1 ) );
			// 320 × 240 × 3 / 2 = 115200 bytes, the NV21 size of a 320x240 frame: a 76800-byte
			// luma plane and half that again for chroma. A buffer of another length would be
			// dropped.
			shadowOf( activity.camera ).invokePreviewCallback( new byte[320 * 240 * 3 / 2] );
		}
		System.out.println( "widgets registered: " + ZWidgetEngine.widgets.keySet() );
		for ( ZWidgetEngine.Frames frames : ZWidgetEngine.frames.values() ) {
			System.out.println( "frames: " + frames.count + ", " + frames.length + " bytes each, height "
					+ frames.height + ", width " + frames.width );
		}
	}
}
