/*
 * Decodes the first audio track of a record into 16-bit PCM held in memory, then writes a chosen
 * time span of it as a WAV file. create drives MediaExtractor and MediaCodec together, feeding
 * compressed samples in and collecting decoded bytes out, while a ProgressListener can end the
 * work early. Sample rate and channel count start from the container's track format and are
 * replaced by the decoder's output format when it reports one. WriteWAVFile then reads the shared
 * sample buffer, sample rate and channel count to build the header and data.
 */
package com.misaza.callrecord.views.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * The decoded audio of a record: 16-bit PCM samples, interleaved by channel, that can be written
 * out as a WAV file.
 */
public class SoundFile {

    /**
     * Called once per compressed sample fed to the decoder, with the share of the file's bytes
     * read so far.
     */
    public interface ProgressListener {
        /**
         * Returns false to stop the decoding.
         */
        boolean reportProgress(double fractionComplete);
    }

    private int mSampleRate;
    private int mChannels;
    /**
     * Interleaved samples: for stereo, index 2n is the left and 2n+1 the right sample of frame n.
     */
    private ShortBuffer mSamples;

    /**
     * Instances come only from create, which fills all three fields.
     */
    private SoundFile() {
    }

    /**
     * Decodes the first audio track of the file. Returns null when the file has no audio track or
     * when the listener stops the decoding.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaFormat format = null;
        int track = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            // The first track whose MIME type begins with "audio/" wins; later audio tracks are
            // ignored.
            if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                format = trackFormat;
                track = i;
                break;
            }
        }
        if (track < 0) {
            extractor.release();
            return null;
        }
        extractor.selectTrack(track);

        SoundFile soundFile = new SoundFile();
        // Provisional values from the container; the decoder's own output format may override them
        // during decoding.
        soundFile.mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        soundFile.mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();

        // The fraction counts compressed sample bytes against the whole file size, so container
        // overhead keeps it a little under 1; a 50,000-byte file after 20,000 bytes read reports
        // 0.4.
        long fileSize = new File(path).length();
        long bytesRead = 0;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        boolean keepGoing = true;
        // Each pass feeds at most one input buffer and drains at most one output buffer, until the
        // end-of-stream flag comes out or the listener says stop.
        while (!outputDone && keepGoing) {
            if (!inputDone) {
                // A 100-microsecond wait; a negative index means no buffer was free yet, and the
                // pass goes on to draining.
                int inputIndex = codec.dequeueInputBuffer(100);
                if (inputIndex >= 0) {
                    int size = extractor.readSampleData(inputBuffers[inputIndex], 0);
                    if (size < 0) {
                        // An empty buffer flagged end of stream tells the decoder to flush; the
                        // loop keeps draining until that flag comes back out.
                        codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                        bytesRead += size;
                        // A zero-length file reports 0 rather than dividing by zero; a false
                        // answer ends the loop after this pass.
                        keepGoing = listener.reportProgress(fileSize > 0 ? (double) bytesRead / fileSize : 0);
                    }
                }
            }

            int outputIndex = codec.dequeueOutputBuffer(info, 100);
            if (outputIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputIndex];
                // Only info.size bytes starting at info.offset hold decoded audio; the rest of the
                // buffer is not copied.
                byte[] chunk = new byte[info.size];
                outputBuffer.position(info.offset);
                outputBuffer.get(chunk, 0, info.size);
                outputBuffer.clear();
                pcm.write(chunk, 0, chunk.length);
                // The buffer must go back to the codec or it runs out of output buffers and
                // stalls.
                codec.releaseOutputBuffer(outputIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // With the older buffer-array API the arrays must be fetched again after this
                // notice, or indexes point at stale buffers.
                outputBuffers = codec.getOutputBuffers();
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = codec.getOutputFormat();
                // The decoded PCM may differ from the container's description, so the real rate
                // and channel count replace the provisional ones.
                soundFile.mSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                soundFile.mChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
        }
        // Codec and extractor are released on both the finished and the stopped path before
        // deciding what to return.
        codec.stop();
        codec.release();
        extractor.release();
        if (!keepGoing) {
            return null;
        }

        // The decoder writes samples in the device's byte order.
        soundFile.mSamples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
        return soundFile;
    }

    /**
     * Writes the samples from startTime to endTime (seconds, cut to what was decoded) as a
     * RIFF/WAVE file of 16-bit PCM.
     */
    public void WriteWAVFile(File outputFile, float startTime, float endTime) throws IOException {
        // Frames are per-channel sample groups: 88,200 stereo samples make 44,100 frames.
        int frames = mSamples.limit() / mChannels;
        // Both ends are clamped to the decoded frames; mono at 8000 Hz with a start of 1.5 s and
        // an end of 2.0 s gives frames 12,000 to 16,000.
        int startFrame = Math.max(0, Math.min(frames, (int) (startTime * mSampleRate)));
        // An end before the start collapses to the start, giving a 44-byte header-only file.
        int endFrame = Math.max(startFrame, Math.min(frames, (int) (endTime * mSampleRate)));
        // Two bytes per 16-bit sample; the example above gives 4,000 frames times 1 channel times
        // 2, so 8,000 data bytes.
        int dataSize = (endFrame - startFrame) * mChannels * 2;

        // 44 bytes of header precede the data, and WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(new byte[]{'R', 'I', 'F', 'F'});
        // The RIFF size covers everything after its own 8 bytes: 36 header bytes plus the data.
        wav.putInt(36 + dataSize);
        wav.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        // A 16-byte fmt chunk with format code 1, plain PCM.
        wav.putInt(16);
        wav.putShort((short) 1);
        wav.putShort((short) mChannels);
        wav.putInt(mSampleRate);
        // Byte rate and block align follow from 2 bytes per sample: mono at 8000 Hz gives 16,000
        // bytes per second and 2 bytes per frame.
        wav.putInt(mSampleRate * mChannels * 2);
        wav.putShort((short) (mChannels * 2));
        wav.putShort((short) 16);
        wav.put(new byte[]{'d', 'a', 't', 'a'});
        wav.putInt(dataSize);
        // Copies the interleaved samples from the first to the last chosen frame, all channels
        // together.
        for (int i = startFrame * mChannels; i < endFrame * mChannels; i++) {
            wav.putShort(mSamples.get(i));
        }

        // The whole file is built in memory first and written in one call; the stream is closed
        // even if the write fails.
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            out.write(wav.array());
        } finally {
            out.close();
        }
    }
}
