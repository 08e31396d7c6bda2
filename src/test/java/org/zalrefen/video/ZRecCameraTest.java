/*
 * Checks ZRecCamera, which records the camera with MediaRecorder into a local socket whose other
 * end the engine reads as "AvcCameraRec". Setup starts a manager, makes a local preview view and
 * the recorder, and fires surfaceCreated and surfaceChanged at 1280x720 so that recording starts;
 * the tests read the private fields mCamera and mMediaRecorder by reflection.
 * ShadowLocalSocketImpl joins the two socket ends through a shared file and keeps listening names
 * in a static map, so each test ends by destroying the surface to free the name.
 */
package org.zalrefen.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.zalrefen.stub.ZWidgetEngine;

@RunWith(RobolectricTestRunner.class)
public class ZRecCameraTest {
	private SurfaceView preview;
	private ZRecCamera recCamera;

	@Before
	public void recordWhileThePreviewExists() {
		Host.newManager( true );
		preview = ZRender.CreateLocalRenderer( Host.context() );
		// The 300 shows up below as a bit rate of 307200, which is 300 × 1024.
		recCamera = new ZRecCamera( Host.context(), 300 );
		Host.surfaceCreated( preview );
		Host.surfaceChanged( preview, 1280, 720 );
	}

	private Camera camera() {
		return ReflectionHelpers.getField( recCamera, "mCamera" );
	}

	@Test
	public void recordsIntoTheSocketThatTheEngineStreamsFrom() throws IOException {
		MediaRecorder recorder = ReflectionHelpers.getField( recCamera, "mMediaRecorder" );
		ShadowMediaRecorder shadow = shadowOf( recorder );
		assertEquals( ShadowMediaRecorder.STATE_RECORDING, shadow.getState() );
		// Expected: the surface's 1280x720 size, 15 fps, and H.264 in a 3GPP file.
		assertEquals( "1280x720 15fps 307200 H264 3GPP", shadow.getVideoWidth() + "x" + shadow.getVideoHeight() + " "
				+ shadow.getVideoFrameRate() + "fps " + shadow.getVideoEncodingBitRate() + " "
				+ ( shadow.getVideoEncoder() == MediaRecorder.VideoEncoder.H264 ? "H264 " : "? " )
				+ ( shadow.getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP ? "3GPP" : "?" ) );
		// Robolectric's camera offers 320x240 and 640x480, and the largest is kept height first.
		assertArrayEquals( new int[] { 480, 640 }, ZRecCamera.mMaxVideoSizes );
		assertEquals( 30, ZRecCamera.mMaxFrameRate );

		// a second surface change leaves the running recorder and its socket pair as they are
		Host.surfaceChanged( preview, 1280, 720 );
		// what the recorder writes, the engine reads under the widget's handle
		long handle = ZWidgetEngine.widgets.get( "AvcCameraRec" );
		FileDescriptor engineEnd = ZWidgetEngine.streams.get( handle ).fd;
		// Four bytes written on the recorder's descriptor must come out on the engine's end.
		new FileOutputStream( shadow.getOutputFileDescriptor() ).write( new byte[] { 0, 0, 0, 1 } );
		byte[] read = new byte[4];
		assertEquals( 4, new FileInputStream( engineEnd ).read( read ) );
		assertArrayEquals( new byte[] { 0, 0, 0, 1 }, read );

		// Read before the surface goes, so that afterwards it can be checked as released.
		Camera camera = camera();
		Host.surfaceDestroyed( preview );
		// Destroying the surface is expected to end the stream, release the recorder and the
		// camera, close both socket ends and unregister the widget.
		assertTrue( ZWidgetEngine.streams.get( handle ).ended );
		assertEquals( ShadowMediaRecorder.STATE_RELEASED, shadow.getState() );
		assertFalse( engineEnd.valid() );
		assertFalse( shadow.getOutputFileDescriptor().valid() );
		assertTrue( shadowOf( camera ).isReleased() );
		assertNull( ZWidgetEngine.widgets.get( "AvcCameraRec" ) );
	}

	@Test
	public void noRecordingWhileTheSocketNameIsTakenAndOneOnceItIsFree() throws IOException {
		// The surface is destroyed first so that the recorder's own socket gives up the name.
		Host.surfaceDestroyed( preview );
		LocalServerSocket other = new LocalServerSocket( "VideoCamera_avc264" );
		// With the name held by other, ShadowLocalSocketImpl's bind fails with "Address already in
		// use", and no recorder is made.
		Host.surfaceChanged( preview, 1280, 720 );
		assertNull( ReflectionHelpers.getField( recCamera, "mMediaRecorder" ) );
		// Closing removes the name from the listening map, so the next change can bind it.
		other.close();
		Host.surfaceChanged( preview, 1280, 720 );
		MediaRecorder recorder = ReflectionHelpers.getField( recCamera, "mMediaRecorder" );
		assertEquals( ShadowMediaRecorder.STATE_RECORDING, shadowOf( recorder ).getState() );
		Host.surfaceDestroyed( preview );
	}

	@Test
	public void focusIsAskedForOnlyInAutoOrMacroMode() {
		// Parameters take effect only through setParameters, so each change is set back.
		Camera.Parameters parameters = camera().getParameters();
		parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_INFINITY );
		camera().setParameters( parameters );
		// The callback may be null here; only whether focus was asked for is checked.
		recCamera.setCameraFocus( null );
		assertFalse( shadowOf( camera() ).hasRequestedAutoFocus() );

		parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_MACRO );
		camera().setParameters( parameters );
		recCamera.setCameraFocus( null );
		assertTrue( shadowOf( camera() ).hasRequestedAutoFocus() );
		Host.surfaceDestroyed( preview );
	}
}
