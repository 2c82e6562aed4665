/*
 * Covers three UMediaUtil helpers: metadata lookup through the shadow retriever and extractor,
 * thumbnails taken at evenly spaced times and scaled, and the MP4 fast-start rewrite that moves
 * the moov box ahead of mdat. The box and stco helpers build a minimal MP4 layout in memory, so
 * the rewritten chunk offsets can be checked byte by byte.
 */
package video.movieous.engine.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.shortvideo.UMediaUtil;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {

    @Test
    public void metadataComesFromRetrieverAndAudioTrack() {
        String path = "/v.mp4";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[1]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1), new byte[1]);

        // Width, height, rotation and duration come from the retriever's strings; sample rate and
        // channel count come from the audio track's format.
        MediaUtil.Metadata m = UMediaUtil.getMetadata(path);
        assertEquals(1280, m.width);
        assertEquals(720, m.height);
        assertEquals(90, m.rotation);
        assertEquals(4200, m.duration);
        assertEquals(48000, m.sampleRate);
        assertEquals(1, m.channelCount);

        // A path with nothing registered yields zero fields rather than an exception.
        MediaUtil.Metadata none = UMediaUtil.getMetadata("/unknown.mp4");
        assertEquals(0, none.duration);
        assertEquals(0, none.width);
    }

    @Test
    public void thumbsAreEvenlySpacedAndScaled() throws Exception {
        BaseUtils.init(RuntimeEnvironment.getApplication());
        Uri uri = Uri.parse("file:///thumbs.mp4");
        // Frames are registered at 1000, 2000 and 3000 ms, keyed in microseconds.
        for (long ms = 1000; ms <= 3000; ms += 1000) {
            ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), uri, ms * 1000,
                    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        List<String> got = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        // Three thumbs spread over 1000 to 3000 ms land on the three registered times, each scaled
        // from 64×48 to 32×24. Results arrive through the callback, so a latch waits for three
        // calls.
        UMediaUtil.getVideoThumb(uri, 3, 1000, 3000, 32, 24, (Object bitmap, Object time) -> {
            Bitmap b = (Bitmap) bitmap;
            got.add(time + ":" + b.getWidth() + "x" + b.getHeight());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("1000:32x24", "2000:32x24", "3000:32x24"), got);
    }

    /**
     * Each box is a 4-byte big-endian size that counts its own 8-byte header, then the 4-byte
     * type, then its parts laid end to end.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + body.size());
        d.writeBytes(type);
        d.write(body.toByteArray());
        return out.toByteArray();
    }

    /**
     * The body is 4 bytes of version and flags set to 0, the entry count, and then each 32-bit
     * chunk offset.
     */
    private static byte[] stco(int... offsets) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(0);
        d.writeInt(offsets.length);
        for (int o : offsets) {
            d.writeInt(o);
        }
        return box("stco", out.toByteArray());
    }

    @Test
    public void fastStartMovesMoovAheadOfMdatAndShiftsChunkOffsets() throws Exception {
        byte[] ftyp = box("ftyp", "isom".getBytes(), new byte[4]);
        byte[] mdat = box("mdat", "CHUNK-A.CHUNK-B.".getBytes());
        // ftyp is 8 + 4 + 4 = 16 bytes, so chunk A begins after mdat's 8-byte header at 24 and
        // chunk B at 32.
        int chunkA = ftyp.length + 8;
        int chunkB = chunkA + 8;
        // stco sits under trak, mdia, minf and stbl, the path the rewrite has to walk to find the
        // offsets.
        byte[] moov = box("moov", box("mvhd", new byte[12]),
                box("trak", box("mdia", box("minf", box("stbl", stco(chunkA, chunkB))))));
        File in = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.mp4");
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fast.mp4");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ftyp);
        file.write(mdat);
        file.write(moov);
        // The input is laid out as ftyp, mdat, moov, the order that fast start rewrites.
        Files.write(in.toPath(), file.toByteArray());

        // A return value of 0 reports success.
        assertEquals(0, UMediaUtil.fastStartMp4(in.getPath(), out.getPath()));

        ByteBuffer r = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
        assertEquals(ftyp.length + mdat.length + moov.length, r.capacity());
        assertEquals("moov", new String(r.array(), ftyp.length + 4, 4));
        assertEquals("mdat", new String(r.array(), ftyp.length + moov.length + 4, 4));
        // stco is the innermost and last box of moov, so its two entries are moov's last 8 bytes,
        // and moov now ends at ftyp.length + moov.length.
        int entries = ftyp.length + moov.length - 8;
        int newA = r.getInt(entries);
        int newB = r.getInt(entries + 4);
        // Moving moov in front of mdat shifts every chunk by moov's length, and the new offsets
        // must still land on the chunk text.
        assertEquals(chunkA + moov.length, newA);
        assertEquals("CHUNK-A.", new String(r.array(), newA, 8));
        assertEquals("CHUNK-B.", new String(r.array(), newB, 8));

        // a file without moov is refused
        Files.write(in.toPath(), mdat);
        // Any non-zero result counts as the refusal.
        assertTrue(UMediaUtil.fastStartMp4(in.getPath(), out.getPath()) != 0);
    }
}
