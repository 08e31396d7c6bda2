/*
 * Checks which renderer ZRender makes, and that each kind registers with the engine under its
 * prefix plus tag only while its surface exists. With no codec library, CreateRenderer gives
 * ZGLES20Render on GLES 2.0 and ZSurfaceRender below it, and CreateRenderer with true gives
 * ZSurfaceHWRender.
 */
package org.zalrefen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalrefen.stub.ZWidgetEngine;

@RunWith(RobolectricTestRunner.class)
public class ZRenderTest {
	@Test
	public void choosesTheRendererByCodecThenGles() {
		// no codec library is installed here
		ZRender.initRender( Host.context().getPackageName() );
		assertFalse( ZRender.isHardCodec() );
		assertEquals( ZRender.HWCodecType.HW_NoSupport, ZRender.getHWCodecType() );

		Host.setGlEsVersion( 0x20000 );
		assertEquals( ZGLES20Render.class, ZRender.CreateRenderer( Host.context() ).getClass() );
		// 0x10000 is GLES 1.0, below 2.0.
		Host.setGlEsVersion( 0x10000 );
		assertEquals( ZSurfaceRender.class, ZRender.CreateRenderer( Host.context() ).getClass() );
		assertEquals( ZSurfaceHWRender.class, ZRender.CreateRenderer( Host.context(), true ).getClass() );
	}

	@Test
	public void eachRendererIsRegisteredWhileItsSurfaceExists() {
		// A started manager is needed for registrations to reach ZWidgetEngine.
		Host.newManager( true );
		assertRegisteredWhileItsSurfaceExists( new ZSurfaceHWRender( Host.context() ), "AvcSurfaceHW#remote" );
		assertRegisteredWhileItsSurfaceExists( new ZGLES20Render( Host.context() ), "AvcGLES20#remote" );
		assertRegisteredWhileItsSurfaceExists( new ZSurfaceRender( Host.context() ), "AvcSurface#remote" );
	}

	private static void assertRegisteredWhileItsSurfaceExists( SurfaceView view, String key ) {
		// Set before the surface is created, since the key is built then.
		view.setTag( "remote" );
		Host.surfaceCreated( view );
		// assertSame: the engine must hold the view itself under the key's handle.
		assertSame( view, ZWidgetEngine.handles.get( ZWidgetEngine.widgets.get( key ) ) );
		Host.surfaceDestroyed( view );
		// The three kinds share the tag "remote", but their prefixes keep the keys apart.
		assertFalse( ZWidgetEngine.widgets.containsKey( key ) );
	}
}
