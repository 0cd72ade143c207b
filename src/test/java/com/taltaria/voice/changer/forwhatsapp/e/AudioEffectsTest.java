/*
 * Tests the static AudioEffects routines on synthetic inputs built here: constant arrays, or sines
 * from sine() at RATE. Each result is checked against hand-worked values, or against the strongest
 * DFT bin found by strongestFrequency(). The mix tests use assertMix(), which decodes the same WAV
 * asset with WavDecoder and rebuilds each expected sample. Robolectric supplies the Context that
 * asset reads and View need.
 */
package com.taltaria.voice.changer.forwhatsapp.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsTest {
    /**
     * The same rate generates the sines, is passed to every effect and sets the DFT angles, so
     * hertz agree across all three.
     */
    private static final int RATE = 44100;

    private final Context context = RuntimeEnvironment.getApplication();

    // Voices longer than twice each half-second asset, so the background is tiled.
    private final double[] voice = sine(300, 50000);

    /**
     * Amplitude 0.5 keeps the sum of two sines within -1..1, and sample 0 is always 0.
     */
    private static double[] sine(double frequency, int length) {
        double[] samples = new double[length];
        for (int i = 0; i < length; i++) samples[i] = 0.5 * Math.sin(2 * Math.PI * frequency * i / RATE);
        return samples;
    }

    /** The frequency, in whole hertz from 100 to 2000, with the largest DFT magnitude over samples[from..]. */
    private static int strongestFrequency(double[] samples, int from) {
        int best = 0;
        double bestMagnitude = -1;
        // A 1 Hz step over 100..2000 Hz; summing against both cosine and sine makes each bin blind
        // to the signal's phase.
        for (int frequency = 100; frequency <= 2000; frequency++) {
            double real = 0, imag = 0;
            for (int i = from; i < samples.length; i++) {
                double angle = 2 * Math.PI * frequency * i / RATE;
                real += samples[i] * Math.cos(angle);
                imag += samples[i] * Math.sin(angle);
            }
            // Squared magnitude is enough for ranking, and strict > keeps the lower frequency on a
            // tie.
            double magnitude = real * real + imag * imag;
            if (magnitude > bestMagnitude) {
                bestMagnitude = magnitude;
                best = frequency;
            }
        }
        return best;
    }

    @Test
    public void catalogueListsEachIdWithItsLabel() {
        // Equal lengths let the index found in effectIds pick the label in effectLabels.
        assertEquals(AudioEffects.effectIds.length, AudioEffects.effectLabels.length);
        int footsteps = Arrays.asList(AudioEffects.effectIds).indexOf("water_footsteps");
        assertEquals("Footsteps in water", AudioEffects.effectLabels[footsteps]);
    }

    @Test
    public void readAssetBytesGivesTheWholeAssetOrNull() throws Exception {
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/rain.wav")),
                AudioEffects.readAssetBytes("rain.wav", context));
        // An asset that does not exist yields null rather than an exception.
        assertNull(AudioEffects.readAssetBytes("missing.wav", context));
    }

    @Test
    public void reverseGivesSamplesBackToFront() {
        double[] input = {0.1, -0.2, 0.3};
        assertArrayEquals(new double[]{0.3, -0.2, 0.1}, AudioEffects.reverse(input), 0);
        // The input must be unchanged afterwards, so reverse has to return a new array.
        assertArrayEquals(new double[]{0.1, -0.2, 0.3}, input, 0);
    }

    @Test
    public void shiftPitchMovesASineUpBySquareRootOfTwo() {
        double[] shifted = AudioEffects.shiftPitch(sine(500, 8192), RATE);
        assertEquals(8192, shifted.length);
        // Past the shifter's 478-sample latency and its first frames.
        int strongest = strongestFrequency(shifted, 2048);
        // 500 * sqrt(2) is about 707.1, so the peak must fall between 693 and 722 Hz.
        assertTrue("strongest " + strongest, Math.abs(strongest - 500 * Math.sqrt(2)) < 15);
    }

    @Test
    public void alienMultipliesByTwoSines() {
        double[] input = sine(300, 1000);
        double[] alien = AudioEffects.applyAlien(input, RATE);
        for (int i = 0; i < input.length; i++) {
            // Expected value: input times the product of a 440 Hz and a 200 Hz carrier, both
            // starting at phase zero.
            double carriers = Math.sin(2 * Math.PI * 440 * i / RATE) * Math.sin(2 * Math.PI * 200 * i / RATE);
            assertEquals(input[i] * carriers, alien[i], 1e-12);
        }
    }

    @Test
    public void echoLaysDecayingCopiesAndAveragesLaterChunks() {
        // Two 50 ms chunks of 2200 samples: the first at 1.0, the second at 0.5, and 10 samples
        // that fill no chunk.
        double[] input = new double[4410];
        Arrays.fill(input, 0, 2200, 1.0);
        Arrays.fill(input, 2200, 4410, 0.5);
        double[] echoed = AudioEffects.applyChunkedEcho(input, 3, RATE, 50);
        assertEquals(3 * 4410, echoed.length);
        // Blocks of 2200: block 0 is 1.0; block 1 averages 0.5 with the first echo 0.8 * 1.0,
        // giving 0.65; block 2 averages 0.5 * 0.8 with 0.64, giving 0.52; block 3 is 0.5 * 0.64 /
        // 2 = 0.16; blocks 4 and 5 are silent.
        double[] expected = {1.0, (0.5 + 0.8) / 2, (0.5 * 0.8 + 0.64) / 2, 0.5 * 0.64 / 2, 0, 0};
        for (int block = 0; block < expected.length; block++) {
            // Both the first and the last sample of each block are checked, so each block must be
            // flat.
            assertEquals(expected[block], echoed[block * 2200], 1e-12);
            assertEquals(expected[block], echoed[block * 2200 + 2199], 1e-12);
        }
    }

    @Test
    public void tremoloFollowsATriangleOf4000Samples() {
        double[] input = new double[9000];
        Arrays.fill(input, 1.0);
        double[] tremolo = AudioEffects.applyTremolo(input, RATE);
        // With a constant 1.0 input the output is the gain itself: -0.5 * 1.9 at the start, rising
        // 0.0005 per sample to 0.4995 * 1.9 at sample 1999.
        assertEquals(-0.95, tremolo[0], 1e-9);
        assertEquals((-0.5 + 1999 * 0.0005) * 1.9, tremolo[1999], 1e-9);
        // The peak holds for two samples, the triangle is back at -0.95 by 3999, and it repeats at
        // 8000.
        assertEquals(tremolo[1999], tremolo[2000], 1e-9);
        assertEquals(-0.95, tremolo[3999], 1e-9);
        assertEquals(-0.95, tremolo[8000], 1e-9);
    }

    @Test
    public void wahWahPassesItsBandAndScalesThePeakToOne() {
        // A 50 Hz tone plus a 1000 Hz tone; only the 1000 Hz tone should survive as the strongest
        // bin.
        double[] input = sine(50, 20000);
        double[] band = sine(1000, 20000);
        for (int i = 0; i < input.length; i++) input[i] += band[i];
        double[] wah = AudioEffects.applyWahWah(input, RATE);
        assertEquals(1.0, Arrays.stream(wah).max().getAsDouble(), 1e-12);
        assertEquals(1000, strongestFrequency(wah, 0), 5);
    }

    @Test
    public void wahWahRunsTheFilterFromTheSecondSample() {
        double[] wah = AudioEffects.applyWahWah(new double[]{1, 1, 0}, RATE);
        // The 500 Hz coefficient; taking the ratio wah[1] / wah[0] cancels whatever final scaling
        // is applied.
        double c = 2 * Math.sin(Math.PI * 500 / RATE);
        // band[1] = c * (1 - low[0] - 0.1 * band[0]) + band[0], with band[0] = c and low[0] = c * c.
        assertEquals(2 - c * c - 0.1 * c, wah[1] / wah[0], 1e-9);
    }

    @Test
    public void wahWahWithNoPositiveBandValueKeepsItsSign() {
        // An all-zero input must come back as exact zeros.
        assertArrayEquals(new double[3], AudioEffects.applyWahWah(new double[3], RATE), 0);
        // With no positive value to scale by, negative input must stay negative rather than flip
        // sign.
        for (double sample : AudioEffects.applyWahWah(new double[]{-1, -1}, RATE)) assertTrue(sample < 0);
    }

    private void assertMix(String asset, double backgroundGain, double outputGain, double[] mixed) throws Exception {
        double[] background = WavDecoder.toDoubles(
                new WavDecoder(Files.readAllBytes(Paths.get("src/main/assets", asset))).readSamples());
        // Forces the background index i % background.length to wrap at least twice.
        assertTrue(voice.length > 2 * background.length);
        assertEquals(voice.length, mixed.length);
        for (int i = 0; i < voice.length; i++) {
            // Expected sample: the voice plus the tiled background times its gain, with the sum
            // then scaled by the output gain.
            double expected = (voice[i] + background[i % background.length] * backgroundGain) * outputGain;
            assertEquals(asset + " at " + i, expected, mixed[i], 1e-12);
        }
    }

    @Test
    public void mixForest() throws Exception {
        assertMix("walkinwoods.wav", 0.3, 0.8, AudioEffects.mixForest(voice, RATE, context));
    }

    @Test
    public void mixRain() throws Exception {
        assertMix("rain.wav", 0.3, 0.8, AudioEffects.mixRain(voice, RATE, context));
    }

    @Test
    public void mixTrain() throws Exception {
        assertMix("train.wav", 0.05, 0.8, AudioEffects.mixTrain(voice, RATE, context));
    }

    @Test
    public void mixWater() throws Exception {
        assertMix("water.wav", 0.2, 0.8, AudioEffects.mixWater(voice, RATE, context));
    }

    @Test
    public void mixFootsteps() throws Exception {
        assertMix("footsteps_in_water.wav", 0.2, 0.8, AudioEffects.mixFootsteps(voice, RATE, context));
    }

    @Test
    public void mixWhiteNoise() throws Exception {
        // White noise is the one mix checked with an output gain of 0.6 rather than 0.8.
        assertMix("white_noise.wav", 0.1, 0.6, AudioEffects.mixWhiteNoise(voice, RATE, context));
    }

    @Test
    public void viewTransformIsImplementedByCallers() {
        View view = new View(context);
        ViewTransform slide = (target, position) -> {
            target.setTranslationX(-position * 10f);
            return target;
        };
        // The lambda must return the same view, moved by -2 * 10 = -20 pixels.
        assertSame(view, slide.transformView(view, 2));
        assertEquals(-20f, view.getTranslationX(), 0);
    }
}
