/*
 * Unlike Android's socket implementation, create, listen's backlog, setOption and connect's
 * timeout have no effect here. Also, accept throws at once when no client is waiting, instead of
 * blocking.
 */
package org.zalrefen.stub;

import android.net.LocalSocketAddress;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the host's local sockets, which Robolectric does not create ("socket not created").
 * A client that connects to a name is joined to the server listening under it, and the end that
 * the server accepts shares a temporary file with the client: bytes written through one end's
 * descriptor come out of the other's.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
	private static final Map<String, ShadowLocalSocketImpl> listening = new HashMap<>();

	private String name = null;
	private final ArrayDeque<File> connected = new ArrayDeque<>();
	private RandomAccessFile file = null;
	private FileDescriptor fd = null;

	@Implementation
	protected void create( int sockType ) {
	}

	@Implementation
	protected void bind( LocalSocketAddress address ) throws IOException {
		if ( listening.containsKey( address.getName() ) ) {
			throw new IOException( "Address already in use" );
		}
		name = address.getName();
	}

	@Implementation
	protected void listen( int backlog ) {
		listening.put( name, this );
	}

	@Implementation
	protected void connect( LocalSocketAddress address, int timeout ) throws IOException {
		ShadowLocalSocketImpl server = listening.get( address.getName() );
		if ( server == null ) {
			throw new IOException( "Connection refused" );
		}
		File shared = File.createTempFile( "localsocket", null );
		open( shared );
		server.connected.add( shared );
	}

	@Implementation
	protected void accept( @ClassName("android.net.LocalSocketImpl") Object socket ) throws IOException {
		File shared = connected.poll();
		if ( shared == null ) {
			throw new IOException( "No client has connected" );
		}
		ShadowLocalSocketImpl accepted = Shadow.extract( socket );
		accepted.open( shared );
		// both ends hold it open now
		shared.delete();
	}

	private void open( File shared ) throws IOException {
		file = new RandomAccessFile( shared, "rw" );
		fd = file.getFD();
	}

	@Implementation
	protected FileDescriptor getFileDescriptor() {
		return fd;
	}

	@Implementation
	protected void setOption( int optID, Object value ) {
	}

	@Implementation
	protected void close() throws IOException {
		if ( name != null ) {
			listening.remove( name );
			name = null;
		}
		if ( file != null ) {
			file.close();
		}
	}
}
