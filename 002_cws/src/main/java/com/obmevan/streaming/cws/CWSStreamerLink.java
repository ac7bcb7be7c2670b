/*
 * Connects processor events to a CWS stream. The constructor asks CWSStreamServer for a stream
 * sized to the given output width and height. Each OUTPUT event's packet is sent to that stream as
 * a video picture. Start or resume events start the stream, and pause or stop events stop it, and
 * both update the processor state.
 */
package com.obmevan.streaming.cws;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.xuggler.IVideoPicture;

import java.util.logging.Logger;

@SuppressWarnings("all")
public class CWSStreamerLink extends Processor.Default<Packets,Void> {

   public static final String NAME = CWSStreamerLink.class.getSimpleName();

   private static final Logger LOGGER = Logger.getLogger(NAME);

   private final CWSStream _stream;

   public CWSStreamerLink(final String $id, final int $outWidth, final int $outHeight) {

      super(CWSStreamerPlugin.NAME, CWSStreamerPlugin.TYPE);

      _stream = CWSStreamServer.make($id, $outWidth, $outHeight).get();

   }

   @Processor.Subscribe(event= "OUTPUT", type=Packets.class)
   public final void onPacket(Event<Packets> $event) {

      Packets packet = $event.getBody();

      _stream.transmit((IVideoPicture) packet.asVideoPicturePacket().content());

   }


   @Processor.Subscribe(events={"start", "resume"})
   public final void onStart(Event $event) {

      // The shared server is made to run before the state changes and the stream starts.
      CWSStreamServer.assureRunning();

      setState(Processor.STATE.TYPE.RUNNING);

      _stream.start();

   }

   @Processor.Subscribe(events={"pause", "stop"})
   public final void onStop(Event $event) {

      _stream.stop();

      // A pause goes through this same handler, so it also leaves the processor TERMINATED and
      // SUCCEEDED.
      setState(Processor.STATE.TYPE.TERMINATED);

      setStatus(Processor.STATUS.TYPE.SUCCEEDED);

   }

}
