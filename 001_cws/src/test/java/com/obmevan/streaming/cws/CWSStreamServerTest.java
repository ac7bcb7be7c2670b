/*
 * Exercises the stream server through its static API and plain HTTP requests. Streams are made by
 * name and size, fed Xuggler pictures with transmit, and fetched back as JPEGs whose size and
 * centre colour are checked. The server, its port and its streams are held statically, so they
 * outlive each test. Every test therefore uses its own stream name, since JUnit does not fix the
 * order of the methods. The helpers build solid-colour pictures, open connections to the bound
 * port and decode the served image.
 */
package com.obmevan.streaming.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CWSStreamServerTest {

    @Test
    public void appPrintsItsGreeting() {

	// System.out is swapped for a buffer around App.main and restored before the assertion, so a
	// wrong greeting still leaves later output on the console; trim drops any trailing line
	// separator.
	final PrintStream out = System.out;
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut( new PrintStream( printed ) );
	App.main( new String[0] );
	System.setOut( out );
	assertEquals( "Hello World!", printed.toString().trim() );
    }

    @Test
    public void serverRunsOnceAndAnswersOnItsPort() throws IOException {

	// assureRunning gives the server's port, and a second call must give the same port, which
	// shows it does not start another server.
	final int port = CWSStreamServer.assureRunning();

	assertTrue( port >= 8080 );
	assertEquals( port, CWSStreamServer.assureRunning() );
	assertEquals( port, CWSStreamServer.getBoundPort() );
	// No stream lives at the root path, so the server answers 404 there.
	assertEquals( 404, get( "/" ).getResponseCode() );
	assertEquals( 160, CWSStreamServer.NO_SIGNAL_IMAGE.getWidth() );
    }

    @Test
    public void streamServesTheLatestFrameScaledToItsSize() throws IOException {

	// make gives an optional stream, and asking again with the same name and size must return the
	// very same instance. Before any frame is transmitted, the path answers 204 with no content.
	final CWSStream stream = CWSStreamServer.make( "frames", 64, 48 ).get();

	assertEquals( "/frames/64x48/", CWSStream.makeCWSURL( stream ).get() );
	assertSame( stream, CWSStreamServer.make( "frames", 64, 48 ).get() );
	assertEquals( 204, get( "/frames/64x48/" ).getResponseCode() );

	// picture takes its colours in blue, green, red order, so (0, 0, 255) is pure red. The 128x96
	// frame is halved to 64x48 and the JPEG centre is read at (32, 24). JPEG is lossy, hence a
	// threshold instead of 255.
	assertTrue( stream.transmit( picture( 128, 96, 0, 0, 255 ) ) );
	assertTrue( centre( "/frames/64x48/", 64, 48 ).getRed() > 200 );
    }

    @Test
    public void transmitDropsNullDeletedAndPausedFramesAndDeletesOnlyItsProtectiveCopy() throws IOException {

	final CWSStream stream = CWSStreamServer.make( "copies", 32, 24 ).get();
	final IVideoPicture frame = picture( 16, 12, 255, 0, 0 );

	// A null frame is refused. With the second argument true, the stream deletes only its own
	// copy, so the caller's frame keeps its buffer; the 16x12 blue frame is doubled to 32x24.
	assertFalse( stream.transmit( null ) );
	assertTrue( stream.transmit( frame, true ) );
	assertNotNull( frame.getByteBuffer() );
	assertTrue( centre( "/copies/32x24/", 32, 24 ).getBlue() > 200 );

	// While paused, transmit refuses the frame yet the last image is still served with 200; the
	// test then expects transmit to accept frames again.
	stream.pause();
	assertFalse( stream.transmit( frame ) );
	assertEquals( 200, get( "/copies/32x24/" ).getResponseCode() );
	assertTrue( stream.transmit( frame ) );

	// A deleted picture has no data left, so transmit refuses it.
	frame.delete();
	assertFalse( stream.transmit( frame ) );
    }

    @Test
    public void destroyingStreamsTakesThemOffTheServerAndOutOfTheMap() throws IOException {

	final CWSStream stream = CWSStreamServer.make( "gone", 32, 24 ).get();
	CWSStreamServer.make( "gone", 16, 12 );

	// Destroying one size leaves the other size of the same name served, and making that size
	// again gives a new instance. destroyStreams with only the name removes every size, and a size
	// that was never made throws IllegalStateException.
	CWSStreamServer.destroyStreams( "gone", 32, 24 );
	assertEquals( 404, get( "/gone/32x24/" ).getResponseCode() );
	assertEquals( 204, get( "/gone/16x12/" ).getResponseCode() );
	assertNotSame( stream, CWSStreamServer.make( "gone", 32, 24 ).get() );
	assertEquals( 204, get( "/gone/32x24/" ).getResponseCode() );

	CWSStreamServer.destroyStreams( "gone" );
	assertEquals( 404, get( "/gone/16x12/" ).getResponseCode() );

	try {
	    CWSStreamServer.destroyStreams( "gone", 8, 8 );
	    fail( "no stream of that size" );
	} catch ( final IllegalStateException expected ) {
	}
    }

    @Test
    public void getAllStreamsForAndUnregister() throws IOException {

	final CWSStream big = CWSStreamServer.make( "multi", 32, 24 ).get();
	CWSStreamServer.make( "multi", 16, 12 );

	// Empty and null names add no streams, and no names at all give an empty collection.
	assertEquals( 2, CWSStreamServer.getAllStreamsFor( "multi", "", null ).size() );
	assertTrue( CWSStreamServer.getAllStreamsFor().isEmpty() );

	// unregister reports whether it removed something: true for a registered stream, false for
	// null. The removed size is no longer served.
	assertTrue( CWSStreamServer.unregister( big ) );
	assertFalse( CWSStreamServer.unregister( null ) );
	assertEquals( 1, CWSStreamServer.getAllStreamsFor( "multi" ).size() );
	assertEquals( 404, get( "/multi/32x24/" ).getResponseCode() );
    }

    @Test
    public void destroyServerStopsServingUntilAStreamIsMadeAgain() throws IOException {

	final CWSStream last = CWSStreamServer.make( "last", 32, 24 ).get();
	CWSStreamServer.make( "other", 32, 24 );
	// destroyServer stops listening, so the request fails with ConnectException at
	// getResponseCode. The streams stay registered, as unregister(last) still returns true, and
	// the next make serves again with a fresh stream.
	CWSStreamServer.destroyServer();

	try {
	    get( "/last/32x24/" ).getResponseCode();
	    fail( "the server still answers" );
	} catch ( final ConnectException expected ) {
	}

	assertTrue( CWSStreamServer.unregister( last ) );
	assertNotSame( last, CWSStreamServer.make( "last", 32, 24 ).get() );
	assertEquals( 204, get( "/last/32x24/" ).getResponseCode() );
    }

    private static IVideoPicture picture( int width, int height, int blue, int green, int red ) {

	final IVideoPicture picture = IVideoPicture.make( XugglerConfiguration.DEFAULT_PIXEL_FORMAT, width, height );
	final ByteBuffer bytes = picture.getByteBuffer();
	// Each pixel is written as three bytes in blue, green, red order; the colour checks in the
	// tests rely on the default pixel format storing pixels that way.
	while ( bytes.hasRemaining() ) {
	    bytes.put( (byte) blue ).put( (byte) green ).put( (byte) red );
	}
	return picture;
    }

    private static HttpURLConnection get( final String path ) throws IOException {

	// openConnection only prepares the request; nothing is sent until a method such as
	// getResponseCode or getInputStream runs.
	return (HttpURLConnection) new URL( "http://localhost:" + CWSStreamServer.getBoundPort() + path ).openConnection();
    }

    /** The centre colour of the JPEG at path, after checking its type and size. */
    private static Color centre( final String path, int width, int height ) throws IOException {

	final HttpURLConnection connection = get( path );
	assertEquals( "image/jpeg", connection.getContentType() );
	final java.awt.image.BufferedImage image = ImageIO.read( connection.getInputStream() );
	assertEquals( width, image.getWidth() );
	assertEquals( height, image.getHeight() );
	// For a 64x48 image the sample is taken at (32, 24).
	return new Color( image.getRGB( width / 2, height / 2 ) );
    }
}
