/*
 * Lays out a local preview view and a remote renderer side by side, starts the manager, then opens
 * camera 0 and starts capturing from it. Capture is started before either surface exists; going by
 * ZVideoCaptureTest, preview and frame sending wait until the local view's surface is created and
 * then changed.
 */
package org.zalrefen.example;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import org.zalrefen.jni.ZWidgetMgr;
import org.zalrefen.video.ZRender;
import org.zalrefen.video.ZVideoCapture;
import org.zalrefen.video.ZVideoCaptureDeviceInfo.AndroidVideoCaptureDevice;

/**
 * An app's screen: the local preview and a remote view, the manager handed to the engine, and the
 * back camera's preview captured for it.
 */
@SuppressWarnings("deprecation")
public class ExampleActivity extends Activity {
	SurfaceView localView;
	SurfaceView remoteView;
	Camera camera;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		ZWidgetMgr manager = ZWidgetMgr.the( this );
		ZRender.initRender( getPackageName() );

		LinearLayout layout = new LinearLayout( this );
		localView = ZRender.CreateLocalRenderer( this );
		remoteView = ZRender.CreateRenderer( this );
		// The remote renderer registers under its key prefix plus this tag, read when its surface
		// is created, such as "AvcSurface#remote"; without a tag the key would end in "null".
		remoteView.setTag( "remote" );
		layout.addView( localView );
		layout.addView( remoteView );
		setContentView( layout );

		ZWidgetMgr.Start( manager );
		camera = Camera.open( 0 );
		ZVideoCapture capture = new ZVideoCapture( 0, 0, camera, new AndroidVideoCaptureDevice() );
		capture.setAppContext( this );
		// Width 320, height 240, 15 fps, and 256 as the bit rate that goes to the engine with each
		// frame.
		capture.StartCapture( 320, 240, 15, 256 );
	}
}
