// Stand-in for media3's AudioCapabilities.getCapabilitiesInternal: the encodings the current
// audio route supports; an HDMI plug broadcast lists them, otherwise 16-bit PCM.
package audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;

import format.AudioConfig;

public final class AudioRouteUtil {
    private AudioRouteUtil() {
    }

    public static int[] resolve(Context context, Intent intent, AudioConfig attributes, AudioDeviceInfo routedDevice) {
        if (intent != null && intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1) {
            int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
            if (encodings != null) return encodings;
        }
        return new int[] {AudioFormat.ENCODING_PCM_16BIT};
    }
}
