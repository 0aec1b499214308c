// Stand-in for the ZenTone library, which no registry reachable here serves: only what the app
// uses, written for it.
package com.github.nisrulz.zentone.wave_generators;

public class SineWaveGenerator implements WaveByteArrayGenerator {

    @Override
    public byte[] generate(float frequency, int volume, int sampleRate) {
        final byte[] pcm = new byte[sampleRate * 2];
        final double amplitude = Short.MAX_VALUE * Math.max(0, Math.min(100, volume)) / 100.0;
        for (int i = 0; i < sampleRate; i++) {
            final short sample = (short) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / sampleRate));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
