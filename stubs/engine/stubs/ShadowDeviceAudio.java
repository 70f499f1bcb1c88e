/*
 * Device stand-in: the primary audio output of a phone, which Robolectric's device lacks, so that
 * AudioManager's output sample rate and frames per buffer read as a device's.
 */
package stubs;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowDeviceAudio extends ShadowAudioSystem {

	/** 0 plays a device that gives no output sample rate. */
	public static int samplingRate = 48000;

	@Implementation
	protected static int getPrimaryOutputSamplingRate() {
		return samplingRate;
	}

	@Implementation
	protected static int getPrimaryOutputFrameCount() {
		// A fixed 192 frames, where Android's AudioSystem reads the device's primary output.
		return 192;
	}
}
