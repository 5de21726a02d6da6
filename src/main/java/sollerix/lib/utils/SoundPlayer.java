/*
 * Plays short raw sound resources through one static MediaPlayer, so only one sound plays at a
 * time. playResource stops and releases any player still held, creates a new one and starts it;
 * the completion listener releases that player and clears the static reference, so the next call
 * does not release it again. playSound maps a RawType to its raw resource id and hands it to
 * playResource.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SoundPlayer {
    public enum RawType {
        Alert(R.raw.alert), Arp(R.raw.arp), Arpeggio(R.raw.arpeggio), Demonstrative(R.raw.demonstrative), Success(R.raw.success);
        RawType(int toneRawId) {
            resId = toneRawId;
        }


        private int resId;


        public int getResId() {
            return resId;
        }
    }

    private static MediaPlayer currentPlayer = null;

    /**
     * Only drops the static reference; the player must already be released, as the completion
     * listener does just before calling this.
     */
    static void releasePlayer() {
        clearPlayer();
    }

    private static MediaPlayer createPlayer(Context ctx, int raw) {
        MediaPlayer mp = null;
        if (raw != 0) {
            // MediaPlayer.create returns an already prepared player, or null if the resource
            // cannot be loaded; a null reaches playResource, where the resulting exception is
            // swallowed.
            mp = MediaPlayer.create(ctx, raw);
        } else {
            // Id 0 yields an empty, unprepared player with no data source.
            mp = new MediaPlayer();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return mp;
            }
            try {
                // attach a subtitle controller to the empty player through hidden APIs
                Class<?> mClassMediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
                Class<?> mClassSubtitleController = Class.forName("android.media.SubtitleController");
                Class<?> mClassSubtitleAnchor = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> mClassSubtitleListener = Class.forName("android.media.SubtitleController$Listener");

                Constructor<?> constructor = mClassSubtitleController.getConstructor(new Class[] { Context.class, mClassMediaTimeProvider, mClassSubtitleListener });

                Object subtitleInstance = constructor.newInstance(ctx, null, null);

                Field f = mClassSubtitleController.getDeclaredField("mHandler");

                f.setAccessible(true);
                try {
                    // new Handler() binds to the calling thread's Looper; on a thread without one
                    // it throws, the outer catch swallows it and the plain player is returned.
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    return mp;
                } finally {
                    f.setAccessible(false);
                }

                Method setsubtitleanchor = mp.getClass().getMethod("setSubtitleAnchor", new Class[] { mClassSubtitleController, mClassSubtitleAnchor });

                setsubtitleanchor.invoke(mp, subtitleInstance, null);
            } catch (Exception e) {
            }

        }
        return mp;
    }

    public static void playResource(Context ctx, int raw) {

        if (currentPlayer != null) {
            // Errors while stopping or releasing the old player are ignored; the reference is
            // replaced below either way.
            try {
                if (currentPlayer.isPlaying()) {
                    currentPlayer.stop();
                }
                currentPlayer.release();
                currentPlayer = null;
            } catch (Exception e) {
            }
        }
        currentPlayer = createPlayer(ctx, raw);

        try {
            // complete
            currentPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    releasePlayer();

                }

            });

            currentPlayer.start();
        } catch (Exception e) {
        }
    }

    public static void playSound(Context ctx, RawType type) {
        int raw = type.getResId();
        playResource(ctx, raw);
    }

    private static void clearPlayer() {
        currentPlayer = null;

    }
}
