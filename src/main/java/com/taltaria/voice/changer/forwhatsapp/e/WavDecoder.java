package com.taltaria.voice.changer.forwhatsapp.e;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the PCM data of a RIFF/WAVE file holding 16-bit little-endian mono samples, the form of
 * the background assets that the mixes read.
 */
public class WavDecoder {
    private final ByteBuffer wavData;

    public WavDecoder(byte[] wavBytes) {
        wavData = ByteBuffer.wrap(wavBytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Walks the chunks that follow the 12-byte RIFF header to the "data" chunk and returns its
     * samples. A chunk of odd size is followed by one pad byte. A data chunk that claims more bytes
     * than the file holds is read up to the end of the file.
     */
    public short[] readSamples() {
        if (!"RIFF".equals(chunkId(0)) || !"WAVE".equals(chunkId(8))) {
            throw new IllegalArgumentException("Not a RIFF/WAVE file");
        }

        int position = 12;
        while (position + 8 <= wavData.limit()) {
            String id = chunkId(position);
            int chunkSize = wavData.getInt(position + 4);
            position += 8;

            if ("data".equals(id)) {
                int sampleCount = Math.min(chunkSize, wavData.limit() - position) / 2;
                short[] samples = new short[sampleCount];
                for (int i = 0; i < sampleCount; i++) {
                    samples[i] = wavData.getShort(position + 2 * i);
                }
                return samples;
            }

            position += chunkSize + (chunkSize & 1);
        }

        throw new IllegalArgumentException("No data chunk");
    }

    /**
     * Scales each 16-bit sample by 1 / 32768, so the output lies in -1..1.
     */
    public static double[] toDoubles(short[] samples) {
        double[] doubles = new double[samples.length];

        for (int i = 0; i < samples.length; i++) {
            doubles[i] = samples[i] / 32768.0;
        }

        return doubles;
    }

    private String chunkId(int position) {
        return new String(wavData.array(), position, 4, StandardCharsets.US_ASCII);
    }
}
