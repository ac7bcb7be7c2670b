/*
 * Keeps one process-wide StreamServer on localhost and a multimap from stream id to the CWSStream
 * objects built for it, which are told apart by output width and height. make returns an existing
 * stream for an id and size, or else constructs one. The CWSStream constructor calls register,
 * which starts the server through assureRunning, adds the stream under its URL and records it in
 * the map. Pause, stop and destroy fan out over all ids, one id, or given streams, and destroying
 * also unregisters, removing both the map entry and the server URL. destroyServer destroys every
 * stream before stopping the server.
 */
package com.obmevan.streaming.cws;

import com.obmevan.cattura_commons.utilities.io.HTTPUtilities;
import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.share.utils.io.network.NetworkUtils;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cws.StreamServer;

/**
 * This is the central construct for managing all the streaming objects found in com.obmevan.streaming.cws.*;
 * 
 * NOTE: This class keeps its server and streams in static state, so only one StreamServer exists per process.
 * 
 */
public class CWSStreamServer {

    public static String NAME = CWSStreamServer.class.getName();

    public final static Dimension THUMBNAIL = new Dimension( 160, 120 );

    /**
     * Loaded once at class initialisation; it is null when loading yields absent, because orNull
     * turns absent into null.
     */
    public static IVideoPicture NO_SIGNAL_IMAGE = XugglerImageUtilities.load( "null_signal_path.png", XugglerConfiguration.DEFAULT_PIXEL_FORMAT ).orNull();
    private static final Logger LOGGER = Logger.getLogger( CWSStreamServer.NAME );
    private static final String LOCALHOST = "localhost";
    private static final int STARTING_PORT = 8080;

    /**
     * Makes make's find-then-construct atomic against other make calls only; register and the
     * other methods do not take this lock.
     */
    private static final Object NEW_STREAM_LOCK = new Object();

    private static Optional<StreamServer> _server = Optional.absent();

    /**
     * One id can hold several streams of different sizes; put adds nothing if an equal entry is
     * already stored under that id.
     */
    private static final Multimap<String, CWSStream> _streams = HashMultimap.create();
    /**
     * -1 means no server is bound.
     */
    private static int _boundPort = -1;

    /**
     * Creates the single server at most once and returns its port. Returns -1 if startup threw. If
     * the connectivity probe fails, the server is cleared and -1 is returned.
     */
    public static int assureRunning() {

	if ( _server.isPresent() ) {
	    LOGGER.finer( "Can't initialize server because server already exists." );
	    return CWSStreamServer._boundPort;
	}

	try {
	    final int availablePort = NetworkUtils.findAvailablePort( CWSStreamServer.STARTING_PORT, 50, 8081 );

	    _server = Optional.fromNullable( new StreamServer( availablePort, CWSStreamServer.LOCALHOST ) );

	    if ( !_server.isPresent() ) {

		return -1;
	    }

	    _server.get().start();

	    // the connectivity check uses the bound port, so set it first
	    CWSStreamServer._boundPort = availablePort;

	    // On a failed probe _server is cleared, so the next call tries again from the start.
	    if ( !isServerRunning() ) {

		LOGGER.info( "CWS Server could not bind to port " + availablePort );
		_server.get().stop();
		_server = Optional.absent();
		CWSStreamServer._boundPort = -1;
	    }

	} catch ( final Exception ex ) {

	    // Only the port is reset here; _server keeps whatever value it had when the exception was
	    // thrown.
	    CWSStreamServer._boundPort = -1;
	    LOGGER.log( Level.SEVERE, ex.getLocalizedMessage(), ex );
	}

	return CWSStreamServer._boundPort;
    }

    /**
     * The server stays in _server and its streams stay registered, so assureRunning will not
     * create a new one and getBoundPort still returns the old port.
     */
    public static void stopServer() {

	if ( !_server.isPresent() ) {
	    return;
	}

	_server.get().stop();
    }

    /**
     * Streams are destroyed first, while _server is still present, so that unregister can remove
     * their URLs from it; _boundPort keeps its last value.
     */
    public static void destroyServer() {

	if ( !_server.isPresent() ) {
	    return;
	}

	destroyStreams();
	_server.get().stop();
	_server = Optional.absent();
    }

    /**
     * The returned Optional is present in both branches; if the new stream's registration fails,
     * it comes back already destroyed.
     */
    public static Optional<CWSStream> make( final String id, int outWidth, int outHeight ) {

	synchronized ( CWSStreamServer.NEW_STREAM_LOCK ) {

	    final Optional<CWSStream> stream = find( id, outWidth, outHeight );

	    if ( stream.isPresent() ) {
		LOGGER.warning( "Already has stream with id (" + id + "), width (" + outWidth + "), height (" + outHeight + ")." );
		return stream;
	    }

	    return Optional.fromNullable( new CWSStream( id, outWidth, outHeight ) );
	}
    }

    /**
     * Returns false for null, for an id and size already registered, or when addStream throws. If
     * the server could not be started, _server.get() throws IllegalStateException, which the catch
     * turns into false.
     */
    public static boolean register( final CWSStream stream ) {

	// validate parameters
	if ( stream == null ) {
	    return false;
	}

	// if the server isn't running then let's try to start it
	assureRunning();

	if ( hasStream( stream ) ) {
	    return false;
	}

	// let's add the stream to cwsstream

	final Optional<String> cwsURL = CWSStream.makeCWSURL( stream );

	if ( !cwsURL.isPresent() ) {
	    return false;
	}

	try {
	    _server.get().addStream( stream, cwsURL.get() );
	} catch ( final Exception fail ) {
	    return false;
	}

	// put returns true only when the map grew.
	return _streams.put( stream.getID(), stream );
    }

    /**
     * Always returns true for a non-null stream, also when no server is present. The URL is removed
     * from the server even when the stream was not in the map.
     */
    public static boolean unregister( final CWSStream stream ) {

	if ( stream == null ) {
	    return false;
	}

	// Matching is by id, width and height; remove then deletes only an entry equal to this stream.
	final Optional<CWSStream> existing = find( stream );

	if ( existing.isPresent() ) {
	    _streams.remove( stream.getID(), stream );
	}

	final Optional<String> cwsURL = CWSStream.makeCWSURL( stream );

	if ( cwsURL.isPresent() && _server.isPresent() ) {
	    _server.get().removeStream( cwsURL.get() );
	}

	return true;
    }

    public static void pauseStreams() {

	// Pausing does not change the map, so iterating the live key set is fine here, as it is in
	// stopStreams.
	for ( final String id : _streams.keySet() ) {

	    pauseStreams( id );
	}
    }

    public static void pauseStreams( final String id ) {

	pauseStreams( getAllStreamsFor( id ) );
    }

    public static void pauseStreams( final Iterable<CWSStream> streams ) {

	for ( final CWSStream stream : streams ) {

	    stream.pause();
	}
    }

    public static void stopStreams() {

	for ( final String id : _streams.keySet() ) {

	    stopStreams( id );
	}
    }

    public static void stopStreams( final String id ) {

	stopStreams( getAllStreamsFor( id ) );
    }

    public static void stopStreams( final Iterable<CWSStream> streams ) {

	for ( final CWSStream stream : streams ) {

	    stream.stop();
	}
    }

    public static void destroyStreams() {

	// a copy of the ids, because destroying removes the streams from the map
	for ( final String id : Lists.newArrayList( _streams.keySet() ) ) {

	    destroyStreams( id );
	}
    }

    public static void destroyStreams( final String id, int width, int height ) {

	// get throws IllegalStateException when no stream with this id and size exists.
	destroyStreams( find( id, width, height ).get() );
    }

    public static void destroyStreams( final String id ) {

	destroyStreams( getAllStreamsFor( id ) );
    }

    public static void destroyStreams( final CWSStream... streams ) {

	destroyStreams( Arrays.asList( streams ) );
    }

    /**
     * Destroyed streams leave _streams, so a later make for that id and size builds a new stream.
     */
    public static void destroyStreams( final Iterable<CWSStream> streams ) {

	// Each stream is destroyed before it is unregistered, so transmit already returns false by the
	// time its URL is removed; null elements are skipped.
	for ( final CWSStream stream : streams ) {

	    if ( stream != null ) {
		stream.destroy();
		unregister( stream );
	    }

	}
    }

    /**
     * Ids that fail Validate.isValid are skipped. The results are copied into a new list, which is
     * why destroyStreams(id) can unregister streams while it iterates.
     */
    public static List<CWSStream> getAllStreamsFor( final String... ids ) {

	if ( !Validate.isValid( ids ) ) {
	    return Collections.<CWSStream> emptyList();
	}

	List<CWSStream> streams = Lists.newArrayList();

	for ( final String id : ids ) {

	    if ( Validate.isValid( id ) ) {

		synchronized ( _streams ) {

		    streams.addAll( _streams.get( id ) );
		}
	    }
	}

	return Collections.unmodifiableList( streams );
    }

    public static int getBoundPort() {

	return _boundPort;
    }

    private static boolean hasStream( final CWSStream stream ) {

	return stream == null ? false : hasStream( stream.getID(), stream.getWidth(), stream.getHeight() );
    }

    private static boolean hasStream( final String id, int width, int height ) {

	return find( id, width, height ).isPresent();
    }

    private static Optional<CWSStream> find( final CWSStream stream ) {

	return stream == null ? Optional.<CWSStream> absent() : find( stream.getID(), stream.getWidth(), stream.getHeight() );
    }

    /**
     * Returns the first stream under the id whose width and height both match; for example, with
     * "a" at 640x480 and 160x120, find("a", 160, 120) returns the second.
     */
    private static Optional<CWSStream> find( final String id, int width, int height ) {

	if ( !_streams.containsKey( id ) ) {
	    return Optional.absent();
	}

	for ( final CWSStream stream : _streams.get( id ) ) {

	    if ( stream.getWidth() == width && stream.getHeight() == height ) {
		return Optional.fromNullable( stream );
	    }
	}

	return Optional.absent();
    }

    private static boolean isServerRunning() {

	// Probes an HTTP URL on localhost at _boundPort, which must already be set.
	return HTTPUtilities.checkForConnectivity( "http://" + CWSStreamServer.LOCALHOST + ":" + CWSStreamServer._boundPort, 1000 );
    }
}
