/*
 * Drives the plug-in factory as a host would: init and onLoad, verify and make on JSON configs,
 * getOptions from parent outputs, and lifecycle events sent to the processor it makes. The results
 * are checked over HTTP on the plug-in's port. Configs are ElementMaps serialised to JSON: the
 * information key carries a Metadata id that becomes the stream name, and a boundary or bounds
 * Rectangle gives the stream size.
 */
package com.obmevan.streaming.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CWSStreamerPluginTest {

   /**
    * JUnit makes a new test instance for each test method, so each test gets its own plug-in.
    */
   private final CWSStreamerPlugin _plugin = new CWSStreamerPlugin();

   private final Element.Serializer _serializer = new Element.Serializer.Default();

   @Test
   public void initAndOnLoadLoadTheNativeLibraryOnlyWhenPresent() throws IOException {

      assertTrue(_plugin.init());
      assertEquals(Arrays.asList(Element.TYPE.VIDEO_FRAME), _plugin.getInputInterests());

      final File dir = Files.createTempDirectory("plugin").toFile();
      // With no native folder onLoad does nothing visible. Once native/libcws.so exists, onLoad
      // tries to load it, and three junk bytes make that fail with UnsatisfiedLinkError.
      _plugin.onLoad(dir);

      new File(dir, "native").mkdir();
      Files.write(new File(dir, "native/libcws.so").toPath(), new byte[] {1, 2, 3});
      try {
         _plugin.onLoad(dir);
         fail("a broken native library loaded");
      }
      catch (final UnsatisfiedLinkError $expected) {
      }
   }

   @Test
   public void verifyNeedsInformationAndABoundaryOrBounds() {

      // verify needs the information id and at least one of boundary or bounds. A missing id, no
      // rectangle, text that is not a JSON object, or null all give false.
      assertTrue(_plugin.verify(config("v", "boundary")));
      assertTrue(_plugin.verify(config("v", "bounds")));
      assertFalse(_plugin.verify(config(null, "boundary")));
      assertFalse(_plugin.verify(config("v")));
      assertFalse(_plugin.verify(new StringMimeType("{", StringMimeType.JSON)));
      assertFalse(_plugin.verify(null));
   }

   @Test
   public void linkMadeFromOptionsStreamsPacketsBetweenStartAndStop() throws Exception {

      // Given two parent outputs, the options follow the last VideoFrame: its source id cam
      // becomes the information id, its 64x48 size becomes the boundary, and an fps element is
      // added.
      final ElementMap options = _serializer.mapFromString(_plugin.getOptions(new VideoFrame("old", 1, 1).toStringMimeType(), new VideoFrame("cam", 64, 48).toStringMimeType()).get()).get();
      assertEquals("cam", options.getElement("information", Metadata.class).get().get("id"));
      assertEquals(64, options.getElement("boundary", Rectangle.class).get().getWidth());
      assertTrue(options.getElement("fps", Element.class).isPresent());

      final Processor link = _plugin.make(_serializer.mapToString(options).get());

      // start puts the processor into RUNNING. The OUTPUT packets then carry an unfilled 32x24
      // picture, which comes back scaled to the 64x48 boundary; only its size is checked.
      link.handle(new Event<Void>("start", null));
      assertEquals(Processor.STATE.TYPE.RUNNING, link.getState());

      link.handle(new Event<Packets>("OUTPUT", new Packets(IVideoPicture.make(XugglerConfiguration.DEFAULT_PIXEL_FORMAT, 32, 24))));
      final BufferedImage frame = ImageIO.read(get("/cam/64x48/").getInputStream());
      assertEquals(64, frame.getWidth());
      assertEquals(48, frame.getHeight());

      // stop leaves the processor TERMINATED with SUCCEEDED status.
      link.handle(new Event<Void>("stop", null));
      assertEquals(Processor.STATE.TYPE.TERMINATED, link.getState());
      assertEquals(Processor.STATUS.TYPE.SUCCEEDED, link.getStatus());
   }

   @Test
   public void boundsWinOverBoundaryAndABadConfigGivesTheInvalidProcessor() throws IOException {

      // With both keys present the 16x12 bounds are used and no 32x24 stream exists. Without an
      // id, make returns a processor marked INVALID instead of throwing.
      _plugin.make(config("sized", "boundary", "bounds"));
      assertEquals(204, get("/sized/16x12/").getResponseCode());
      assertEquals(404, get("/sized/32x24/").getResponseCode());

      assertEquals(Processor.STATUS.TYPE.INVALID, _plugin.make(config(null, "bounds")).getStatus());
   }

   @Test
   public void optionsWithoutAVideoFrameAreEmpty() throws Exception {

      // A parent output that is not a VideoFrame, or none at all, yields an empty JSON object.
      assertEquals("{}", _plugin.getOptions(new Metadata("id", "x").toStringMimeType()).get().toString());
      assertEquals("{}", _plugin.getOptions().get().toString());
   }

   @Test
   public void onShutdownTakesTheStreamsAway() throws IOException {

      _plugin.make(config("down", "bounds"));
      assertEquals(204, get("/down/16x12/").getResponseCode());

      // onShutdown stops the server itself, not just the stream, so the connection is refused.
      _plugin.onShutdown();
      try {
         get("/down/16x12/").getResponseCode();
         fail("the stream is still served");
      }
      catch (final ConnectException $expected) {
      }
   }

   /** A config with the metadata id (when given) and a rectangle under each key: "bounds" 16x12, any other 32x24. */
   private StringMimeType config(final String $id, final String ... $keys) {

      final ElementMap config = new ElementMap();
      if ($id != null) {
         config.put("information", new Metadata("id", $id));
      }
      for (final String key : $keys) {
         config.put(key, key.equals("bounds") ? new Rectangle().setSize(16, 12) : new Rectangle().setSize(32, 24));
      }
      return _serializer.mapToString(config).get();
   }

   private HttpURLConnection get(final String $path) throws IOException {

      return (HttpURLConnection) new URL("http://localhost:" + _plugin.getCWSPort() + $path).openConnection();
   }
}
