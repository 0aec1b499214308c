// Stand-in for the ZenTone library, which no registry reachable here serves: only what the app
// uses, written for it.
package com.github.nisrulz.zentone.wave_generators;

/**
 * Makes the PCM samples of one wave form.
 */
public interface WaveByteArrayGenerator {

    /**
     * One second of 16-bit mono little-endian PCM samples at the given rate; volume is 0 to 100.
     */
    byte[] generate(float frequency, int volume, int sampleRate);
}
