/*
 * Lazily fetches the system AudioManager and caches it under a lock. A call with a null context
 * before any caching returns null, and a later call with a context fills the cache.
 */
package app.ads;

import android.content.Context;
import android.media.AudioManager;

public class AudioManagerHolder {
    public static final Object lock = new Object();
    public static AudioManager audioManager = null;

    public static AudioManager getAudioManager(final Context context) {
        synchronized (lock) {
            if (audioManager != null) {
                return audioManager;
            }

            if (context != null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }

            return audioManager;
        }
    }
}
