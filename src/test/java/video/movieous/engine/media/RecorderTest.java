/*
 * Drives the recorder end to end against Robolectric's shadow microphone. A session with video and
 * audio is started, its audio frames are counted through the audio listener, and then it is
 * stopped; the test checks the callbacks, the reported duration and the size of the written file.
 * A second, audio-only recording is ended through release instead of stop. Both recordings share
 * the same listeners, so events grows across them and the second check reads only the entries
 * after the first three.
 */
package video.movieous.engine.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.URecordListener;
import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.media.record.Recorder;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /** A session with video and audio records the microphone though no video frame arrives. */
    @Test
    public void recordsMicrophoneToFileAndReportsFinish() throws Exception {
        BaseUtils.init(RuntimeEnvironment.getApplication()); // the SDK keeps the first test's context
        // The microphone gives 1024 stereo frames of a constant value every 10 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                // Even bytes are 0x10 and odd bytes are zero. Each read fills exactly the
                // requested size and returns it, so every read succeeds in full.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (i % 2 == 0 ? 0x10 : 0x00);
                }
                return size;
            }
        });
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clips/clip.mp4");
        List<String> events = new ArrayList<>();
        // The latch is held in an array so the anonymous listener counts down whichever latch the
        // test has put there, including the fresh one made for the second recording.
        CountDownLatch[] finished = {new CountDownLatch(1)};
        long[] duration = new long[1];
        final int[] frames = new int[1];
        UAudioFrameListener audioListener = new UAudioFrameListener() {
            @Override
            public void onAudioFrameAvailable(ByteBuffer buffer, int size, long ptsUs) {
                frames[0]++;
            }

            @Override
            public void onAudioRecordFailed(int code) {
                events.add("failed");
            }
        };
        URecordListener recordListener = new URecordListener() {
            @Override
            public void onRecordStart() {
                events.add("start");
            }

            @Override
            public void onRecordStop() {
                events.add("stop");
            }

            @Override
            public void onRecordFinish(String file, long durationMs) {
                events.add("finish " + file);
                duration[0] = durationMs;
                finished[0].countDown();
            }
        };
        Recorder recorder = new Recorder(out.getPath(), true, true);
        recorder.setAudioListener(audioListener);
        recorder.setRecordListener(recordListener);

        assertTrue(recorder.startRecord());
        assertTrue(recorder.isRecording());
        // Polls every 20 ms, for at most 500 rounds (about 10 s), and stops as soon as eight
        // frames have reached the audio listener.
        for (int i = 0; i < 500 && frames[0] < 8; i++) {
            Thread.sleep(20);
        }
        recorder.stop();
        // The finish callback comes after stop returns, so the test waits up to 5 s on the latch
        // before it reads events or the file.
        assertTrue(finished[0].await(5, TimeUnit.SECONDS));

        assertEquals(List.of("start", "stop", "finish " + out.getPath()), events);
        assertTrue("frames " + frames[0], frames[0] >= 8);
        // 4096-byte chunks of 16-bit stereo at 44100 Hz last about 23 ms each.
        assertTrue("duration " + duration[0], duration[0] >= (frames[0] - 1) * 23 - 1 && duration[0] <= frames[0] * 24);
        // Each frame the listener sees is one 4096-byte chunk (1024 frames × 2 channels × 2
        // bytes), and the file holds exactly those chunks, so eight frames give 32768 bytes.
        assertEquals(frames[0] * 4096L, out.length());
        // A second stop after finish must add no callback, so the event count stays at three.
        recorder.stop();
        assertEquals(3, events.size());

        // Releasing the filter of an audio-only recording ends it and lets the microphone go.
        finished[0] = new CountDownLatch(1);
        Recorder audioOnly = new Recorder(out.getPath(), false, true);
        audioOnly.setAudioListener(audioListener);
        audioOnly.setRecordListener(recordListener);
        assertTrue(audioOnly.startRecord());
        // Counting from the frames already seen makes the loop wait for four frames of this
        // recording.
        int before = frames[0];
        for (int i = 0; i < 500 && frames[0] < before + 4; i++) {
            Thread.sleep(20);
        }
        audioOnly.release();
        assertTrue(finished[0].await(5, TimeUnit.SECONDS));
        // The audio-only session reports the same start, stop and finish sequence, which is found
        // after the first three entries.
        assertEquals(List.of("start", "stop", "finish " + out.getPath()), events.subList(3, events.size()));
    }
}
