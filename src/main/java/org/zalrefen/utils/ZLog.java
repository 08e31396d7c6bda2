/*
 * Wraps android.util.Log behind one static level. A message goes out only when logLevel reaches
 * its method's threshold: e needs 1, w 2, i 3, d 4 and v 5.
 */
package org.zalrefen.utils;

import android.util.Log;

public class ZLog{	
	/**
	 * With the default of 1, only errors are printed. A value of 0 or below silences every method,
	 * and 5 or above enables all of them.
	 */
	private static int logLevel = 1;
	
	public static void setLogLevel( int level ){
		logLevel = level;
	}
	
	public static int getLogLevel() {
		return logLevel;
	}
	
	public static void v(String tag, String msg) {
		if ( logLevel >= 5 ){
			Log.v( tag, msg );
		}
	}
	
	public static void v(String tag, String msg, Throwable tr) {
		if ( logLevel >= 5 ){
			Log.v( tag, msg, tr );
		}
	}
	
	public static void d(String tag, String msg) {
		if ( logLevel >= 4 ){
			Log.d( tag, msg );
		}
	}
	
	public static void d(String tag, String msg, Throwable tr) {
		if ( logLevel >= 4 ){
			Log.d( tag, msg, tr );
		}
	}

	public static void i(String tag, String msg) {
		if ( logLevel >= 3 ){
			Log.i( tag, msg );
		}
	}
	
	static void i(String tag, String msg, Throwable tr) {
		if ( logLevel >= 3 ){
			Log.i( tag, msg, tr );
		}
	}

	public static void w(String tag, String msg) {
		if ( logLevel >= 2 ){
			Log.w( tag, msg );
		}
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		if ( logLevel >= 2 ){
			Log.w( tag, msg, tr );
		}
	}
	
	public static void e(String tag, String msg) {
		if ( logLevel >= 1 ){
			Log.e( tag, msg );
		}
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		if ( logLevel >= 1 ){
			Log.e( tag, msg, tr );
		}
	}


}
