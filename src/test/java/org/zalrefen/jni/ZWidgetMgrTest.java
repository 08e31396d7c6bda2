/*
 * Checks against ZWidgetEngine that the manager passes registrations on only between Start and the
 * engine detaching it, and passes removals on even after that. It also checks that Start reports
 * the SDK version and a GL flag that follows the device's GLES version.
 */
package org.zalrefen.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalrefen.stub.ZWidgetEngine;
import org.zalrefen.video.Host;

@RunWith(RobolectricTestRunner.class)
public class ZWidgetMgrTest {
	@Test
	public void registrationReachesTheEngineOnlyWhileAttachedAndRemovalAlways() {
		ZWidgetMgr manager = Host.newManager( false );
		manager.setJavaObject( "before", "w" );
		// Before Start the manager is not attached, so the registration is not passed on.
		assertTrue( ZWidgetEngine.widgets.isEmpty() );

		ZWidgetMgr.Start( manager );
		assertEquals( Build.VERSION.SDK_INT, ZWidgetEngine.sdkVersion );
		manager.setJavaObject( "after", "w" );
		// newManager reset the handle count, so "w" gets handle 1, and handles maps 1 back to the
		// object "after".
		assertEquals( "after", ZWidgetEngine.handles.get( ZWidgetEngine.widgets.get( "w" ) ) );

		// the engine detaches the manager: registration stops, removal goes on
		manager.DetachMgr4Jni();
		manager.setJavaObject( "detached", "v" );
		manager.removeJavaObject( "w" );
		// "v" never reached the engine, and "w" was removed despite the detach.
		assertTrue( ZWidgetEngine.widgets.isEmpty() );
	}

	@Test
	public void theGlesFlagFollowsTheDevicesGlesVersion() {
		Host.setGlEsVersion( 0x20000 );
		Host.newManager( true );
		assertTrue( ZWidgetEngine.useGL );

		Host.setGlEsVersion( 0x10001 );
		Host.newManager( true );
		// 0x10001 is GLES 1.1, below the 2.0 the flag needs.
		assertFalse( ZWidgetEngine.useGL );
	}
}
