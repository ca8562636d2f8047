/*
 * Wraps one AudioTrack that streams 16-bit PCM: init builds and starts it, playBuffer queues
 * bytes, and release stops and frees it. playBuffer needs init first, and after release the field
 * is null until init runs again.
 */
package zaldefen.wifitool;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the camera's 16-bit PCM audio through an AudioTrack on the music stream.
 */
public class Aout {
	private AudioTrack mAudioTrack;

	public void init(int sampleRateInHz, int channels, int samples) {
		int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// room for at least two packets of 16-bit samples
		int bufferSize = Math.max(minBufferSize, samples * channels * 2 * 2);
		// Example: 8000 Hz mono with 320-sample packets asks for 320*1*2*2 = 1280 bytes, unless
		// getMinBufferSize reports more.
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public void playBuffer(byte[] data, int size, int nbSamples) {
		// In stream mode this write blocks until all size bytes from the start of data are queued.
		mAudioTrack.write(data, 0, size);
	}

	public void release() {
		mAudioTrack.stop();
		mAudioTrack.release();
		mAudioTrack = null;
	}
}
