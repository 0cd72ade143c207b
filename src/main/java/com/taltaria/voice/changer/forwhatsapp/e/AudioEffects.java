/*
 * Voice effects that each take mono samples as a double array and return a new processed array,
 * plus a loader for files in the app's assets. The mix methods read a background WAV through
 * readAssetBytes, decode it with WavDecoder, repeat it to cover the voice and blend it in at a
 * fixed gain. applyChunkedEcho cuts the voice into fixed-length chunks and lays out generateEchoes
 * copies of each. shiftPitch hands the samples to a fresh PitchShifter. reverse, applyAlien,
 * applyTremolo and applyWahWah compute their output from the input samples alone.
 */
package com.taltaria.voice.changer.forwhatsapp.e;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioEffects {
    // Effect identifiers - Note: same order as effectLabels.
    public static final String[] effectIds = {"original", "echo", "reverse", "forest", "alien", "water", "rain",
            "train", "white_noise", "water_footsteps", "wah_wah", "tremolo"};
    // Effect labels - Note: same order as effectIds.
    public static final String[] effectLabels = {"Original", "Echo", "Reverse", "Forest", "Alien", "Water", "Rain",
            "Train", "White noise", "Footsteps in water", "Wah-wah", "Tremolo"};


    /**
     * Reads the whole asset into memory in 32 KB reads until the stream reports end of data. It
     * returns null instead of throwing when opening or reading fails. The stream is closed in
     * finally on both paths, and an error from close is swallowed so it cannot replace the
     * returned bytes or the null.
     */
    public static byte[] readAssetBytes(String assetName, Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return outputStream.toByteArray();
        } catch (IOException exception) {
            // The mix methods in this class pass the result straight to WavDecoder, so a failed
            // read reaches the decoder as null.
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException exception) {
            }
        }
    }

    /**
     * Returns a new array with the samples in opposite order, so [1, 2, 3] becomes [3, 2, 1]. An
     * empty input gives an empty array, and the input is left unchanged.
     */
    public static double[] reverse(double[] audioData) {
        int sampleCount = audioData.length;

        double[] reversed = new double[sampleCount];

        for (int i = 0; i < sampleCount; i++) {
            reversed[i] = audioData[sampleCount - 1 - i];
        }

        return reversed;
    }

    /**
     * A new PitchShifter is made on each call, so its buffers, phases and write position start
     * from zero instead of carrying over from earlier audio. centsToRatio(-600) is 1/2^(-0.5),
     * about 1.414, so spectral bins move up by that factor.
     */
    public static double[] shiftPitch(double[] audioData, float sampleRate) {
        return new PitchShifter().shiftPitch(-600, audioData.length, sampleRate, audioData);
    }

    /**
     * Multiplies each sample by the product of a 440 Hz and a 200 Hz sine wave at the given sample
     * rate. The output keeps the input length and starts at 0 for i = 0.
     */
    public static double[] applyAlien(double[] audioData, int sampleRate) {
        int sampleCount = audioData.length;

        double[] alien = new double[sampleCount];

        for (int i = 0; i < sampleCount; i++) {
            // progress is 2πi, so progress * f / sampleRate is the phase of an f Hz sine after i
            // samples. At 8000 Hz, i = 10 gives 440 * 2π * 10 / 8000 ≈ 3.46 radians for the first
            // factor.
            double progress = 2 * Math.PI * i;
            alien[i] = audioData[i] * Math.sin(((440 / (double) sampleRate) * progress)) * Math.sin((progress * (200 / (double) sampleRate)));
        }

        return alien;
    }

    /**
     * Splits the input into whole chunks of chunkSize milliseconds and turns each into echoCount
     * copies of falling gain with generateEchoes. These are laid into an output echoCount times
     * the input length.
     */
    public static double[] applyChunkedEcho(double[] rawAudioData, int echoCount, int sampleRate, int chunkSize) {
        int totalSamples = rawAudioData.length;
        // Integer division of sampleRate comes first, so 44100 Hz and chunkSize 100 give 44 * 100
        // = 4400 samples. A sampleRate below 1000 or a chunkSize of 0 makes this 0, and the next
        // division then throws ArithmeticException.
        int numberOfSamplesInEachChunk = (sampleRate / 1000) * chunkSize;
        // Samples after the last whole chunk are never read: 10000 samples in 4400-sample chunks
        // give 2 chunks covering 8800, leaving the last 1200 unused.
        int numberOfChunks = totalSamples / numberOfSamplesInEachChunk;

        double[] output = new double[totalSamples * echoCount];

        for (int chunkNum = 0, currentOriginalSampleIndex = 0; chunkNum < numberOfChunks; chunkNum++, currentOriginalSampleIndex += numberOfSamplesInEachChunk) {
            double[] chunk = new double[numberOfSamplesInEachChunk];

            System.arraycopy(rawAudioData, currentOriginalSampleIndex, chunk, 0, numberOfSamplesInEachChunk);

            double[] echoedChunk = generateEchoes(chunk, echoCount);

            // The first chunk is copied in unchanged. Every later chunk starts at its original
            // offset, not that offset times echoCount, and is averaged with what earlier chunks
            // wrote there. With 4400-sample chunks and echoCount 3, chunk 0 fills 0..13199 and
            // chunk 1 is averaged over 4400..17599, so it is halved where nothing was written
            // before.
            if (currentOriginalSampleIndex == 0) {
                System.arraycopy(echoedChunk, 0, output, (currentOriginalSampleIndex * echoCount), echoedChunk.length);
            } else {
                for (int i = 0; i < echoedChunk.length; i++) {
                    output[currentOriginalSampleIndex + i] = (echoedChunk[i] + output[currentOriginalSampleIndex + i]) / 2;
                }
            }
        }

        return output;
    }

    /**
     * Blends the voice with walkinwoods.wav at 0.3 of the background's level, then scales the sum
     * by 0.8. The output has the voice's length, and any background past that length is ignored.
     */
    public static double[] mixForest(double[] audioData, int sampleRate, Context context) {
        int sampleCount = audioData.length;

        double[] mixed = new double[sampleCount];

        byte[] rawBGData = readAssetBytes("walkinwoods.wav", context);
        WavDecoder audioDecoder = new WavDecoder(rawBGData);
        double[] backgroundSample = WavDecoder.toDoubles(audioDecoder.readSamples());

        // Repeats the background end to end when the voice is longer. amountToDuplicate adds one
        // copy beyond the whole-number fit, so the result is always longer than the voice: 100000
        // voice samples over a 30000-sample background give 4 copies, or 120000 samples.
        if (sampleCount > backgroundSample.length) {
            int amountToDuplicate = (sampleCount / backgroundSample.length) + 1;
            double[] tiledBackground = new double[backgroundSample.length * amountToDuplicate];
            for (int i = 0, x = 0; x < amountToDuplicate; i += backgroundSample.length, x++) {
                System.arraycopy(backgroundSample, 0, tiledBackground, i, backgroundSample.length);
            }
            backgroundSample = tiledBackground;
        }

        for (int i = 0; i < sampleCount; i++) {
            mixed[i] = (audioData[i] + backgroundSample[i] * 0.3) * 0.8;
        }

        return mixed;
    }

    /**
     * Writes echoCount copies of the input back to back, each at 0.8 times the gain of the one
     * before. So echoCount 3 gives gains 1, 0.8 and 0.64 and a result three times as long, and
     * echoCount 0 gives an empty array.
     */
    public static double[] generateEchoes(double[] rawAudioData, int echoCount) {
        int sampleCount = rawAudioData.length;

        double[] chunkResult = new double[sampleCount * echoCount];
        double coefficient = 1.0;
        for (int currentEchoNum = 0; currentEchoNum < echoCount; currentEchoNum++) {
            for (int currentSampleNum = 0; currentSampleNum < sampleCount; currentSampleNum++) {
                chunkResult[currentEchoNum * sampleCount + currentSampleNum] = rawAudioData[currentSampleNum] * coefficient;
            }

            coefficient *= 0.8;
        }

        return chunkResult;
    }

    /**
     * Uses the same repeating and mixing as mixForest, with rain.wav mixed at 0.3 and the sum
     * scaled by 0.8.
     */
    public static double[] mixRain(double[] audioData, int sampleRate, Context context) {
        int sampleCount = audioData.length;

        double[] mixed = new double[sampleCount];

        byte[] rawBGData = readAssetBytes("rain.wav", context);
        WavDecoder audioDecoder = new WavDecoder(rawBGData);
        double[] backgroundSample = WavDecoder.toDoubles(audioDecoder.readSamples());

        if (sampleCount > backgroundSample.length) {
            int amountToDuplicate = (sampleCount / backgroundSample.length) + 1;
            double[] tiledBackground = new double[backgroundSample.length * amountToDuplicate];
            for (int i = 0, x = 0; x < amountToDuplicate; i += backgroundSample.length, x++) {
                System.arraycopy(backgroundSample, 0, tiledBackground, i, backgroundSample.length);
            }
            backgroundSample = tiledBackground;
        }

        for (int i = 0; i < sampleCount; i++) {
            mixed[i] = (audioData[i] + backgroundSample[i] * 0.3) * 0.8;
        }

        return mixed;
    }

    /**
     * Multiplies the voice by a triangle wave 4000 samples long, whatever the sample rate, and
     * then by 1.9. At 44100 Hz one cycle lasts about 0.09 s.
     */
    public static double[] applyTremolo(double[] audioData, int sampleRate) {
        int sampleCount = audioData.length;

        double[] output = new double[sampleCount];

        double[] coefficients = new double[4000];

        double[] beforeMiddlePoint = new double[2000];
        beforeMiddlePoint[0] = -0.5;
        // Rises from -0.5 in steps of 0.0005, reaching -0.5 + 1999 * 0.0005 = 0.4995 at index
        // 1999. The gain therefore crosses zero, and the signal's sign is flipped for about half
        // of each cycle.
        for (int i = 1; i < beforeMiddlePoint.length; i++) beforeMiddlePoint[i] = beforeMiddlePoint[i - 1] + 0.0005;

        double[] afterMiddlePoint = new double[2000];
        // Mirrors the ramp so the second half falls from 0.4995 back to -0.5, and the next cycle
        // begins without a jump.
        for (int i = 0; i < afterMiddlePoint.length; i++) afterMiddlePoint[i] = beforeMiddlePoint[afterMiddlePoint.length - i - 1];

        System.arraycopy(beforeMiddlePoint, 0, coefficients, 0, beforeMiddlePoint.length);
        System.arraycopy(afterMiddlePoint, 0, coefficients, beforeMiddlePoint.length, coefficients.length - beforeMiddlePoint.length);


        // Holds (sampleCount / 4000) + 1 whole cycles, which is always more than sampleCount
        // values, so the indexing below stays in range. The 1.9 gain gives the wave a range of
        // about -0.95 to 0.95.
        double[] bufferCoefficients = new double[coefficients.length * ((sampleCount / coefficients.length) + 1)];

        for (int i = 0, x = 0; x < (sampleCount / coefficients.length) + 1; i += coefficients.length, x++) {
            System.arraycopy(coefficients, 0, bufferCoefficients, i, coefficients.length);
        }

        for (int i = 0; i < sampleCount; i++) {
            output[i] = audioData[i] * bufferCoefficients[i] * 1.9;
        }

        return output;
    }

    /**
     * Uses the same repeating and mixing as mixForest, with train.wav mixed quietly at 0.05 and
     * the sum scaled by 0.8.
     */
    public static double[] mixTrain(double[] audioData, int sampleRate, Context context) {
        int sampleCount = audioData.length;

        double[] mixed = new double[sampleCount];

        byte[] rawBGData = readAssetBytes("train.wav", context);
        WavDecoder audioDecoder = new WavDecoder(rawBGData);
        double[] backgroundSample = WavDecoder.toDoubles(audioDecoder.readSamples());

        if (sampleCount > backgroundSample.length) {
            int amountToDuplicate = (sampleCount / backgroundSample.length) + 1;
            double[] tiledBackground = new double[backgroundSample.length * amountToDuplicate];
            for (int i = 0, x = 0; x < amountToDuplicate; i += backgroundSample.length, x++) {
                System.arraycopy(backgroundSample, 0, tiledBackground, i, backgroundSample.length);
            }
            backgroundSample = tiledBackground;
        }

        for (int i = 0; i < sampleCount; i++) {
            mixed[i] = (audioData[i] + backgroundSample[i] * 0.05) * 0.8;
        }

        return mixed;
    }

    /**
     * Runs the voice through a state-variable filter whose centre frequency sweeps up and down. It
     * keeps the band-pass output and scales it to a peak of 1.0.
     */
    public static double[] applyWahWah(double[] audioData, int sampleRate) {
        int sampleCount = audioData.length;

        double[] output = new double[sampleCount];

        double dampCoefficient = 0.1;

        double minFrequency = 500;
        // The centre frequency moves by 1500 / sampleRate Hz per sample, so a 2500 Hz rise takes
        // 2500 / step samples. At 44100 Hz the step is about 0.034 Hz and the half cycle is about
        // 73500 samples, near 1.67 s, going from 500 Hz to about 3000 Hz.
        double stepToMaxFrequency = 1500 / (double) sampleRate;
        int halfCycleLength = (int) (2500 / stepToMaxFrequency);

        double[] frequencies = new double[halfCycleLength * 2];

        double[] beforeMiddlePoint = new double[halfCycleLength];
        beforeMiddlePoint[0] = minFrequency;
        for (int i = 1; i < beforeMiddlePoint.length; i++)
            beforeMiddlePoint[i] = beforeMiddlePoint[i - 1] + stepToMaxFrequency;

        double[] afterMiddlePoint = new double[beforeMiddlePoint.length];
        for (int i = 0; i < afterMiddlePoint.length; i++)
            afterMiddlePoint[i] = beforeMiddlePoint[afterMiddlePoint.length - i - 1];

        System.arraycopy(beforeMiddlePoint, 0, frequencies, 0, beforeMiddlePoint.length);
        System.arraycopy(afterMiddlePoint, 0, frequencies, beforeMiddlePoint.length, frequencies.length - beforeMiddlePoint.length);

        // Whole sweeps are repeated past sampleCount, as in applyTremolo, so bufferFrequencies[n]
        // exists for every sample.
        double[] bufferFrequencies = new double[frequencies.length * ((sampleCount / frequencies.length) + 1)];

        for (int i = 0, x = 0; x < (sampleCount / frequencies.length) + 1; i += frequencies.length, x++) {
            System.arraycopy(frequencies, 0, bufferFrequencies, i, frequencies.length);
        }

        // c = 2 sin(π f / sampleRate) is the filter's tuning coefficient for centre frequency f;
        // 500 Hz at 44100 Hz gives about 0.0712.
        double c = 2 * Math.sin((Math.PI * bufferFrequencies[0]) / sampleRate);

        double[] hi = new double[sampleCount];
        double[] band = new double[sampleCount];
        double[] low = new double[sampleCount];

        // The first sample runs the recurrence with all earlier filter states taken as zero. An
        // empty input throws ArrayIndexOutOfBoundsException here.
        hi[0] = audioData[0];
        band[0] = hi[0] * c;
        low[0] = band[0] * c;
        for (int n = 1; n < sampleCount; n++) {
            // Each step takes the input minus the low-pass state and the damped band-pass state,
            // then integrates twice. The small dampCoefficient of 0.1 gives a sharp peak around
            // the centre frequency.
            hi[n] = audioData[n] - low[n - 1] - dampCoefficient * band[n - 1];
            band[n] = c * hi[n] + band[n - 1];
            low[n] = c * band[n] + low[n - 1];
            // c is updated after the sample is computed, so sample n uses the frequency at index n
            // - 1.
            c = 2 * Math.sin((Math.PI * bufferFrequencies[n]) / sampleRate);
        }


        // Scaled so the largest positive band value becomes 1.0. With no positive value, as in
        // silence, the band is left unscaled.
        double max = band[0];
        for (int i = 0; i < sampleCount; i++) {
            if (max < band[i]) {
                max = band[i];
            }
        }
        if (max <= 0) max = 1;

        for (int i = 0; i < sampleCount; i++) {
            output[i] = band[i] / max;
        }

        return output;
    }

    /**
     * Uses the same repeating and mixing as mixForest, with footsteps_in_water.wav mixed at 0.2
     * and the sum scaled by 0.8.
     */
    public static double[] mixFootsteps(double[] audioData, int sampleRate, Context context) {
        int sampleCount = audioData.length;

        double[] mixed = new double[sampleCount];

        byte[] rawBGData = readAssetBytes("footsteps_in_water.wav", context);
        WavDecoder audioDecoder = new WavDecoder(rawBGData);
        double[] backgroundSample = WavDecoder.toDoubles(audioDecoder.readSamples());

        if (sampleCount > backgroundSample.length) {
            int amountToDuplicate = (sampleCount / backgroundSample.length) + 1;
            double[] tiledBackground = new double[backgroundSample.length * amountToDuplicate];
            for (int i = 0, x = 0; x < amountToDuplicate; i += backgroundSample.length, x++) {
                System.arraycopy(backgroundSample, 0, tiledBackground, i, backgroundSample.length);
            }
            backgroundSample = tiledBackground;
        }

        for (int i = 0; i < sampleCount; i++) {
            mixed[i] = (audioData[i] + backgroundSample[i] * 0.2) * 0.8;
        }

        return mixed;
    }

    /**
     * Uses the same repeating and mixing as mixForest, with water.wav mixed at 0.2 and the sum
     * scaled by 0.8.
     */
    public static double[] mixWater(double[] audioData, int sampleRate, Context context) {
        int sampleCount = audioData.length;

        double[] mixed = new double[sampleCount];

        byte[] rawBGData = readAssetBytes("water.wav", context);
        WavDecoder audioDecoder = new WavDecoder(rawBGData);
        double[] backgroundSample = WavDecoder.toDoubles(audioDecoder.readSamples());

        if (sampleCount > backgroundSample.length) {
            int amountToDuplicate = (sampleCount / backgroundSample.length) + 1;
            double[] tiledBackground = new double[backgroundSample.length * amountToDuplicate];
            for (int i = 0, x = 0; x < amountToDuplicate; i += backgroundSample.length, x++) {
                System.arraycopy(backgroundSample, 0, tiledBackground, i, backgroundSample.length);
            }
            backgroundSample = tiledBackground;
        }

        for (int i = 0; i < sampleCount; i++) {
            mixed[i] = (audioData[i] + backgroundSample[i] * 0.2) * 0.8;
        }

        return mixed;
    }

    /**
     * Uses the same repeating and mixing as mixForest, with white_noise.wav mixed at 0.1 and the
     * sum scaled by 0.6, a lower final gain than the other mixes.
     */
    public static double[] mixWhiteNoise(double[] audioData, int sampleRate, Context context) {
        int sampleCount = audioData.length;

        double[] mixed = new double[sampleCount];

        byte[] rawBGData = readAssetBytes("white_noise.wav", context);
        WavDecoder audioDecoder = new WavDecoder(rawBGData);
        double[] backgroundSample = WavDecoder.toDoubles(audioDecoder.readSamples());

        if (sampleCount > backgroundSample.length) {
            int amountToDuplicate = (sampleCount / backgroundSample.length) + 1;
            double[] tiledBackground = new double[backgroundSample.length * amountToDuplicate];
            for (int i = 0, x = 0; x < amountToDuplicate; i += backgroundSample.length, x++) {
                System.arraycopy(backgroundSample, 0, tiledBackground, i, backgroundSample.length);
            }
            backgroundSample = tiledBackground;
        }

        for (int i = 0; i < sampleCount; i++) {
            mixed[i] = (audioData[i] + backgroundSample[i] * 0.1) * 0.6;
        }

        return mixed;
    }
}
