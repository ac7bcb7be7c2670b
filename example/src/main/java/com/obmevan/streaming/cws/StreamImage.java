/*
 * Streams one still image for a given number of seconds. The plug-in's options are derived from a
 * VideoFrame of the image's own size, then the boundary is overridden with the requested size. The
 * processor is then driven with start, repeated OUTPUT events and stop before the plug-in shuts
 * down. The printed URL is where the scaled JPEG can be fetched while the loop runs.
 */
package com.obmevan.streaming.cws;

import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;

/**
 * Does the host agent's part for one image: loads the plug-in, makes a processor from its options and hands
 * it the image as OUTPUT packets about 15 times a second. Arguments: image file, width, height, seconds.
 */
public class StreamImage {

   public static void main(final String[] $args) throws Exception {

      // Exit code 2 marks wrong usage; later failures exit with 1.
      if ($args.length != 4) {
         System.err.println("usage: StreamImage <image file> <width> <height> <seconds>");
         System.exit(2);
      }

      final CWSStreamerPlugin plugin = new CWSStreamerPlugin();

      if (!plugin.init()) {
         System.err.println("the plug-in could not be initialised");
         System.exit(1);
      }

      // The plug-in looks in the directory it is given for its native library, here the working
      // directory.
      plugin.onLoad(new File(System.getProperty("user.dir")));

      final Optional<IVideoPicture> picture = XugglerImageUtilities.load($args[0], XugglerConfiguration.DEFAULT_PIXEL_FORMAT);

      if (!picture.isPresent()) {
         System.err.println("cannot read the image " + $args[0]);
         System.exit(1);
      }

      // Only the last extension is removed, so cam.v2.png gives the id cam.v2.
      final String id = new File($args[0]).getName().replaceFirst("\\.[^.]*$", "");
      final int width = Integer.parseInt($args[1]);
      final int height = Integer.parseInt($args[2]);

      final Element.Serializer serializer = new Element.Serializer.Default();
      final VideoFrame frame = new VideoFrame(id, picture.get().getWidth(), picture.get().getHeight());
      final ElementMap options = serializer.mapFromString(plugin.getOptions(frame.toStringMimeType()).get()).get();
      // The boundary that getOptions sized to the image is resized in place before the map is
      // serialised back, so the stream is made at width x height; get throws if the options lack a
      // boundary.
      options.getElement("boundary", Rectangle.class).get().setSize(width, height);

      final Processor processor = plugin.make(serializer.mapToString(options).get());
      // One event wraps the same picture and is reused for every frame.
      final Event<Packets> output = new Event<Packets>("OUTPUT", new Packets(picture.get()));

      // start must come first so the processor is running when the OUTPUT events arrive.
      processor.handle(new Event<Void>("start", null));
      processor.handle(output);
      // makeCWSURL gives the path /id/widthxheight/, for example /cam/64x48/ for a 64x48 stream of
      // cam.png.
      System.out.println("http://localhost:" + plugin.getCWSPort() + CWSStream.makeCWSURL(id, width, height).get());

      // The count starts at 1 because one frame was already sent. For 2 seconds that gives 29
      // more, 30 in all. Integer division makes each pause 66 ms.
      for (int sent = 1; sent < Integer.parseInt($args[3]) * 15; sent++) {
         Thread.sleep(1000 / 15);
         processor.handle(output);
      }

      // stop ends the processor, and onShutdown then takes the server down.
      processor.handle(new Event<Void>("stop", null));
      plugin.onShutdown();
   }
}
