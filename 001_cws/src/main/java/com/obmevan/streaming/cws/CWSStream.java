/*
 * Resamples each frame passed to transmit to the output width and height fixed at construction,
 * and hands the resulting bytes to sendFrame. The constructor registers the stream with
 * CWSStreamServer and destroys it if registration fails. Three flags gate transmit: stopped,
 * paused and destroyed. start clears the first two, and destroy is permanent because start and
 * stop return early once it is set. The server callbacks newStreamClient, streamStarted and
 * streamStopped map onto start and stop, and makeCWSURL builds the path under which the server
 * adds and removes this stream.
 */
package com.obmevan.streaming.cws;

import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.obmevan.cattura_xuggler_commons.vos.implementations.XugglerSafeVideoResamplerCache;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IVideoPicture;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import org.cws.Stream;

/**
 * A stream that resamples video pictures to a fixed output size and sends them to the CWS stream server.
 */
public class CWSStream extends Stream {

    public static final String NAME = CWSStream.class.getName();

    private static final Logger LOGGER = Logger.getLogger(CWSStream.NAME);
    private final static int FPS = 30;

    /**
     * Held across both the resample and the send, because the resampler writes into the one shared
     * output picture.
     */
    private final Object RESAMPLER_LOCK = new Object();
    private final Object SEND_LOCK = new Object();

    private String _id;

    private int _outWidth;
    private int _outHeight;

    private final XugglerSafeVideoResamplerCache _resampler;
    private IVideoPicture _outVideoPicture;

    /**
     * transmit reads these flags without taking a lock; start, pause, stop and destroy set them.
     */
    private boolean _stopped;
    private boolean _paused;
    private boolean _destroyed;

    public CWSStream( final String id, int outWidth, int outHeight ) {

	super( id, outWidth, outHeight );

	_id = id;

	_outWidth = outWidth;
	_outHeight = outHeight;
	// Allocated once at the fixed output size, and the resampler writes every frame into it.
	_outVideoPicture = IVideoPicture.make( XugglerConfiguration.DEFAULT_PIXEL_FORMAT, _outWidth, _outHeight );
	_resampler = new XugglerSafeVideoResamplerCache( _outVideoPicture );

	// If this fails the object still exists but is destroyed, so every later transmit returns
	// false.
	if ( !CWSStreamServer.register( this ) ) {
	    CWSStream.LOGGER.warning( "Failed to register stream (" + getID() + ")." );
	    destroy();
	}

    }

    /**
     * Resamples the caller's frame directly, without making a protective copy.
     */
    public final boolean transmit( IVideoPicture frame ) {
	return transmit( frame, false );
    }

    /**
     * A null frame, or a paused, stopped or destroyed stream, returns false without taking either
     * lock. The send runs under the resampler lock, so no other resample overwrites the output
     * picture while it is sent. With doProtectiveCopyFrame the resampler reads a copy, which is
     * deleted on both the success and failure paths.
     */
    public final boolean transmit( IVideoPicture frame, boolean doProtectiveCopyFrame ) {

	if ( frame == null || _paused || _stopped || _destroyed ) {
	    return false;
	}

	synchronized ( RESAMPLER_LOCK ) {

	    if ( doProtectiveCopyFrame ) {

		final IVideoPicture data = MediaDataUtils.VideoPicture.copy( frame );

		if ( !_resampler.resample( data ) ) {

		    CWSStream.LOGGER.warning( "Resample failed. Dropping..." );
		    data.delete();
		    return false;
		}

		data.delete();

	    } else {

		if ( !_resampler.resample( frame ) ) {

		    CWSStream.LOGGER.warning( "Resample failed. Dropping..." );
		    return false;
		}
	    }

	    // The buffer belongs to the shared output picture, so it is read only while the resampler
	    // lock is held.
	    final ByteBuffer buffer = _resampler.getOutputVideoPicture().getByteBuffer();

	    synchronized ( SEND_LOCK ) {

		// With a backing array the whole array is passed as it is; otherwise the remaining bytes
		// are copied into a new array first.
		if ( buffer.hasArray() ) {

		    sendFrame( _outWidth, _outHeight, buffer.array() );

		} else {

		    final byte[] bytes = new byte[buffer.remaining()];
		    buffer.get( bytes );
		    sendFrame( _outWidth, _outHeight, bytes );
		}
	    }
	}

	return true;
    }

    /**
     * Does nothing once destroyed. Because it clears both flags, it also resumes a paused stream.
     */
    public final void start() {

	if ( _destroyed ) {
	    return;
	}

	CWSStream.LOGGER.finest( "Start streaming for: " + _id );
	_stopped = false;
	_paused = false;
    }

    /**
     * Sets the flag even on a stopped or destroyed stream; only start and stop clear it.
     */
    public final void pause() {

	CWSStream.LOGGER.info( "Pause Streaming (" + _id + ")." );
	_paused = true;
    }

    public final void stop() {

	if ( _stopped || _destroyed ) {
	    return;
	}

	CWSStream.LOGGER.info( "Stop Streaming (" + _id + ")." );
	_stopped = true;
	_paused = false;
    }

    /**
     * Stops first if needed, then marks the stream destroyed; no method clears this flag.
     */
    public final void destroy() {

	if ( !_stopped ) {
	    stop();
	}

	_destroyed = true;
    }

    public final String getID() {
	return _id;
    }

    public final int getWidth() {
	return _outWidth;
    }

    public final int getHeight() {
	return _outHeight;
    }

    /**
     * Resumes a paused or stopped stream when a client connects; after destroy it has no effect,
     * because start returns early.
     */
    public final void newStreamClient() {

	CWSStream.LOGGER.finest( "on newStreamClient()" );

	if ( _stopped || _paused ) {
	    start();
	}
    }

    public final void streamStarted() {

	CWSStream.LOGGER.finest( "on streamStarted()" );
	start();
    }

    public final void streamStopped() {

	CWSStream.LOGGER.finest( "on streamStopped()" );
	stop();
    }

    public static Optional<String> makeCWSURL( CWSStream stream ) {

	return stream == null ? Optional.<String> absent() : makeCWSURL( stream.getID(), stream.getWidth(), stream.getHeight() );
    }

    /**
     * Never absent, since concatenation never yields null; for example id "cam", 160 by 120 gives
     * "/cam/160x120/", and a null id gives "/null/160x120/".
     */
    public static Optional<String> makeCWSURL( final String id, int outWidth, int outHeight ) {

	return Optional.fromNullable( "/" + id + "/" + outWidth + "x" + outHeight + "/" );
    }
}
