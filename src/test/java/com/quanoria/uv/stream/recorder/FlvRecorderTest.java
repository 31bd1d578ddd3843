/*
 * Checks FlvRecorder by writing sample FLV files with FlvSamples, replaying them into a recorder
 * through FlvFileMediaStream, and reading the output back to compare tags by type. The record
 * helpers forward audio, video and notify callbacks to the recorder until the stream runs out, and
 * they release the stream and then the recorder, after which the file is read. Other tests cover
 * input arriving through a named pipe with a pause in the middle of a tag, appending to an
 * existing recording, tags written at release, and the first timestamp being written as zero.
 */
package com.quanoria.uv.stream.recorder;

import static com.quanoria.uv.fformat.FlvSamples.AUDIO;
import static com.quanoria.uv.fformat.FlvSamples.DATA;
import static com.quanoria.uv.fformat.FlvSamples.VIDEO;
import static com.quanoria.uv.fformat.FlvSamples.ofType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.fformat.FlvSamples;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlvRecorderTest {

    @TempDir
    File dir;

    /** Feeds every tag of an FLV file, as FlvFileMediaStream reads it, to the recorder. */
    private static void record(final File source, final FlvRecorder recorder) throws Exception {
        // Opens the file as an FlvFileMediaStream and replays it through the other record helper.
        record(new FlvFileMediaStream(source), recorder);
    }

    private static void record(final FlvFileMediaStream stream, final FlvRecorder recorder) throws Exception {
        // Only audio, video and notify callbacks are forwarded; any other callback keeps the
        // adapter's behaviour.
        final IMediaStream.ListenerAdapter forward = new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(final MediaData data) {
                recorder.onAudioData(data);
            }

            @Override
            public void onVideoData(final MediaData data) {
                recorder.onVideoData(data);
            }

            @Override
            public void onNotify(final Object object) {
                recorder.onNotify(object);
            }
        };
        // Loops until retrieve returns false; the empty body is intended.
        while (stream.retrieve(forward)) {
        }
        stream.release();
        // The recorder is released last; the file is read back only after this.
        recorder.release();
    }

    private static Object metaData(final FlvSamples.Tag tag) throws Exception {
        // Parses the tag body as script data; the first entry must be onMetaData, and its value is
        // returned.
        final Flv.ScriptData[] sd = Flv.readScriptData(new ByteArrayInputStream(tag.body), tag.body.length);
        assertEquals("onMetaData", sd[0].name);
        return sd[0].value;
    }

    @Test
    void recordedFileReadsBackWithTheSameTags() throws Exception {
        final File source = new File(dir, "in.flv"), copy = new File(dir, "out.flv");
        final List<FlvSamples.Tag> tags = FlvSamples.write(source);

        record(source, new FlvRecorder(copy, 4096));

        final List<FlvSamples.Tag> back = FlvSamples.readTags(copy);
        assertEquals(ofType(tags, VIDEO), ofType(back, VIDEO));
        assertEquals(ofType(tags, AUDIO), ofType(back, AUDIO));
        // Exactly one data tag comes out, at timestamp 0, and its metadata value matches the
        // source's first tag.
        assertEquals(1, ofType(back, DATA).size());
        assertEquals(0L, ofType(back, DATA).get(0).timestamp);
        assertEquals(metaData(tags.get(0)), metaData(ofType(back, DATA).get(0)));
    }

    @Test
    void fileArrivingThroughAPipeIsRecordedWhole() throws Exception {
        final File source = new File(dir, "in.flv"), pipe = new File(dir, "pipe.flv"), copy = new File(dir, "out.flv");
        final List<FlvSamples.Tag> tags = FlvSamples.write(source, false, 500);
        final byte[] bytes = Files.readAllBytes(source.toPath());
        // mkfifo makes a named pipe; the test needs it to exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // the writer stops 100 ms in the middle of the first video body
        final int split = 13 + FlvSamples.pack(tags.subList(0, 2)).length + 11 + tags.get(2).body.length / 2;
        // Confirms that the split really falls inside a video tag.
        assertEquals(VIDEO, tags.get(2).type);
        final Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(bytes, 0, split);
                // The 100 ms pause makes the reader meet a partial tag and have to wait for the
                // rest.
                Thread.sleep(100);
                out.write(bytes, split, bytes.length - split);
            } catch (final Exception e) {
            }
        });
        writer.start();

        // buffered, as a pipe cannot seek past the header
        record(new FlvFileMediaStream(pipe, 128 * 1024), new FlvRecorder(copy, 0));
        // The writer ends when the pipe's reader has taken all bytes; the join makes sure it has
        // finished before the output is checked.
        writer.join();

        final List<FlvSamples.Tag> back = FlvSamples.readTags(copy);
        assertEquals(ofType(tags, VIDEO), ofType(back, VIDEO));
        assertEquals(ofType(tags, AUDIO), ofType(back, AUDIO));
    }

    @Test
    void appendContinuesTheFile() throws Exception {
        final File source = new File(dir, "in.flv"), copy = new File(dir, "out.flv");
        final List<FlvSamples.Tag> tags = FlvSamples.write(source, false, 500);
        // The first pass replaces the file (false); the second appends to it (true).
        record(source, new FlvRecorder(copy, false, 0));
        final List<FlvSamples.Tag> first = FlvSamples.readTags(copy);

        record(source, new FlvRecorder(copy, true, 0));

        final List<FlvSamples.Tag> back = FlvSamples.readTags(copy);
        // The second pass adds one more copy of every tag.
        assertEquals(2 * tags.size(), back.size());
        assertEquals(first, back.subList(0, first.size()));
        // Appended tags start 100 ms after the last tag already in the file; a last timestamp of
        // 2000 puts an appended audio tag with timestamp t at 2100 + t.
        final long base = first.get(first.size() - 1).timestamp + 100;
        final List<FlvSamples.Tag> shifted = new ArrayList<FlvSamples.Tag>();
        for (final FlvSamples.Tag t : ofType(tags, AUDIO)) {
            shifted.add(new FlvSamples.Tag(AUDIO, base + t.timestamp, t.body));
        }
        // Only audio is compared after the shift; the earlier part must match the first recording
        // exactly.
        assertEquals(shifted, ofType(back.subList(first.size(), back.size()), AUDIO));
    }

    @Test
    void releaseWritesTagsStillQueued() throws Exception {
        final File copy = new File(dir, "out.flv");
        final FlvRecorder recorder = new FlvRecorder(copy, 0);
        for (int i = 0; i < 3; i++) {
            // Three video tags at 0, 40 and 80, each with a two-byte body of 0x22 and its index.
            recorder.onVideoData(new MediaDataByteArray(40 * i, 40 * i, new ByteArray(new byte[] { 0x22, (byte) i })));
        }
        // Nothing has been flushed before this; release must write all three tags.
        recorder.release();

        final List<FlvSamples.Tag> back = FlvSamples.readTags(copy);
        assertEquals(3, back.size());
        // The third tag keeps its 80.
        assertEquals(80L, back.get(2).timestamp);
    }

    @Test
    void firstRelativeTimeIsWrittenAsZero() throws Exception {
        final File copy = new File(dir, "out.flv");
        final FlvRecorder recorder = new FlvRecorder(copy, 0);
        // A first timestamp of 1000 is written as 0, while the following 23 is written unchanged.
        recorder.onAudioData(new MediaDataByteArray(1000, new byte[] { (byte) 0xAF, 1 }));
        recorder.onAudioData(new MediaDataByteArray(23, new byte[] { (byte) 0xAF, 2 }));
        recorder.release();

        final List<FlvSamples.Tag> back = FlvSamples.readTags(copy);
        assertEquals(2, back.size());
        assertEquals(0L, back.get(0).timestamp);
        assertEquals(23L, back.get(1).timestamp);
    }
}
