/*
 * Checks ZLog's level filter by logging once at each of v, d, i, w and e, then reading back the
 * Android priorities that ShadowLog captured. Level n lets through the n most severe calls: 0 lets
 * none through, 1 only e, 3 i, w and e, and 5 all of them. Levels 2 and 4 are not checked.
 */
package org.zalrefen.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZLogTest {
	@After
	public void restoreLevel() {
		// The level is static and outlives a test, so it is set back to 1.
		ZLog.setLogLevel( 1 );
	}

	private static List<Integer> loggedAt( int level ) {
		// Cleared so that only this call's entries are read.
		ShadowLog.clear();
		ZLog.setLogLevel( level );
		ZLog.v( "t", "v" );
		ZLog.d( "t", "d", new Throwable() );
		ZLog.i( "t", "i" );
		ZLog.w( "t", "w" );
		ZLog.e( "t", "e", new Throwable() );
		List<Integer> types = new ArrayList<Integer>();
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "t" ) ) {
			types.add( item.type );
		}
		return types;
	}

	@Test
	public void eachLevelLetsThroughItselfAndTheLowerOnes() {
		assertEquals( List.of(), loggedAt( 0 ) );
		assertEquals( List.of( Log.ERROR ), loggedAt( 1 ) );
		assertEquals( List.of( Log.INFO, Log.WARN, Log.ERROR ), loggedAt( 3 ) );
		assertEquals( List.of( Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR ), loggedAt( 5 ) );
	}
}
