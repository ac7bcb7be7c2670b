/*
 * A plugin factory that builds CWSStreamerLink processors, which write video frames to a CWS
 * stream server. getOptions turns a parent's video frame into a default config holding the source
 * id, the frame size and an fps range. verify and make read that config back. onLoad loads the
 * platform's native library from the plugin directory, and init checks that the StreamServer class
 * can be loaded. Shutdown destroys the shared server.
 */
package com.obmevan.streaming.cws;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

import org.cws.StreamServer;

@SuppressWarnings("all")
@PluginImplementation
@Processor.Factory.AlsoKnownAs("com.obmevan.agent.plugin.cattura_web_streamer.CWSStreamerPlugin")
public class CWSStreamerPlugin extends Processor.Factory.Default {

   public static final String NAME = CWSStreamerPlugin.class.getName();

   public static final Processor.TYPE TYPE = Processor.TYPE.WRITE;

   public static final Logger LOGGER = Logger.getLogger(NAME);

   /**
    * These keys name entries in the config map. getOptions writes INFO, BOUNDARY and FPS, while
    * verify and make read INFO and accept either BOUNDS or BOUNDARY for the size.
    */
   private static final class RESERVED_KEYS {
      public static final String ID = "id";
      public static final String INFO = "information";
      public static final String BOUNDARY = "boundary";
      public static final String BOUNDS = "bounds";
      public static final String FPS = "fps";
   }

   private static final class NATIVE {

      public static final String UNIX = "libcws.so";
      public static final String WINDOWS = "libcws.dll";

   }

   /**
    * This serializer converts between StringMimeType text and an ElementMap in both directions for
    * verify, make and getOptions.
    */
   final Element.Serializer _serializer = new Element.Serializer.Default();

   public CWSStreamerPlugin() {

      super(NAME, TYPE);

   }

   @Init
   public boolean init() {

      try {

         // Class.forName initializes StreamServer, so a native linking failure during that
         // initialization is caught below. In that case init returns false instead of throwing.
         Class.forName(StreamServer.class.getName());

         LOGGER.log(Level.INFO, "Cattura Web Streamer plugin successfully loaded.");

         return true;

      }

      catch (final UnsatisfiedLinkError $linkError) {

         LOGGER.log(Level.INFO, "Cattura Web Streamer plugin could not load the native library! Error was: {0}", $linkError.getLocalizedMessage());

      }

      catch (final ClassNotFoundException $error) {

         LOGGER.log(Level.INFO, "Cattura Web Streamer plugin could not load the native library! Error was: {0}", $error.getLocalizedMessage());

      }

      return false;

   }

   @Override
   public boolean verify(final StringMimeType $config) {

      // A null or invalid config is rejected before any parsing.
      if ($config != null && $config.isValid()) {

         ElementMap config = _serializer.mapFromString($config).get();

         // For example, a config with information metadata and only a bounds rectangle passes. A
         // config with a rectangle but no metadata fails.
         return config.getElement(RESERVED_KEYS.INFO, Metadata.class).isPresent() && ( config.getElement(RESERVED_KEYS.BOUNDARY, Rectangle.class).isPresent() || config.getElement(RESERVED_KEYS.BOUNDS, Rectangle.class).isPresent() );

      }

      return false;

   }

   @Override
   public Processor make(final StringMimeType $config, final String ... $props) {

      if (!verify($config)) {

         // A config that fails verify gets an INVALID processor instead of an exception.
         return Option.INVALID.make($config);

      }

      // The server must already be running, because the CWSStreamerLink constructor requests its
      // stream from CWSStreamServer.
      CWSStreamServer.assureRunning();

      ElementMap config = _serializer.mapFromString($config).get();

      Optional<Metadata> info = config.getElement(RESERVED_KEYS.INFO, Metadata.class);

      // When both keys are present, BOUNDS wins over BOUNDARY.
      Optional<Rectangle> boundary = config.getElement(RESERVED_KEYS.BOUNDS, Rectangle.class);

      if (!boundary.isPresent()) {

         boundary = config.getElement(RESERVED_KEYS.BOUNDARY, Rectangle.class);

      }

      // The id stored in the metadata is cast to String, and the rectangle's width and height
      // become the link's output size. The FPS entry is not read here.
      return new CWSStreamerLink((String) info.get().get(RESERVED_KEYS.ID), boundary.get().getWidth(), boundary.get().getHeight());

   }

   @Service
   public final int getCWSPort() {
      // This reports the port the shared CWS server is bound to.
      return CWSStreamServer.getBoundPort();
   }

   @Override
   public final List<Element.TYPE> getInputInterests() {

      return ImmutableList.of(Element.TYPE.VIDEO_FRAME);

   }

   @Override
   public ListenableFuture<StringMimeType> getOptions(final StringMimeType ... $parentOutputs) {

      ElementMap options = new ElementMap();

      Optional<VideoFrame> frame = Optional.absent();

      if (Validate.isValid($parentOutputs)) {

         // If several parent outputs are video frames, the last one overwrites the earlier ones.
         for (StringMimeType parentOutput : $parentOutputs) {

            final Optional<Element> element = Element.Factory.from(parentOutput);

            if (element.isPresent() && element.get() instanceof VideoFrame) {

               frame = Optional.fromNullable( (VideoFrame) element.get());

            }

         }

      }

      // With no video frame among the parents, the options map stays empty and serializes as such.
      if (frame.isPresent()) {

         Metadata metadata = new Metadata(RESERVED_KEYS.ID, frame.get().getSourceID());

         options.put(RESERVED_KEYS.INFO, metadata);

         Rectangle boundary = new Rectangle().isBoundary(true).setSize(frame.get().getWidth(), frame.get().getHeight());

         options.put(RESERVED_KEYS.BOUNDARY, boundary);

         // Frame rates are offered from 5 to 30, with 15 as the default value.
         Range range = new Range(5, 30).setValue(15);

         options.put(RESERVED_KEYS.FPS, range);

      }

      return Futures.immediateFuture(_serializer.mapToString(options).get());

   }

   @Override
   public void onLoad(final File $loadedFromDir) {

      super.onLoad($loadedFromDir);

      // The library is expected at <plugin dir>/native/libcws.so on Unix or libcws.dll on Windows.
      // On any other system nativeLibrary stays null.
      final File nativeDirectory = new File($loadedFromDir.getAbsolutePath() + File.separator + "native");

      File nativeLibrary = null;

      if (OSSystemState.isUnix()) {

         nativeLibrary = new File(nativeDirectory.getAbsolutePath() + File.separator + NATIVE.UNIX);

      }

      else if (OSSystemState.isWindows()) {

         nativeLibrary = new File(nativeDirectory.getAbsolutePath() + File.separator + NATIVE.WINDOWS);

      }

      if (Validate.isValid(nativeLibrary)) {

         System.load(nativeLibrary.getAbsolutePath());

      }

   }

   @Shutdown
   public final void onShutdown() {

      // This tears down the shared stream server used by every link.
      CWSStreamServer.destroyServer();

   }

}
