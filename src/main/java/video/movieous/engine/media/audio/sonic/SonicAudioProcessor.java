package video.movieous.engine.media.audio.sonic;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import video.movieous.engine.base.utils.ULog;

/**
 * Adapts ByteBuffer PCM to SonicStream. The stream is created only in flush(), so flush() must
 * follow configure() before input is queued.
 */
public final class SonicAudioProcessor implements AudioFormats {

  private float speed;
  private float pitch;

  private int channelCount;
  private int sampleRate;
  private int outputSampleRate;

  private int requestedSampleRate;
  private boolean configChanged;
  private boolean inputEnded;

  private long inputBytes;
  private long outputBytes;

  private ByteBuffer buffer;
  private ShortBuffer shortBuffer;
  private ByteBuffer outputBuffer;

  private SonicStream sonic;

  public SonicAudioProcessor() {
    speed = 1.0f;
    pitch = 1.0f;
    // A value of -1 marks the processor as unconfigured, so isActive() stays false until
    // configure() is called.
    channelCount = -1;
    sampleRate = -1;
    outputSampleRate = -1;
    requestedSampleRate = -1;
    buffer = AudioFormats.EMPTY_BUFFER;
    shortBuffer = buffer.asShortBuffer();
    outputBuffer = AudioFormats.EMPTY_BUFFER;
  }

  /**
   * Sets the sample rate of the output audio; -1 keeps the input sample rate.
   */
  public void setOutputSampleRateHz(int sampleRateHz) {
    requestedSampleRate = sampleRateHz;
  }

  /**
   * Configures the processor to process input audio with the specified format. After calling this
   * method, call {@link #isActive()} to determine whether audio will be modified during processing.
   *
   * @param sampleRateHz    The sample rate in Hertz.
   * @param channelCount    The number of channels.
   * @param encoding        The type of encoding of the input audio. Must be {@link AudioFormat#ENCODING_PCM_16BIT}.
   * @throws AudioFormats.UnhandledFormatException Thrown if the specified format can't be handled as input.
   */
  public boolean configure(int sampleRateHz, int channelCount, int encoding)
      throws AudioFormats.UnhandledFormatException {
    if (encoding != AudioFormat.ENCODING_PCM_16BIT) {
      throw new AudioFormats.UnhandledFormatException(sampleRateHz, channelCount, encoding);
    }

    int outputSampleRateHz = requestedSampleRate;
    if (outputSampleRateHz == -1) {
      outputSampleRateHz = sampleRateHz;
    }
    // Returns false when nothing changed, so callers can skip flushing.
    if (this.sampleRate == sampleRateHz && this.channelCount == channelCount
        && this.outputSampleRate == outputSampleRateHz) {
      return false;
    }
    this.sampleRate = sampleRateHz;
    this.channelCount = channelCount;
    this.outputSampleRate = outputSampleRateHz;
    configChanged = true;
    return true;
  }

  /**
   * Returns whether the processor is configured to process input buffers, and hence whether it is
   * active.
   */
  public boolean isActive() {
    // Deviations below 0.01 in speed or pitch count as no change.
    return sampleRate != -1
        && (Math.abs(speed - 1.0f) >= 0.01f
        || Math.abs(pitch - 1.0f) >= 0.01f
        || outputSampleRate != sampleRate);
  }


  public void queueInput(ByteBuffer inputBuffer) {
    SonicStream sonic = this.sonic;
    if (sonic == null) {
      ULog.e("SonicAudioProcessor", "sonic is null");
      return;
    }
    if (inputBuffer.hasRemaining()) {
      // The view is read without moving inputBuffer, so its position is advanced by hand below.
      ShortBuffer shortBuffer = inputBuffer.asShortBuffer();
      int inputSize = inputBuffer.remaining();
      inputBytes += inputSize;
      sonic.queueInput(shortBuffer);
      inputBuffer.position(inputBuffer.position() + inputSize);
    }
    // Bytes are frames times channels times 2; for example, 512 stereo frames give 2048 bytes.
    int outputSize = sonic.availableFrames() * channelCount * 2;
    if (outputSize > 0) {
      // The buffer is reused when large enough, so a buffer returned by getOutput() must be
      // consumed before the next queueInput.
      if (buffer.capacity() < outputSize) {
        buffer = ByteBuffer.allocateDirect(outputSize).order(ByteOrder.nativeOrder());
        shortBuffer = buffer.asShortBuffer();
      } else {
        buffer.clear();
        shortBuffer.clear();
      }
      sonic.readOutput(shortBuffer);
      outputBytes += outputSize;
      buffer.limit(outputSize);
      outputBuffer = buffer;
    }
  }


  /**
   * Output is handed over once; later calls return EMPTY_BUFFER until more is produced.
   */
  public ByteBuffer getOutput() {
    ByteBuffer outputBuffer = this.outputBuffer;
    this.outputBuffer = AudioFormats.EMPTY_BUFFER;
    return outputBuffer;
  }


  public void flush() {
    if (isActive()) {
      // A changed format gets a new stream; otherwise the existing stream only drops its buffered
      // state.
      if (configChanged) {
        sonic = new SonicStream(sampleRate, channelCount, speed, pitch, outputSampleRate);
      } else if (sonic != null) {
        sonic.flush();
      }
    }
    outputBuffer = AudioFormats.EMPTY_BUFFER;
    inputBytes = 0;
    outputBytes = 0;
    inputEnded = false;
  }

}
