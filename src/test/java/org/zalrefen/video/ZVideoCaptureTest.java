/*
 * Checks ZVideoCapture against ZWidgetEngine. Setup gives camera 0 (back) and camera 1 (front),
 * both mounted at 90 degrees, and starts a capture 2 wide, 4 tall, at 10 fps with bit rate 300;
 * preview waits for the local surface to be created and changed. Tests push frames through
 * ShadowCamera's preview callback, advancing the clock so pacing lets them through, and read what
 * reached the engine under "AvcCamera". FRAME is one whole NV21 image, so each expected rotation
 * can be traced by hand.
 */
package org.zalrefen.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.zalrefen.stub.ZWidgetEngine;

@RunWith(RobolectricTestRunner.class)
public class ZVideoCaptureTest {
	// NV21, 2 wide and 4 tall: the Y rows 0 1 / 2 3 / 4 5 / 6 7, then the chroma rows 8 9 / 10 11
	private static final byte[] FRAME = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	/**
	 * Turned 90 degrees clockwise: the luma rows are the source columns read upwards, 6 4 2 0 then
	 * 7 5 3 1, and the two chroma pairs swap rows, each pair staying whole.
	 */
	private static final byte[] ROTATED_90 = { 6, 4, 2, 0, 7, 5, 3, 1, 10, 11, 8, 9 };
	/**
	 * Turned 270 degrees clockwise: 1 3 5 7 then 0 2 4 6. The chroma pairs, read downwards, keep
	 * their order.
	 */
	private static final byte[] ROTATED_270 = { 1, 3, 5, 7, 0, 2, 4, 6, 8, 9, 10, 11 };

	private SurfaceView preview;
	private ZVideoCapture capture;

	@Before
	public void startOnTheBackCamera() {
		addCamera( 0, Camera.CameraInfo.CAMERA_FACING_BACK );
		// a front sensor mounted at 90 degrees
		addCamera( 1, Camera.CameraInfo.CAMERA_FACING_FRONT );
		Host.newManager( true );
		preview = ZRender.CreateLocalRenderer( Host.context() );
		ZVideoCaptureDeviceInfo.AndroidVideoCaptureDevice back = new ZVideoCaptureDeviceInfo.AndroidVideoCaptureDevice();
		// Camera 0 is opened here and handed in; the device's index is left at its default of 0.
		capture = new ZVideoCapture( 0, 0, Camera.open( 0 ), back );
		capture.setAppContext( Host.context() );
		// 10 fps: one frame sent each 100 ms at most
		assertEquals( 0, capture.StartCapture( 2, 4, 10, 300 ) );
		// StartCapture does not start the preview; it waits for the surface events below.
		assertFalse( shadowOf( camera() ).isPreviewing() );
		Host.surfaceCreated( preview );
		Host.surfaceChanged( preview, 2, 4 );
	}

	private static void addCamera( int id, int facing ) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo( id, info );
	}

	private Camera camera() {
		return ReflectionHelpers.getField( capture, "mCamera" );
	}

	private ZWidgetEngine.Frames sent() {
		ZWidgetEngine.Frames frames = ZWidgetEngine.frames.get( ZWidgetEngine.widgets.get( "AvcCamera" ) );
		// An empty Frames with count 0 is returned when nothing was sent, so count checks work
		// before the first frame.
		return frames == null ? new ZWidgetEngine.Frames() : frames;
	}

	private void deliver( byte[] frame ) {
		// 100 ms is the 10 fps interval, so each delivered frame is due.
		ShadowSystemClock.advanceBy( Duration.ofMillis( 100 ) );
		shadowOf( camera() ).invokePreviewCallback( frame );
	}

	@Test
	public void framesReachTheEngineRotatedInPortraitOnly() {
		assertTrue( shadowOf( camera() ).isPreviewing() );
		byte[] buffer = FRAME.clone();
		deliver( buffer );
		assertEquals( 1, sent().count );
		assertArrayEquals( ROTATED_90, sent().last );
		// 12 bytes, with 4 as height and 2 as width, which are the numbers StartCapture got, and
		// the bit rate 300 given there.
		assertEquals( "12 4x2 300", sent().length + " " + sent().height + "x" + sent().width + " " + sent().bitrate );
		// the buffer goes back to the camera, after the three it was given
		List<byte[]> buffers = shadowOf( camera() ).getAddedCallbackBuffers();
		assertEquals( 4, buffers.size() );
		// The very array, not a copy, is handed back.
		assertSame( buffer, buffers.get( 3 ) );

		// In landscape the frame is expected to go out unrotated.
		RuntimeEnvironment.setQualifiers( "land" );
		deliver( FRAME.clone() );
		assertArrayEquals( FRAME, sent().last );
	}

	@Test
	public void framesArePacedAndDroppedForAudioOnlyOrWrongLength() {
		deliver( FRAME.clone() );
		ShadowSystemClock.advanceBy( Duration.ofMillis( 99 ) );
		// This frame comes only 99 ms after the last sent one, so it is dropped; 1 ms more makes
		// the full 100, and the next frame is sent.
		shadowOf( camera() ).invokePreviewCallback( FRAME.clone() );
		assertEquals( 1, sent().count );
		ShadowSystemClock.advanceBy( Duration.ofMillis( 1 ) );
		shadowOf( camera() ).invokePreviewCallback( FRAME.clone() );
		assertEquals( 2, sent().count );

		capture.setOnlySendAudio( true );
		// Audio only: even a due frame is not sent.
		deliver( FRAME.clone() );
		// A wrong length (11 bytes instead of 12) is dropped, and so is null.
		deliver( new byte[11] );
		deliver( null );
		// The four 12-byte frames, sent or not, are all handed back, while the 11-byte one and
		// null are not; this gives the 3 + 4 below.
		assertEquals( 2, sent().count );
		// each frame of the right length goes back, the unsent ones too
		assertEquals( 3 + 4, shadowOf( camera() ).getAddedCallbackBuffers().size() );
	}

	@Test
	public void toggleSwitchesSideAndOnlyStopEndsCapture() {
		// a new surface resumes capture
		Host.surfaceDestroyed( preview );
		// Losing the surface stops the preview without ending the capture.
		assertFalse( shadowOf( camera() ).isPreviewing() );
		Host.surfaceCreated( preview );
		Host.surfaceChanged( preview, 2, 4 );
		assertTrue( shadowOf( camera() ).isPreviewing() );

		// Toggled with the same settings, the capture reopens on camera 1.
		capture.ToggleCamera( 2, 4, 10, 300 );
		assertEquals( 1, ShadowCamera.getLastOpenedCameraId() );
		// the front sensor at 90 degrees is shown at 270
		assertEquals( 270, shadowOf( camera() ).getDisplayOrientation() );
		deliver( FRAME.clone() );
		// Frames from the front camera are turned by 270 degrees to match.
		assertArrayEquals( ROTATED_270, sent().last );

		capture.StopCapture();
		assertFalse( shadowOf( camera() ).isPreviewing() );
		deliver( FRAME.clone() );
		// After StopCapture, delivered frames are ignored; the count stays at the one front frame.
		assertEquals( 1, sent().count );
		Host.surfaceChanged( preview, 2, 4 );
		// A later surface change no longer restarts the preview.
		assertFalse( shadowOf( camera() ).isPreviewing() );
	}

	@Test
	public void listsThePreviewSizesAndNotesTheLargest() {
		// Robolectric's camera reports 320x240 and 640x480, and the largest is noted height first
		// as {480, 640}.
		assertEquals( List.of( "320 x 240", "640 x 480" ), capture.setSupportMaxPrewSize() );
		assertArrayEquals( new int[] { 480, 640 }, ZVideoCapture.mMaxVideoSizes );
	}

	@Test
	public void rotatesNV21ClockwiseBy90And270() {
		// 4 wide and 2 tall: each source column, read upwards, becomes a row
		assertArrayEquals( ROTATED_90, ZVideoCapture.rotateYUV420SP90( FRAME, 2, 4 ) );
		// the rightmost column, read downwards, becomes the first row
		assertArrayEquals( ROTATED_270, ZVideoCapture.rotateYUV420SP270( FRAME, 2, 4 ) );
	}
}
