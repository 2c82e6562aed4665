package video.movieous.engine.media.audio.sonic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shared constants for the sonic processors. EMPTY_BUFFER is handed out instead of null when no
 * output is pending.
 */
public interface AudioFormats {
  /** An empty, direct {@link ByteBuffer}. */
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());


  /**
   * Thrown when an input audio format cannot be handled.
   */
  final class UnhandledFormatException extends Exception {

    /**
     * @param sampleRateHz    The sample rate of the format, in Hertz.
     * @param channelCount    The number of channels.
     * @param encoding        The format encoding.
     */
    public UnhandledFormatException(int sampleRateHz, int channelCount, int encoding) {
      super("Unhandled format: " + sampleRateHz + " Hz, " + channelCount + " channels in encoding "
          + encoding);
    }

  }

}
