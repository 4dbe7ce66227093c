/*
 * Keeps one SoundPool for the app's UI sounds. The constructor starts loading every Sound and
 * records the sample id returned for each. The load-complete listener marks samples ready. play()
 * either plays a ready sample at once or queues its id, and the listener plays queued ids when
 * their load finishes. Both sets are touched only while holding the manager's lock.
 */
package au.com.welriza.android.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import au.com.welriza.android.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the app's short UI sounds (res/raw) through one shared SoundPool. Sounds are loaded when
 * the manager is created; one asked for before it has loaded plays as soon as it is ready.
 * Nothing plays while the user has muted all sounds in the app settings.
 */
public class SoundPoolManager {

    public enum Sound {
        DING(R.raw.ding),
        SWOOSCH(R.raw.swoosch);

        public final int resId;

        Sound(int resId) {
            this.resId = resId;
        }
    }

    private static SoundPoolManager instance;

    protected final Context context;
    protected final SoundPool soundPool;
    /**
     * Filled once in the constructor and only read afterwards, so it is read without the lock.
     */
    protected final Map<Sound, Integer> soundIds = new HashMap<Sound, Integer>();
    protected final Set<Integer> loadedIds = new HashSet<Integer>();
    /**
     * Ids requested before their load finished. Being a Set, several requests during loading play
     * the sound only once.
     */
    protected final Set<Integer> pendingIds = new HashSet<Integer>();

    /**
     * The shared manager, created on first use; null without a context.
     */
    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null && context != null) {
            // The application context is kept so the shared instance does not hold on to an
            // activity; the given context is the fallback when it is null.
            instance = new SoundPoolManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    protected SoundPoolManager(Context context) {
        this.context = context;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                boolean playNow;
                synchronized (SoundPoolManager.this) {
                    if (status == 0) {
                        loadedIds.add(sampleId);
                    }
                    // A failed load drops the pending request without playing it and never marks
                    // the id loaded, so later requests for that sound wait in pendingIds.
                    playNow = pendingIds.remove(sampleId) && status == 0;
                }
                if (playNow) {
                    pool.play(sampleId, 1f, 1f, 1, 0, 1f);
                }
            }
        });
        for (Sound sound : Sound.values()) {
            soundIds.put(sound, soundPool.load(context, sound.resId, 1));
        }
    }

    public void play(Sound sound) {
        if (sound == null || PreferenceHelper.instance().getMuteAllSounds(context)) {
            return;
        }
        Integer id = soundIds.get(sound);
        // A missing or zero sample id is treated as a sound that cannot be played.
        if (id == null || id == 0) {
            return;
        }
        boolean loaded;
        synchronized (this) {
            loaded = loadedIds.contains(id);
            if (!loaded) {
                pendingIds.add(id);
            }
        }
        if (loaded) {
            soundPool.play(id, 1f, 1f, 1, 0, 1f);
        }
    }
}
