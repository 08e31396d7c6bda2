/*
 * Handles are counted from 1 and reset by stop. A widget hears of its handle only if it has a
 * public attachSurface4Jni taking a String, which gets the handle as text. DoCheckAvcc records the
 * stream just as DoStreaming does.
 */
package org.zalrefen.stub;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.zalrefen.jni.ZWidgetMgr;
import org.zalrefen.video.ZHWCamera;
import org.zalrefen.video.ZRecCamera;
import org.zalrefen.video.ZVideoCapture;

/**
 * Stand-in for libZWidget, the native engine, which is not in this repository and is not rebuilt.
 * Its shadows below take the place of the JNI methods that ZWidgetMgr, ZHWCamera, ZRecCamera and
 * ZVideoCapture declare (src/test/resources/robolectric.properties names them): each does the
 * engine's part of the call, calls the Java side back as the engine does, and keeps what it was
 * handed here, for the tests and the example to read.
 */
public class ZWidgetEngine {
	public static class Encoder {
		public int width, height, fps, bitrate, camid;
		public boolean running = true;
	}

	public static class Stream {
		public FileDescriptor fd;
		public boolean ended = false;
	}

	public static class Frames {
		public int count, length, height, width, bitrate;
		public byte[] last;
	}

	// the manager that Start took, and what it read from it
	public static Object manager = null;
	public static int sdkVersion = 0;
	public static boolean useGL = false;
	// the attached widgets' handles by name, and the widgets by handle
	public static final Map<String, Long> widgets = new LinkedHashMap<>();
	public static final Map<Long, Object> handles = new HashMap<>();
	// what each handle was given
	public static final Map<Long, Encoder> encoders = new HashMap<>();
	public static final Map<Long, Stream> streams = new HashMap<>();
	public static final Map<Long, Frames> frames = new HashMap<>();
	private static long lastHandle = 0;

	/**
	 * The engine stops: it detaches the manager and forgets all it was handed.
	 */
	public static void stop() {
		if ( manager != null ) {
			ReflectionHelpers.callInstanceMethod( manager, "DetachMgr4Jni" );
		}
		manager = null;
		widgets.clear();
		handles.clear();
		encoders.clear();
		streams.clear();
		frames.clear();
		lastHandle = 0;
	}

	// calls obj's public method name with the String arguments given, where obj has one
	private static void callIfPresent( Object obj, String name, String... args ) {
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill( types, String.class );
		try {
			obj.getClass().getMethod( name, types );
		} catch ( NoSuchMethodException e ) {
			return;
		}
		ReflectionHelpers.callInstanceMethod( obj, name, ClassParameter.fromComponentLists( types, args ) );
	}

	@Implements(ZWidgetMgr.class)
	public static class ShadowZWidgetMgr {
		@Implementation
		protected static void Start( Object mgr ) {
			manager = mgr;
			ReflectionHelpers.callInstanceMethod( mgr, "AttachMgr4Jni" );
			sdkVersion = ReflectionHelpers.callInstanceMethod( mgr, "GetSDKVersion4Jni" );
			useGL = ReflectionHelpers.callInstanceMethod( mgr, "GetUseGL4Jni" );
		}

		@Implementation
		protected void AttachWidget2Jni( Object obj, String name ) {
			long handle = ++lastHandle;
			widgets.put( name, handle );
			handles.put( handle, obj );
			callIfPresent( obj, "attachSurface4Jni", Long.toString( handle ) );
		}

		@Implementation
		protected void DetachWidget2Jni( String name ) {
			Long handle = widgets.remove( name );
			if ( handle != null ) {
				callIfPresent( handles.remove( handle ), "detachSurface4Jni" );
			}
		}
	}

	@Implements(ZHWCamera.class)
	public static class ShadowZHWCamera {
		@Implementation
		protected void StartEncode( int width, int height, int framerate, int bitrate, long handle ) {
			Object widget = handles.get( handle );
			if ( widget == null ) {
				return;
			}
			Encoder encoder = new Encoder();
			encoder.width = width;
			encoder.height = height;
			encoder.fps = framerate;
			encoder.bitrate = bitrate;
			encoder.camid = ReflectionHelpers.callInstanceMethod( widget, "getCamid4Jni" );
			encoders.put( handle, encoder );
		}

		@Implementation
		protected void StopEncode( long handle ) {
			Encoder encoder = encoders.get( handle );
			if ( encoder != null ) {
				encoder.running = false;
			}
		}
	}

	@Implements(ZRecCamera.class)
	public static class ShadowZRecCamera {
		// checks the stream on fd: here it is taken as DoStreaming takes it
		@Implementation
		protected void DoCheckAvcc( FileDescriptor fd, long handle ) {
			DoStreaming( fd, null, 0, null, 0, handle );
		}

		@Implementation
		protected void DoStreaming( FileDescriptor fd, byte[] sps, int spsSize, byte[] pps, int ppsSize,
				long handle ) {
			Stream stream = new Stream();
			stream.fd = fd;
			streams.put( handle, stream );
		}

		@Implementation
		protected void DoneStreaming( long handle ) {
			Stream stream = streams.get( handle );
			if ( stream != null ) {
				stream.ended = true;
			}
		}
	}

	@Implements(ZVideoCapture.class)
	public static class ShadowZVideoCapture {
		@Implementation
		protected void ProvideCameraFrame( byte[] data, int length, int height, int width, int bitrate,
				long handle ) {
			Frames received = frames.computeIfAbsent( handle, h -> new Frames() );
			received.count++;
			received.last = data.clone();
			received.length = length;
			received.height = height;
			received.width = width;
			received.bitrate = bitrate;
		}
	}
}
