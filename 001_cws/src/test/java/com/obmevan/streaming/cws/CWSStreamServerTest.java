package com.obmevan.streaming.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.image.BufferedImage;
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

	final PrintStream out = System.out;
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut( new PrintStream( printed ) );
	try {
	    App.main( new String[0] );
	} finally {
	    System.setOut( out );
	}
	assertEquals( "Hello World!", printed.toString().trim() );
    }

    @Test
    public void serverRunsOnceAndAnswersOnItsPort() throws IOException {

	final int port = CWSStreamServer.assureRunning();

	assertTrue( port >= 8080 );
	assertEquals( port, CWSStreamServer.assureRunning() );
	assertEquals( port, CWSStreamServer.getBoundPort() );
	assertEquals( 404, status( "/" ) );
    }

    @Test
    public void streamServesTheLatestFrameScaledToItsSize() throws IOException {

	final CWSStream stream = CWSStreamServer.make( "frames", 64, 48 ).get();

	assertEquals( "/frames/64x48/", CWSStream.makeCWSURL( stream ).get() );
	assertSame( stream, CWSStreamServer.make( "frames", 64, 48 ).get() );
	assertEquals( 204, status( "/frames/64x48/" ) );

	assertTrue( stream.transmit( picture( 128, 96, 0, 0, 255 ) ) );

	assertColour( fetch( "/frames/64x48/", 64, 48 ), Color.RED );
    }

    @Test
    public void transmitDropsNullAndDeletedFramesAndDeletesOnlyItsProtectiveCopy() throws IOException {

	final CWSStream stream = CWSStreamServer.make( "copies", 32, 24 ).get();
	final IVideoPicture frame = picture( 16, 12, 255, 0, 0 );

	assertFalse( stream.transmit( null ) );
	assertTrue( stream.transmit( frame, true ) );
	assertNotNull( frame.getByteBuffer() );
	assertColour( fetch( "/copies/32x24/", 32, 24 ), Color.BLUE );

	frame.delete();
	assertFalse( stream.transmit( frame ) );
    }

    @Test
    public void destroyingStreamsTakesTheirUrlsAwayButKeepsThemInTheMap() throws IOException {

	final CWSStream stream = CWSStreamServer.make( "gone", 32, 24 ).get();
	CWSStreamServer.make( "gone", 16, 12 );

	CWSStreamServer.destroyStreams( "gone", 32, 24 );
	assertEquals( 404, status( "/gone/32x24/" ) );
	assertEquals( 204, status( "/gone/16x12/" ) );
	assertSame( stream, CWSStreamServer.make( "gone", 32, 24 ).get() );

	CWSStreamServer.destroyStreams( "gone" );
	assertEquals( 404, status( "/gone/16x12/" ) );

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

	assertEquals( 2, CWSStreamServer.getAllStreamsFor( "multi", "", null ).size() );
	assertTrue( CWSStreamServer.getAllStreamsFor().isEmpty() );

	assertTrue( CWSStreamServer.unregister( big ) );
	assertFalse( CWSStreamServer.unregister( null ) );
	assertEquals( 1, CWSStreamServer.getAllStreamsFor( "multi" ).size() );
	assertEquals( 404, status( "/multi/32x24/" ) );
    }

    @Test
    public void noSignalImageLoadsFromItsPlaceholder() {

	assertEquals( 160, CWSStreamServer.NO_SIGNAL_IMAGE.getWidth() );
	assertEquals( 120, CWSStreamServer.NO_SIGNAL_IMAGE.getHeight() );
    }

    @Test
    public void destroyServerStopsServingUntilItRunsAgain() throws IOException {

	CWSStreamServer.make( "last", 32, 24 );
	CWSStreamServer.destroyServer();

	try {
	    status( "/last/32x24/" );
	    fail( "the server still answers" );
	} catch ( final ConnectException expected ) {
	}

	assertTrue( CWSStreamServer.assureRunning() >= 8080 );
	assertEquals( 404, status( "/last/32x24/" ) );
    }

    private static IVideoPicture picture( int width, int height, int blue, int green, int red ) {

	final IVideoPicture picture = IVideoPicture.make( XugglerConfiguration.DEFAULT_PIXEL_FORMAT, width, height );
	final ByteBuffer bytes = picture.getByteBuffer();
	while ( bytes.hasRemaining() ) {
	    bytes.put( (byte) blue ).put( (byte) green ).put( (byte) red );
	}
	return picture;
    }

    private static HttpURLConnection get( final String path ) throws IOException {

	return (HttpURLConnection) new URL( "http://localhost:" + CWSStreamServer.getBoundPort() + path ).openConnection();
    }

    private static int status( final String path ) throws IOException {

	return get( path ).getResponseCode();
    }

    private static BufferedImage fetch( final String path, int width, int height ) throws IOException {

	final HttpURLConnection connection = get( path );
	assertEquals( "image/jpeg", connection.getContentType() );
	final BufferedImage image = ImageIO.read( connection.getInputStream() );
	assertEquals( width, image.getWidth() );
	assertEquals( height, image.getHeight() );
	return image;
    }

    private static void assertColour( final BufferedImage image, final Color expected ) {

	final Color actual = new Color( image.getRGB( image.getWidth() / 2, image.getHeight() / 2 ) );
	assertTrue( actual.toString(), Math.abs( actual.getRed() - expected.getRed() ) < 40 && Math.abs( actual.getGreen() - expected.getGreen() ) < 40 && Math.abs( actual.getBlue() - expected.getBlue() ) < 40 );
    }
}
