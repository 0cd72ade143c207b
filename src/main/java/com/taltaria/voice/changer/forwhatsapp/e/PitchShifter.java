/*
 * A phase-vocoder pitch shifter. Samples stream through an input buffer, and every stepSize
 * samples a Hann-windowed frame is transformed with fft. Each bin's true frequency is estimated
 * from its phase change since the previous frame, and bins are moved to index * pitchRatio. The
 * frame is then rebuilt with an inverse fft and overlap-added into the output. The buffers,
 * accumulated phases and inputPosition are fields that persist between calls, so one instance
 * carries on a single stream, and each public method locks on the instance.
 */
package com.taltaria.voice.changer.forwhatsapp.e;

public class PitchShifter {

    /**
     * Sized well above what a 512-sample frame needs: a frame uses 512 input values, 1024
     * interleaved FFT values and 257 per-bin phases.
     */
    private float[] inputBuffer = new float[16000];
    private float[] outputBuffer = new float[16000];
    private float[] fftBuffer = new float[32000];
    private float[] lastPhases = new float[8001];
    private float[] sumPhases = new float[8001];
    private float[] overlapBuffer = new float[32000];

    private long inputPosition;

    private float[] frequencies = new float[16000];
    private float[] magnitudes = new float[16000];
    private float[] synthFrequencies = new float[16000];
    private float[] synthMagnitudes = new float[16000];


    /**
     * Returns 1 / 2^(cents / 1200), since log(e) is 1. So -600 gives about 1.414 and 1200 gives
     * 0.5, which means a negative value moves bins up in processPhaseVocoder.
     */
    public float centsToRatio(float cents) {
        synchronized (this) {
            return (float) (1 / Math.pow(Math.E, ((cents * Math.log(2)) / 1200) / Math.log(Math.E)));
        }
    }


    /**
     * An in-place complex FFT over frameSize interleaved (re, im) pairs, where frameSize must be a
     * power of two. direction -1 is forward and +1 is inverse, with no 1/N scaling on the
     * inverse.
     */
    public void fft(float[] data, int frameSize, int direction) {
        synchronized (this) {
            // Bit-reversal reordering of the interleaved complex samples
            for (int i = 2; i < 2 * frameSize - 2; i += 2) {
                // m becomes the bit-reversed position of i. Both are counted in floats, so each
                // complex pair moves as a unit, and the first and last pairs are skipped because
                // they map to themselves. Swapping only when i < m exchanges every pair exactly
                // once.
                int m = 0;
                for (int bit = 2; bit < 2 * frameSize; bit <<= 1) {
                    if ((i & bit) != 0) {
                        m++;
                    }
                    m <<= 1;
                }
                if (i < m) {
                    float temp = data[i];
                    data[i] = data[m];
                    data[m] = temp;
                    temp = data[i + 1];
                    data[i + 1] = data[m + 1];
                    data[m + 1] = temp;
                }
            }

            // Runs log2(frameSize) butterfly stages, rounded to absorb floating error in the
            // logarithm.
            for (int stage = 0, step = 2; stage < (long) (Math.log(frameSize) / Math.log(2.0) + 0.5); stage++) {
                // step is the span of one butterfly group in floats, doubled at the start of each
                // stage so the first stage uses 4, and m is half of it. The angle works out to 2π
                // divided by step / 2, the group's length in complex values.
                step <<= 1;
                int m = step >> 1;
                double angle = (float) (Math.PI / (m >> 1));
                float wRealStep = (float) Math.cos(angle);
                float wImagStep = (float) (direction * Math.sin(angle));

                float wReal = 1;
                float wImag = 0;
                for (int j = 0; j < m; j += 2) {
                    for (int k = j; k < 2 * frameSize; k += step) {
                        int index0 = k;
                        int index1 = k + m;
                        float xReal = wReal * data[index1] - wImag * data[index1 + 1];
                        float xImag = wReal * data[index1 + 1] + wImag * data[index1];
                        data[index1] = data[index0] - xReal;
                        data[index1 + 1] = data[index0 + 1] - xImag;
                        data[index0] += xReal;
                        data[index0 + 1] += xImag;
                    }

                    float temp = wReal;
                    // Rotates the twiddle factor by the step angle for the next pair in the group
                    // instead of calling cos and sin again.
                    wReal = wReal * wRealStep - wImag * wImagStep;
                    wImag = temp * wImagStep + wImag * wRealStep;
                }
            }
        }
    }

    public synchronized double[] shiftPitch(float pitchShiftCents, long length, float sampleRate, double[] samples) {
        // Fractional cents are dropped before the ratio is computed. Inside processPhaseVocoder,
        // stepSize becomes 512 / 15 = 34 by integer division.
        int wholeCents = (int) pitchShiftCents;

        float pitchRatio = centsToRatio(wholeCents);
        int fftSize = 512;
        long oversamp = 15;

        return processPhaseVocoder(pitchRatio, length, fftSize, oversamp, sampleRate, samples);
    }

    // The window function, expected phase step and phase scaling assume a 512-sample frame with 15x oversampling.
    public double[] processPhaseVocoder(float pitchRatio, long length, int fftSize, long oversamp, float sampleRate, double[] audioData) {
        synchronized (this) {
            // Starts as a copy of the input, but every index below length is overwritten by the
            // loop.
            double[] output = new double[audioData.length];
            System.arraycopy(audioData, 0, output, 0, audioData.length);

            long count;
            long half = fftSize / 2;
            long stepSize = fftSize / oversamp;

            double frequencyPerBin = sampleRate / (double) fftSize;
            // The phase advance a sine exactly at a bin centre makes in one hop, 2π * 34 / 512 per
            // bin index.
            double expectedPhaseDifference = 2.0 * Math.PI * stepSize / 512.0;
            long index;

            // Runs only on a fresh instance, because afterwards inputPosition stays between
            // fftSize - stepSize and fftSize - 1. The first fftSize - stepSize input slots stay
            // zero, and the first frame treats them as silence before the audio.
            if (inputPosition == 0) {
                inputPosition = fftSize - stepSize;
            }

            // length must not exceed audioData.length. Each step writes one input sample and reads
            // one output sample produced by the last finished frame; before the first frame,
            // outputBuffer is still zero, so the first 34 outputs are 0.
            for (count = 0; count < length; count++) {
                inputBuffer[(int) inputPosition] = (float) audioData[(int) count];

                output[(int) count] = outputBuffer[(int) (inputPosition - (fftSize - stepSize))];

                inputPosition++;

                // A full frame is ready every stepSize samples. inputPosition drops back to
                // fftSize - stepSize, and the buffer is slid left at the end of this block.
                if (inputPosition >= fftSize) {
                    inputPosition = fftSize - stepSize;

                    for (index = 0; index < fftSize; index++) {
                        double window = -.5 * Math.cos(2.0 * Math.PI * index / 512.0) + .5;
                        fftBuffer[(int) (2 * index)] = (float) (inputBuffer[(int) index] * window);
                        fftBuffer[(int) (2 * index + 1)] = 0;
                    }

                    fft(fftBuffer, fftSize, -1);

                    for (index = 0; index <= half; index++) {
                        double real = fftBuffer[(int) (2 * index)];
                        double imag = fftBuffer[(int) (2 * index + 1)];

                        double magnitude = 2.0 * Math.sqrt(real * real + imag * imag);
                        double phase = Math.atan2(imag, real);

                        // Subtracting the expected advance from the phase change since this bin's
                        // last frame leaves the deviation from the bin centre.
                        double tmp = phase - lastPhases[(int) index];
                        lastPhases[(int) index] = (float) phase;

                        tmp -= index * expectedPhaseDifference;

                        // qpd is tmp / π truncated, and an odd value is moved one step away from
                        // zero to make it even. Subtracting π * qpd then wraps tmp into about
                        // -π..π; for example, 3.5π gives qpd 4 and leaves -0.5π.
                        long qpd = (long) (tmp / Math.PI);
                        if (qpd >= 0) qpd += qpd & 1;
                        else qpd -= qpd & 1;
                        tmp -= Math.PI * qpd;

                        // Scales the wrapped deviation by oversamp / 2π to get a fraction of a
                        // bin, then converts to Hz. A deviation of 0.2 bins at bin 10 gives 10.2 *
                        // frequencyPerBin.
                        tmp = 15.0 * tmp / (2.0 * Math.PI);

                        tmp = index * frequencyPerBin + tmp * frequencyPerBin;

                        magnitudes[(int) index] = (float) magnitude;
                        frequencies[(int) index] = (float) tmp;

                    }

                    for (index = 0; index < fftSize; index++) {
                        synthMagnitudes[(int) index] = 0;
                        synthFrequencies[(int) index] = 0;
                    }

                    for (index = 0; index <= half; index++) {
                        // Each bin moves to floor(index * pitchRatio) and its frequency is scaled
                        // the same way. Bins landing above half are dropped. When two bins land on
                        // one target their magnitudes add, while the later frequency wins. With
                        // ratio 1.414, bin 100 goes to 141.
                        long i = (long) (index * pitchRatio);

                        if (i <= half) {
                            synthMagnitudes[(int) i] += magnitudes[(int) index];
                            synthFrequencies[(int) i] = (float) (frequencies[(int) index] * pitchRatio);
                        }
                    }

                    for (index = 0; index <= half; index++) {
                        double magnitude = synthMagnitudes[(int) index];
                        double tmp = synthFrequencies[(int) index];

                        // Reverses the analysis: Hz back to a deviation in bins, then to a phase
                        // step per hop, plus the expected advance. sumPhases accumulates this so
                        // each bin's phase stays continuous from frame to frame.
                        tmp -= index * frequencyPerBin;
                        tmp /= frequencyPerBin;
                        tmp = 2.0 * Math.PI * tmp / 15.0;
                        tmp += index * expectedPhaseDifference;

                        sumPhases[(int) index] += tmp;
                        double angle = sumPhases[(int) index];
                        fftBuffer[(int) (2 * index)] = (float) (magnitude * Math.cos(angle));
                        fftBuffer[(int) (2 * index + 1)] = (float) (magnitude * Math.sin(angle));
                    }

                    // Zeroes the bins above half, so the inverse transform is built only from the
                    // non-negative frequencies set above.
                    for (index = fftSize + 2; index < 2 * fftSize; index++) fftBuffer[(int) index] = 0;

                    fft(fftBuffer, fftSize, 1);

                    for (index = 0; index < fftSize; index++) {
                        double window = -.5 * Math.cos(2.0 * Math.PI * index / 512.0) + .5;
                        // Windowed again and overlap-added. The 2 / (15 * half) factor offsets the
                        // inverse fft, which has no 1/N scaling, and the 15 overlapping frames.
                        overlapBuffer[(int) index] += 2.0 * window * fftBuffer[(int) (2 * index)] / (15L * half);
                    }

                    // The oldest stepSize values have received all their overlapping frames, and
                    // they become the output read during the next stepSize input steps.
                    for (index = 0; index < stepSize; index++) outputBuffer[(int) index] = overlapBuffer[(int) index];

                    // Slides the overlap sum left by stepSize. The values moved in from beyond the
                    // frame were never written, so they arrive as zero.
                    for (index = 0; index < fftSize; index++)
                        overlapBuffer[(int) index] = overlapBuffer[(int) (index + stepSize)];
                    // Keeps the newest fftSize - stepSize input samples at the front, so the next
                    // frame overlaps this one.
                    for (index = 0; index < fftSize - stepSize; index++)
                        inputBuffer[(int) index] = inputBuffer[(int) (index + stepSize)];
                }

            }

            return output;
        }
    }
}
