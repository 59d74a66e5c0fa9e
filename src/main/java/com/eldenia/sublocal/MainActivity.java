/*
 * Decodes the audio of a media file into a cached mono 16-bit WAV at a requested sample rate and
 * reports when that audio starts. It also remuxes an audio track into an m4a file that can be
 * published to the shared music collection. decodeAudioToWav pulls samples through MediaExtractor
 * and MediaCodec, keeps the first channel, resamples with resampleAudio, and patches the WAV
 * header once the data length is known. The start offset is the first output timestamp plus an
 * edit-list media time, which is found with findBox in the source's container boxes.
 * latestRequestId is shared state: a decode whose requestId no longer matches it throws
 * CancellationException and removes its partial output.
 */
package com.eldenia.sublocal;

import app.channel.MainChannelHandler;
import base.BaseActivity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Holds the id of the newest decode request. decodeAudioToWav compares its own requestId with
     * this value before, during and after decoding, so storing a newer id here makes an older
     * decode that is still running throw CancellationException and delete its files.
     */
    public final AtomicInteger latestRequestId = new AtomicInteger(0);
    /**
     * Single-thread executor: tasks submitted to it run one at a time, in submission order.
     */
    public final ExecutorService decodeExecutor =
            Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both channels use the same handler class; only the second constructor argument, 0 or 1,
        // tells the two instances apart.
        setMethodCallHandler("com.eldenia.sublocal/autotest", new MainChannelHandler(this, 0));
        setMethodCallHandler("com.eldenia.sublocal/audio", new MainChannelHandler(this, 1));
    }

    /**
     * Returns the absolute WAV path under "path" and the offset in seconds under "audioOffsetSec".
     * Only cacheKey names the output file, so a key reused with a different path or targetRate
     * returns the earlier file.
     */
    public final java.util.HashMap<String, Object> decodeAudioToWav(
            int targetRate, int requestId, String path, String cacheKey
    ) throws java.io.IOException {
        long decodeStartNs = System.nanoTime();
        java.io.File wavDir = new java.io.File(getFilesDir(), "wav");
        if (!wavDir.exists()) wavDir.mkdirs();
        java.io.File outFile = new java.io.File(wavDir,
                "sublocal_decode_" + cacheKey + ".wav");
        java.io.File metaFile = new java.io.File(outFile.getPath() + ".meta");
        // A hit needs a WAV longer than its 44-byte header plus a meta file. The meta file is
        // written only after the header and offset are final, so its presence marks a finished
        // decode.
        boolean decodeCacheHit =
                outFile.exists() && outFile.length() > 44 && metaFile.exists();
        if (decodeCacheHit) {
            java.lang.StringBuilder metaText = new java.lang.StringBuilder();
            try (java.io.InputStreamReader reader = new java.io.InputStreamReader(
                    new java.io.FileInputStream(metaFile),
                    java.nio.charset.StandardCharsets.UTF_8)) {
                char[] chars = new char[8192];
                int count;
                while ((count = reader.read(chars)) != -1) {
                    metaText.append(chars, 0, count);
                }
            }
            // The meta text is the offset as written by String.valueOf(double). If it fails to
            // parse, the cache counts as a miss and decoding starts over.
            java.lang.String meta = metaText.toString().trim();
            java.lang.Double audioOffsetSec;
            try {
                audioOffsetSec = java.lang.Double.parseDouble(meta);
            } catch (java.lang.NumberFormatException e) {
                audioOffsetSec = null;
            }
            if (audioOffsetSec != null) {
                double elapsedMs = (System.nanoTime() - decodeStartNs) / 1e6;
                android.util.Log.i(
                        "SubLocalPerf",
                        "decode cacheHit=true elapsedMs=" + (long) elapsedMs
                                + " path=" + new java.io.File(path).getName());
                java.util.HashMap<String, Object> cached = new java.util.HashMap<>();
                cached.put("path", outFile.getAbsolutePath());
                cached.put("audioOffsetSec", audioOffsetSec);
                return cached;
            }
        }
        // On a miss the old meta file is removed first, so an interrupted decode leaves no meta
        // file and is not taken as a hit later.
        metaFile.delete();

        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (java.lang.Exception e) {
            extractor.release();
            throw e;
        }

        // Only the first track whose MIME type starts with audio/ is decoded.
        int audioTrack = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            android.media.MediaFormat f = extractor.getTrackFormat(i);
            String mime = f.getString(android.media.MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                audioTrack = i; break;
            }
        }
        if (audioTrack < 0) { extractor.release(); throw new java.lang.RuntimeException("No audio track found"); }

        extractor.selectTrack(audioTrack);
        android.media.MediaFormat format = extractor.getTrackFormat(audioTrack);
        String mime = format.getString(android.media.MediaFormat.KEY_MIME);
        // These source values are fallbacks only. INFO_OUTPUT_FORMAT_CHANGED replaces them with
        // the decoder's real output format and also sets the resampling ratio.
        int srcSampleRate = format.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
        android.media.MediaCodec codec = null;
        try {
            codec = android.media.MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (java.lang.Exception e) {
            if (codec != null) codec.release();
            extractor.release();
            throw e;
        }

        // The 44 zero bytes reserve room for the WAV header, which is overwritten once
        // totalWritten is known.
        java.io.FileOutputStream fos = null;
        try {
            fos = new java.io.FileOutputStream(outFile);
            byte[] wavHeaderPlaceholder = new byte[44];
            fos.write(wavHeaderPlaceholder);
        } catch (java.lang.Exception e) {
            try { codec.stop(); } catch (java.lang.Exception ignored) {}
            codec.release();
            extractor.release();
            outFile.delete();
            throw e;
        }

        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
        int totalWritten = 0;
        int outputChannels = channelCount;
        int outputSampleRate = srcSampleRate;
        // A one-element array, so resampleAudio can carry its fractional read position from one
        // output chunk into the next.
        double[] resampleFrac = {0.0};
        double ratio = 1.0;
        long firstSamplePts = Long.MIN_VALUE;
        boolean inputDone = false;
        boolean outputDone = false;

        try {
            while (!outputDone) {
                // Checked on every loop pass, so a newer request stops this decode within roughly
                // one input wait and one output wait of 10 ms each.
                if (requestId != latestRequestId.get()) {
                    throw new CancellationException();
                }

                if (!inputDone) {
                    int inIdx = codec.dequeueInputBuffer(10000);
                    if (inIdx >= 0) {
                        java.nio.ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                        int sz = extractor.readSampleData(inBuf, 0);
                        // A negative size means the extractor has no samples left. An empty buffer
                        // flagged END_OF_STREAM makes the codec drain, and the loop keeps
                        // dequeuing output until that flag comes back on an output buffer.
                        if (sz < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIdx, 0, sz, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                int outIdx = codec.dequeueOutputBuffer(info, 10000);
                if (outIdx == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    android.media.MediaFormat fmt = codec.getOutputFormat();
                    int sr = fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
                    int ch = fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
                    outputSampleRate = sr;
                    outputChannels = ch;
                    // ratio is output samples per decoded sample; for example, targetRate 16000
                    // with a 48000 Hz output gives 1/3.
                    ratio = (double) targetRate / sr;
                    android.util.Log.d("AudioDecode", "format changed: sampleRate=" + sr + " channels=" + ch + " ratio=" + ratio);
                } else if (outIdx >= 0) {
                    // The end-of-stream buffer may still carry data, so its bytes are written
                    // below before the loop ends.
                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                    if (info.size > 0) {
                        // PTS of the first PCM output, used for the WAV offset.
                        if (firstSamplePts == Long.MIN_VALUE) firstSamplePts = info.presentationTimeUs;

                        java.nio.ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        byte[] chunk = new byte[info.size];
                        outBuf.get(chunk);

                        byte[] channelsAdjusted = chunk;
                        if (outputChannels > 1) {
                            // Keep the first channel of interleaved 16-bit PCM.
                            int mono = channelsAdjusted.length / outputChannels / 2 * 2;
                            byte[] tmp = new byte[mono];
                            for (int i = 0; i < mono / 2; i++) {
                                tmp[i * 2] = channelsAdjusted[i * 2 * outputChannels];
                                tmp[i * 2 + 1] = channelsAdjusted[i * 2 * outputChannels + 1];
                            }
                            channelsAdjusted = tmp;
                        }

                        // At equal rates the mono PCM is written unchanged.
                        if (outputSampleRate != targetRate) {
                            channelsAdjusted = resampleAudio(channelsAdjusted, ratio, resampleFrac);
                        }
                        fos.write(channelsAdjusted);
                        totalWritten += channelsAdjusted.length;
                    }
                    codec.releaseOutputBuffer(outIdx, false);
                }
            }
        } catch (java.lang.Exception e) {
            // Any failure, cancellation included, removes both files, so a partial WAV is never
            // paired with a meta file.
            outFile.delete(); metaFile.delete();
            throw e;
        } finally {
            // Codec, extractor and stream are released on every path; errors from stop are ignored
            // so that the release calls still run.
            try { codec.stop(); } catch (java.lang.Exception ignored) {}
            codec.release();
            extractor.release();
            fos.close();
        }

        // A request superseded after the loop has finished is still discarded before the header
        // and meta file are written.
        if (requestId != latestRequestId.get()) {
            outFile.delete(); metaFile.delete();
            throw new CancellationException();
        }

        // The RIFF size counts everything after its own 8-byte field: 36 header bytes plus the PCM
        // data. For targetRate 16000, byteRate is 16000 × 2 = 32000 bytes per second of mono
        // 16-bit audio, so 320000 data bytes are 10 seconds.
        int riffChunkSize = totalWritten + 36;
        int byteRate = targetRate * 2;
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(outFile, "rw");
        raf.seek(0);
        java.nio.ByteBuffer hdr = java.nio.ByteBuffer.allocate(44).order(
                java.nio.ByteOrder.LITTLE_ENDIAN);
        hdr.put(new byte[]{'R', 'I', 'F', 'F'}); hdr.putInt(riffChunkSize);
        hdr.put(new byte[]{'W', 'A', 'V', 'E'});
        hdr.put(new byte[]{'f', 'm', 't', ' '}); hdr.putInt(16);
        // Format 1 is linear PCM, with one channel to match the mono data; block align 2 and 16
        // bits per sample follow.
        hdr.putShort((short) 1); hdr.putShort((short) 1);
        hdr.putInt(targetRate); hdr.putInt(byteRate);
        hdr.putShort((short) 2); hdr.putShort((short) 16);
        hdr.put(new byte[]{'d', 'a', 't', 'a'}); hdr.putInt(totalWritten);
        raf.write(hdr.array());
        raf.close();

        // Audio offset: PTS of the first decoded sample plus the media time
        // of the source's edit list, if one is found.
        double audioOffsetSec = 0.0;
        if (firstSamplePts != java.lang.Long.MIN_VALUE) {
            // Microseconds to seconds: a first PTS of 23220 µs gives 0.02322 s.
            audioOffsetSec = firstSamplePts / 1_000_000.0;
        }

        double editListOffsetSec = 0.0;
        try {
            // The edit list is read only for ISO base media extensions. A path with no dot is
            // compared whole, so it matches only if the entire path equals one of the extensions.
            int dot = path.lastIndexOf('.');
            String extension = (dot < 0 ? path : path.substring(dot + 1))
                    .toLowerCase(java.util.Locale.ROOT);
            if (extension.equals("mp4") || extension.equals("m4a") || extension.equals("m4v")
                    || extension.equals("mov") || extension.equals("3gp")) {
                double mediaTimeSec = 0.0;
                try (java.io.RandomAccessFile mp4 = new java.io.RandomAccessFile(path, "r")) {
                    long length = mp4.length();
                    long boxStart = 0L;
                    // Walks the top-level boxes, each of which begins with a 32-bit big-endian
                    // size and a 4-byte type; masking with 0xffffffffL reads the size as unsigned.
                    while (boxStart + 8 <= length) {
                        mp4.seek(boxStart);
                        byte[] header = new byte[8];
                        if (mp4.read(header) < 8) break;
                        long boxSize = java.nio.ByteBuffer.wrap(header)
                                .order(java.nio.ByteOrder.BIG_ENDIAN).getInt() & 0xffffffffL;
                        // Size 1 means a 64-bit size follows the type field; size 0 means the box
                        // runs to the end of the file.
                        if (boxSize == 1L && boxStart + 16 <= length) {
                            byte[] largeSize = new byte[8];
                            mp4.seek(boxStart + 8);
                            if (mp4.read(largeSize) < 8) break;
                            boxSize = java.nio.ByteBuffer.wrap(largeSize)
                                    .order(java.nio.ByteOrder.BIG_ENDIAN).getLong();
                        } else if (boxSize == 0L) {
                            boxSize = length - boxStart;
                        }
                        // A size below the 8-byte header would not advance boxStart, so the walk
                        // stops here instead of looping forever.
                        if (boxSize < 8L) break;
                        // 'moov': search it for 'elst' and stop scanning either way.
                        if ((header[4] & 0xff) == 109 && (header[5] & 0xff) == 111
                                && (header[6] & 0xff) == 111 && (header[7] & 0xff) == 118) {
                            // At most 64 MiB (67108864 bytes) of the box body is read into memory.
                            int bodyLength = (int) Math.min(boxSize - 8, 67108864L);
                            if (bodyLength > 0) {
                                mp4.seek(boxStart + 8);
                                byte[] body = new byte[bodyLength];
                                mp4.read(body);
                                // The first track with an edit list, and its media header for the timescale.
                                java.nio.ByteBuffer tracks = java.nio.ByteBuffer.wrap(body);
                                java.nio.ByteBuffer track, editList = null, mediaHeader = null;
                                while (editList == null
                                        && (track = findBox(tracks, new int[]{116, 114, 97, 107}, 0)) != null) {
                                    // tracks wraps body directly, so the slice's arrayOffset plus
                                    // its limit is the index just past this track's body, and the
                                    // next search starts after this track.
                                    tracks.position(track.arrayOffset() + track.limit());
                                    // The edit list is searched in a duplicate so that track's own
                                    // position stays at its start for the media-header search.
                                    editList = findBox(track.duplicate(), new int[]{101, 108, 115, 116}, 0);
                                    mediaHeader = findBox(track, new int[]{109, 100, 104, 100}, 0);
                                }
                                if (editList != null) {
                                    // The edit-list body starts with a 1-byte version, 3 flag
                                    // bytes and a 32-bit entry count; only the first entry is
                                    // read.
                                    byte version = editList.get();
                                    editList.position(editList.position() + 3);
                                    if (editList.getInt() > 0) {
                                        long mediaTime;
                                        // Version 1 entries hold a 64-bit segment duration and a
                                        // 64-bit media time, version 0 entries 32-bit ones; the
                                        // duration is skipped.
                                        if (version == 1) {
                                            editList.getLong();
                                            mediaTime = editList.getLong();
                                        } else {
                                            editList.getInt();
                                            mediaTime = editList.getInt();
                                        }
                                        // A media time of -1 marks an empty edit and zero adds
                                        // nothing, so only positive values count. The timescale
                                        // sits at byte 20 of a version-1 media header and at byte
                                        // 12 of a version-0 one; for example, media time 1024 at
                                        // timescale 44100 gives about 0.0232 s.
                                        if (mediaTime != -1L && mediaTime > 0L) {
                                            mediaTimeSec = (double) mediaTime
                                                    / mediaHeader.getInt(mediaHeader.get(0) == 1 ? 20 : 12);
                                        }
                                    }
                                }
                            }
                            // Scanning ends at the first moov box, whether or not an edit list was
                            // found.
                            break;
                        }
                        boxStart += boxSize;
                    }
                }
                editListOffsetSec = mediaTimeSec;
            }
        } catch (java.lang.Exception e) {
            // A parse error only logs; the edit-list part stays at zero and the decoded WAV is
            // still returned.
            android.util.Log.d("AudioDecode", "readEditListOffset error: " + e.getMessage());
        }
        audioOffsetSec += editListOffsetSec;

        if (requestId != latestRequestId.get()) {
            outFile.delete(); metaFile.delete();
            throw new CancellationException();
        }
        // Persist the offset so a later call with the same cache key can
        // skip decoding (the cacheHit branch further up).
        try (java.io.FileOutputStream metaOut = new java.io.FileOutputStream(metaFile)) {
            metaOut.write(
                String.valueOf(audioOffsetSec).getBytes(
                    java.nio.charset.StandardCharsets.UTF_8));
        }
        // Data bytes divided by bytes per second; used only in the log line.
        double durationSec = (double) totalWritten / byteRate;
        double elapsedMs = (System.nanoTime() - decodeStartNs) / 1e6;
        android.util.Log.i(
                "SubLocalPerf",
                "decode cacheHit=false audioSec=" + String.format("%.2f", durationSec)
                        + " elapsedMs=" + (long) elapsedMs
                        + " path=" + new java.io.File(path).getName());
        java.util.HashMap<String, Object> resultMap = new java.util.HashMap<>();
        resultMap.put("path", outFile.getAbsolutePath());
        resultMap.put("audioOffsetSec", audioOffsetSec);
        return resultMap;
    }

    /**
     * Remuxes the first audio track of the source, without transcoding, into
     * the app's audio_export directory and, on Android 10+ (API 29), copies
     * the result into MediaStore.Audio under Music/SubLocal.
     */
    public final HashMap<String, Object> exportAudio(String sourcePath, String displayName) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(sourcePath);
        } catch (Exception e) {
            extractor.release();
            throw e;
        }

        int audioTrack = -1;
        MediaFormat audioFormat = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                audioTrack = i;
                audioFormat = f;
                break;
            }
        }
        if (audioTrack < 0 || audioFormat == null) {
            extractor.release();
            throw new RuntimeException("No audio track found");
        }
        extractor.selectTrack(audioTrack);

        File cacheDir = new File(getFilesDir(), "audio_export");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe
        // become underscores, so "a/b:c" turns into "a_b_c"; an empty result falls back to
        // "audio".
        String safeName = displayName.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (safeName.isEmpty()) safeName = "audio";
        File outFile = new File(cacheDir, safeName + ".m4a");
        // An earlier export with the same name is replaced.
        if (outFile.exists()) outFile.delete();

        MediaMuxer muxer = null;
        int muxTrack;
        try {
            muxer = new MediaMuxer(outFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The extractor's track format goes to the muxer unchanged, so samples are copied
            // still compressed. addTrack must come before start, and start before any
            // writeSampleData.
            muxTrack = muxer.addTrack(audioFormat);
            muxer.start();
        } catch (Exception e) {
            if (muxer != null) muxer.release();
            extractor.release();
            throw e;
        }

        // ByteBuffer large enough for any audio frame in m4a (1 MB covers it comfortably).
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                // Each pass copies one compressed sample, with its timestamp and flags, from the
                // extractor into the muxer; a negative size marks the end of the track.
                int size = extractor.readSampleData(buf, 0);
                if (size < 0) break;
                // When a reported size exceeds the buffer, the buffer is replaced by one 1.5 times
                // that size for later reads.
                if (size > buf.capacity()) {
                    buf = java.nio.ByteBuffer.allocate(size * 3 / 2);
                }
                info.offset = 0;
                info.size = size;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(muxTrack, buf, info);
                extractor.advance();
            }
        } finally {
            // Each teardown call has its own catch, so a failing stop still lets both release
            // calls run.
            try { muxer.stop(); } catch (Exception ignored) {}
            try { muxer.release(); } catch (Exception ignored) {}
            try { extractor.release(); } catch (Exception ignored) {}
        }

        boolean savedToMediaStore = false;
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY need API 29. On older releases
        // only the private file is produced and savedToMediaStore stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Uri collection = MediaStore.Audio.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY);
                ContentResolver resolver = getContentResolver();
                // Remove any earlier entry with the same name.
                try {
                    // LIKE with a trailing % matches Music/SubLocal and anything under it with the
                    // same display name.
                    resolver.delete(collection,
                            "_display_name = ? AND relative_path LIKE ?",
                            new String[]{safeName + ".m4a", "Music/SubLocal%"});
                } catch (Exception ignored) {}

                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Audio.Media.DISPLAY_NAME, safeName + ".m4a");
                cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4");
                cv.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/SubLocal");
                // With IS_PENDING set to 1 the entry stays hidden from other apps until the copy
                // finishes and the flag is set back to 0.
                cv.put(MediaStore.Audio.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(collection, cv);
                if (uri != null) {
                    java.io.OutputStream stream = resolver.openOutputStream(uri);
                    if (stream != null) {
                        try (java.io.OutputStream os = stream) {
                            try (java.io.FileInputStream fis = new java.io.FileInputStream(outFile)) {
                                copyFile(fis, os);
                            }
                        }
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.Audio.Media.IS_PENDING, 0);
                        resolver.update(uri, done, null, null);
                        savedToMediaStore = true;
                    } else {
                        // Without a stream to write to, the empty pending entry is deleted instead
                        // of being left behind.
                        resolver.delete(uri, null, null);
                    }
                }
            } catch (Exception e) {
                // A MediaStore failure is only logged; the local path is still returned, with
                // savedToMediaStore false.
                android.util.Log.e("AudioExport", "MediaStore save failed: " + e.getMessage());
            }
        }

        HashMap<String, Object> out = new HashMap<>();
        out.put("path", outFile.getAbsolutePath());
        out.put("savedToMediaStore", savedToMediaStore);
        return out;
    }

    private static void copyFile(java.io.InputStream in, java.io.OutputStream out) throws IOException {
        byte[] chunk = new byte[8192];
        int n;
        // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
    }

    /** Depth-first search for the body of the first MP4 box of the given type. */
    public static java.nio.ByteBuffer findBox(java.nio.ByteBuffer data, int[] type, int depth) {
        // Recursion stops after 10 levels of nested boxes.
        if (depth > 10) return null;
        // Each box needs at least its 8-byte header, and data's position moves past every box
        // examined.
        while (data.remaining() >= 8) {
            int pos = data.position();
            int size = data.getInt();
            byte t0 = data.get(); byte t1 = data.get(); byte t2 = data.get(); byte t3 = data.get();
            // Size 1 takes the next 4 bytes as the size; size 0 stretches the box to the end of
            // the buffer.
            if (size == 1 && data.remaining() >= 8) size = data.getInt();
            else if (size == 0) size = data.remaining() + 8;
            if (size < 8) break;
            // On a match, the returned slice starts at the body, is limited to its length and
            // shares data's backing array; a body longer than what remains returns null.
            if (t0 == type[0] && t1 == type[1] && t2 == type[2] && t3 == type[3]) {
                int bodySize = size - 8;
                if (data.remaining() < bodySize) return null;
                java.nio.ByteBuffer box = data.slice();
                box.limit(bodySize);
                return box;
            }
            // A box that does not match is searched recursively as if it were a container, which
            // makes the search depth-first; afterwards data's position moves past the box.
            if (size - 8 <= 0 || data.remaining() < size - 8) return null;
            java.nio.ByteBuffer box = data.slice();
            box.limit(size - 8);
            java.nio.ByteBuffer found = findBox(box, type, depth + 1);
            if (found != null) return found;
            data.position(pos + size);
        }
        return null;
    }

    /**
     * Nearest-neighbour resampling of 16-bit mono PCM. fracHolder[0] carries
     * the fractional source position from one call to the next.
     */
    public static byte[] resampleAudio(byte[] data, double ratio, double[] fracHolder) {
        // Each frame is 2 bytes; integer division drops a trailing odd byte.
        double srcFrames = data.length / 2;
        double frac = fracHolder[0];
        // For example, 480 frames at ratio 1/3 with frac 0 give 160 outputs taken from frames 0,
        // 3, …, 477, and frac stays 0. With 482 frames, the 160 outputs leave frac 482 − 480 = 2,
        // so the next call reads frame o×3 − 2.
        int outputCount = (int) ((srcFrames + frac) * ratio);
        double step = 1.0 / ratio;
        byte[] result = new byte[outputCount * 2];
        for (int o = 0; o < outputCount; o++) {
            double pos = o * step - frac;
            int i = (int) pos;
            // A position before this buffer's start or past its last frame leaves that output
            // sample at zero.
            if (i < 0 || i * 2 + 1 >= data.length) continue;
            // The two bytes are combined as a little-endian sample and written back in the same
            // order.
            int s = ((data[i * 2] & 0xFF) | (data[i * 2 + 1] << 8));
            result[o * 2] = (byte) (s & 0xFF);
            result[o * 2 + 1] = (byte) ((s >> 8) & 0xFF);
        }
        frac = frac + srcFrames - outputCount * step;
        fracHolder[0] = frac;
        return result;
    }
}
