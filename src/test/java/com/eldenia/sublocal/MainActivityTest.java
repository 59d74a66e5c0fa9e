/*
 * Each test launches the activity through Robolectric and sends calls as the Dart side would,
 * through BaseActivity.invokeMethod. It then uses settle, so that work on decodeExecutor and
 * whatever that work posted to the main looper have finished before the Answer is read. Media is
 * faked by registering tracks for a path with ShadowMediaExtractor. Results are checked down to
 * the bytes of the written WAV.
 */
package com.eldenia.sublocal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import plugin.MethodCall;
import plugin.MethodResult;

/**
 * Launches MainActivity as the app starts and sends the Dart side's calls on its two channels.
 * Audio input is raw 16-bit PCM registered for a file path, which the host's decoder passes through.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String AUTOTEST = "com.eldenia.sublocal/autotest";
    private static final String AUDIO = "com.eldenia.sublocal/audio";

    /** The answer that one call got. */
    static final class Answer implements MethodResult {
        /**
         * Names the callback that fired: success, error or notImplemented; it stays null until one
         * does.
         */
        String kind;
        Object value;
        String code;
        String message;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }

    private static MainActivity launch(Intent intent) {
        // setup() drives create, start and resume, so handlers set during those callbacks are in
        // place before any call is sent.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Answer send(MainActivity activity, String channel, String method, Map<String, ?> arguments) {
        Answer answer = new Answer();
        // Returns as soon as the handler returns, so a call handed on to the executor may not have
        // been answered yet.
        activity.invokeMethod(channel, new MethodCall(method, arguments), answer);
        return answer;
    }

    /** Waits for the decode executor, then delivers what it posted to the main looper. */
    private static void settle(MainActivity activity) throws Exception {
        // An empty task works as a barrier only when decodeExecutor runs tasks one at a time in
        // order; then every earlier decode has finished. If 30 s pass first, get throws
        // TimeoutException and the test fails.
        activity.decodeExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Answer call(MainActivity activity, String channel, String method, Map<String, ?> arguments) throws Exception {
        Answer answer = send(activity, channel, method, arguments);
        settle(activity);
        return answer;
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Takes key, value, key, value and so on; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Registers one track for the path, as a media file there would hold it. */
    private static String media(MainActivity activity, String name, MediaFormat format, byte[] samples) {
        String path = new File(activity.getCacheDir(), name).getAbsolutePath();
        // The shadow extractor serves this format and these bytes for the path; nothing is written
        // to the file itself.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples);
        return path;
    }

    /** Interleaved 16-bit PCM whose first sample of frame i is i and whose other samples are -1. */
    private static String audio(MainActivity activity, String name, int channels) {
        ByteBuffer pcm = ByteBuffer.allocate(4410 * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
        // 4410 frames of 2 bytes per channel make 0.1 s at 44100 Hz. With 2 channels, frame 3 is
        // the shorts 3 and -1.
        for (int i = 0; i < 4410 * channels; i++) pcm.putShort((short) (i % channels == 0 ? i / channels : -1));
        return media(activity, name, MediaFormat.createAudioFormat("audio/raw", 44100, channels), pcm.array());
    }

    private static String audio(MainActivity activity, String name) {
        return audio(activity, name, 2);
    }

    @Test
    public void autotestMethodsAnswerTheLaunchIntentsExtras() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("autotest_mode", "full")
                .putExtra("autotest_lang", "ja")
                .putExtra("autotest_dir", "/sdcard/tests")
                .putExtra("autotest_target_lang", "en")
                .putExtra("autotest_keep_media", true)
                .putExtra("autotest_gemma", true)
                .putExtra("autotest_gemma_model", "small")
                .putExtra("autotest_gemma_case_path", "/sdcard/case.json")
                .putExtra("autotest_switch_model", "large")
                .putExtra("autotest_cancel_ms", 1500);
        MainActivity activity = launch(intent);
        // The booleans and 1500 must come back with the types they were put with, Boolean and
        // Integer, for assertArrayEquals to match.
        Object[] expected = {"full", "ja", "/sdcard/tests", "en", true, true, "small", "/sdcard/case.json", "large", 1500};
        String[] methods = {"getAutoTestMode", "getAutoTestLanguage", "getAutoTestDirectory",
                "getAutoTestTargetLanguage", "getAutoTestKeepMedia", "getAutoTestGemma", "getAutoTestGemmaModel",
                "getAutoTestGemmaCasePath", "getAutoTestSwitchModel", "getAutoTestCancelMs"};
        Object[] answered = new Object[methods.length];
        for (int i = 0; i < methods.length; i++) answered[i] = call(activity, AUTOTEST, methods[i], null).value;
        assertArrayEquals(expected, answered);
    }

    @Test
    public void absentExtrasAnswerNullFalseOrZero() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertNull(call(activity, AUTOTEST, "getAutoTestMode", null).value);
        assertEquals(false, call(activity, AUTOTEST, "getAutoTestKeepMedia", null).value);
        assertEquals(0, call(activity, AUTOTEST, "getAutoTestCancelMs", null).value);
    }

    @Test
    public void unknownMethodsAnswerNotImplementedOnBothChannels() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("notImplemented", call(activity, AUTOTEST, "getAutoTestColour", null).kind);
        assertEquals("notImplemented", call(activity, AUDIO, "transcribe", null).kind);
    }

    @Test
    public void decodeToPcmWritesTheFirstChannelAsMonoWavAtTheTargetRate() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Four channels, so that only channel 0 may survive: every other channel holds -1, which
        // must never appear in the output.
        String path = audio(activity, "talk.wav", 4);

        Answer answer = call(activity, AUDIO, "decodeToPcm", args("audioPath", path, "cacheKey", "talk"));

        assertEquals("success", answer.kind);
        Map<?, ?> result = (Map<?, ?>) answer.value;
        // The WAV is named sublocal_decode_ plus the cacheKey and sits in the wav folder under
        // filesDir.
        File wav = new File(new File(activity.getFilesDir(), "wav"), "sublocal_decode_talk.wav");
        assertEquals(wav.getAbsolutePath(), result.get("path"));
        // A raw track with no edit list starts at offset 0.
        assertEquals(0.0, result.get("audioOffsetSec"));
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 44 is the size of the canonical WAV header, so everything after it is PCM data.
        int dataSize = bytes.capacity() - 44;
        // 0.1 s at 16000 Hz mono is 1600 samples; a delta of 1 allows for rounding of the frame
        // count.
        assertEquals(1600, dataSize / 2, 1);
        byte[] id = new byte[4];
        bytes.get(id);
        assertEquals("RIFF", new String(id));
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        assertEquals(36 + dataSize, bytes.getInt());
        bytes.get(id);
        assertEquals("WAVE", new String(id));
        bytes.get(id);
        assertEquals("fmt ", new String(id));
        assertEquals(16, bytes.getInt());
        // The fmt fields follow: PCM format 1, 1 channel, 16000 Hz, a byte rate of 16000 × 2 =
        // 32000, block align 2 and 16 bits.
        assertEquals(1, bytes.getShort());
        assertEquals(1, bytes.getShort());
        assertEquals(16000, bytes.getInt());
        assertEquals(32000, bytes.getInt());
        assertEquals(2, bytes.getShort());
        assertEquals(16, bytes.getShort());
        bytes.get(id);
        assertEquals("data", new String(id));
        assertEquals(dataSize, bytes.getInt());
        // Nearest neighbour at 44100/16000 frames a step: output frame o is first sample (int) (o * 2.75625).
        short[] samples = new short[dataSize / 2];
        bytes.asShortBuffer().get(samples);
        // For o = 0 to 5, o × 2.75625 is 0, 2.76, 5.51, 8.27, 11.03 and 13.78, which truncate to
        // the expected 0, 2, 5, 8, 11, 13.
        assertArrayEquals(new short[]{0, 2, 5, 8, 11, 13}, Arrays.copyOf(samples, 6));
        // No -1 anywhere means no sample was taken from another channel.
        for (short sample : samples) assertNotEquals(-1, sample);
    }

    @Test
    public void aSecondDecodeWithTheSameCacheKeyAnswersFromTheCache() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        Map<?, ?> first = (Map<?, ?>) call(activity, AUDIO, "decodeToPcm",
                args("audioPath", audio(activity, "talk.wav"), "cacheKey", "episode")).value;

        // Nothing is registered for this path: only the cache can answer it.
        String missing = new File(activity.getCacheDir(), "gone.wav").getAbsolutePath();
        // The same cacheKey, so the answer must equal the first one, WAV path and offset included.
        Answer second = call(activity, AUDIO, "decodeToPcm", args("audioPath", missing, "cacheKey", "episode"));

        assertEquals("success", second.kind);
        assertEquals(first, second.value);
    }

    @Test
    public void anEditListInTheMoovAddsItsMediaTimeToTheOffset() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        String path = audio(activity, "clip.mp4");
        // media_time 12000 in the track's timescale of 48000 (from its mdhd) is 0.25 s.
        ByteBuffer file = ByteBuffer.allocate(16 + 88)
                .putInt(16).put("ftypisom".getBytes()).putInt(0)
                .putInt(88).put("moov".getBytes())
                .putInt(80).put("trak".getBytes())
                .putInt(32).put("edts".getBytes())
                .putInt(24).put("elst".getBytes()).putInt(0).putInt(1).putInt(1000).putInt(12000)
                .putInt(40).put("mdia".getBytes())
                .putInt(32).put("mdhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(48000).putInt(0).putInt(0);
        // The box sizes nest. ftyp is 16 bytes: 8 of header plus brand isom and minor version 0.
        // moov is 88 = 8 + trak 80, and trak is 8 + edts 32 + mdia 40. edts is 8 + elst 24, where
        // elst holds version/flags 0, one entry, segment duration 1000 and media_time 12000. mdia
        // is 8 + mdhd 32, where mdhd holds version/flags, two times, timescale 48000, duration and
        // language. The audio still comes from the shadow extractor, so the offset must be read
        // from these bytes.
        Files.write(new File(path).toPath(), file.array());

        Answer answer = call(activity, AUDIO, "decodeToPcm", args("audioPath", path, "cacheKey", "clip"));

        assertEquals(0.25, (Double) ((Map<?, ?>) answer.value).get("audioOffsetSec"), 1e-9);
    }

    @Test
    public void aFileWithNoAudioTrackAnswersDecodeError() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // A video-only track, so the decode finds no audio track to read.
        String path = media(activity, "silent.mp4", MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);

        Answer answer = call(activity, AUDIO, "decodeToPcm", args("audioPath", path, "cacheKey", "silent"));

        assertEquals("DECODE_ERROR", answer.code);
        assertEquals("No audio track found", answer.message);
    }

    @Test
    public void cancelDecodeCancelsAQueuedDecodeAndLeavesNoWav() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        String path = audio(activity, "talk.wav");
        CountDownLatch gate = new CountDownLatch(1);
        // Keeps the executor busy until the gate opens, so the decode sent below is still queued
        // when cancelDecode arrives.
        activity.decodeExecutor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });

        Answer decode = send(activity, AUDIO, "decodeToPcm", args("audioPath", path, "cacheKey", "late"));
        Answer cancel = send(activity, AUDIO, "cancelDecode", null);
        gate.countDown();
        // Opening the gate lets the queued decode run; it must see the cancel, answer
        // DECODE_CANCELLED and write no WAV.
        settle(activity);

        assertEquals("success", cancel.kind);
        assertNull(cancel.value);
        assertEquals("DECODE_CANCELLED", decode.code);
        assertFalse(new File(new File(activity.getFilesDir(), "wav"), "sublocal_decode_late.wav").exists());
    }

    @Test
    public void deviceMemoryAndStorageAnswerTheDevicesFigures() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 8L * 1024 * 1024 * 1024;
        // 8 GiB of total memory, which getDeviceMemory is expected to report in MiB: 8 × 1024 =
        // 8192.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);

        assertEquals(8192, call(activity, AUDIO, "getDeviceMemory", null).value);
        long usable = (Long) call(activity, AUDIO, "getAvailableStorage", null).value;
        // Free space can change between the two reads, so a 64 MiB tolerance is allowed.
        assertEquals(activity.getFilesDir().getUsableSpace(), usable, 64 * 1024 * 1024);
    }

    @Test
    public void extractAudioTrackRemuxesIntoASafelyNamedM4a() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        String path = audio(activity, "film.mp4");

        // The test expects each '/' and ':' in the name to become '_'.
        Answer answer = call(activity, AUDIO, "extractAudioTrack", args("videoPath", path, "outputName", "a/b:c"));

        Map<?, ?> result = (Map<?, ?>) answer.value;
        File out = new File(new File(activity.getFilesDir(), "audio_export"), "a_b_c.m4a");
        assertEquals(out.getAbsolutePath(), result.get("path"));
        // The file must be at least the 4410 × 2 × 2 = 17640 bytes of stereo PCM given to the
        // extractor.
        assertTrue(out.length() >= 4410 * 4);
        assertEquals(false, result.get("savedToMediaStore"));
        // Without an outputName, the file must be named audio.m4a.
        Map<?, ?> unnamed = (Map<?, ?>) call(activity, AUDIO, "extractAudioTrack", args("videoPath", path)).value;
        assertTrue(((String) unnamed.get("path")).endsWith("/audio_export/audio.m4a"));
    }

    @Test
    public void extractAudioTrackOfAFileWithNoAudioAnswersExtractError() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        String path = media(activity, "mute.mp4", MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);

        assertEquals("EXTRACT_ERROR", call(activity, AUDIO, "extractAudioTrack", args("videoPath", path)).code);
    }
}
