// Stand-in for the ZenTone library, which no registry reachable here serves: only what the app
// uses, written for it.
package com.github.nisrulz.zentone;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.github.nisrulz.zentone.wave_generators.WaveByteArrayGenerator;

/**
 * Plays a tone through an AudioTrack until stop: one second of the generator's samples, looped.
 */
public class ZenTone {

    private static final int SAMPLE_RATE = 44100;

    private AudioTrack mTrack;

    public boolean isPlaying() {
        return mTrack != null && mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public void play(float frequency, int volume, WaveByteArrayGenerator generator) {
        if (isPlaying()) {
            return;
        }
        release();

        final byte[] pcm = generator.generate(frequency, volume, SAMPLE_RATE);
        mTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.length)
                .build();
        mTrack.write(pcm, 0, pcm.length);
        mTrack.setLoopPoints(0, SAMPLE_RATE, -1);
        mTrack.play();
    }

    public void release() {
        if (mTrack != null) {
            mTrack.release();
            mTrack = null;
        }
    }

    public void stop() {
        if (isPlaying()) {
            mTrack.stop();
        }
    }
}
