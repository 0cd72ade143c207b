/*
 * Builds small WAVE files by hand and checks that WavDecoder steps past the fmt chunk and an
 * odd-sized padded chunk to reach the samples, scales them to -1..1, and rejects a wrong RIFF tag.
 */
package com.taltaria.voice.changer.forwhatsapp.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class WavDecoderTest {
    private static byte[] wav(String riff, short... samples) {
        // 12 header bytes, 24 for the fmt chunk, 12 for the padded three-byte chunk, 8 for the
        // data header, then 2 per sample.
        ByteBuffer buffer = ByteBuffer.allocate(12 + 24 + 12 + 8 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field counts every byte after its first 8.
        buffer.put(riff.getBytes(StandardCharsets.US_ASCII)).putInt(buffer.capacity() - 8)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16);
        // A chunk of odd size, followed by its pad byte.
        buffer.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(3).put(new byte[4]);
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples.length);
        for (short sample : samples) buffer.putShort(sample);
        return buffer.array();
    }

    @Test
    public void decodesDataChunkAfterOtherChunksToUnitScale() {
        WavDecoder decoder = new WavDecoder(wav("RIFF", (short) 0, (short) 16384, (short) -32768, (short) 32767));
        // 16384 maps to 0.5 and -32768 to -1, while 32767 stays just below 1.
        assertArrayEquals(new double[]{0, 0.5, -1, 32767 / 32768.0}, WavDecoder.toDoubles(decoder.readSamples()), 0);
    }

    @Test
    public void refusesBytesThatAreNotRiffWave() {
        // "RIFX" fails the header check before any chunk is read.
        assertThrows(IllegalArgumentException.class, () -> new WavDecoder(wav("RIFX", (short) 1)).readSamples());
    }
}
