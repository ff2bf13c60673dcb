/*
 * Prepares Robolectric before the app runs. It registers media descriptions for the two raw
 * sounds, installs a Resources shadow that strips a leading "@", and offers a polling wait that
 * idles the main looper. Only static members; it cannot be instantiated.
 */
package arena.kids.video;

import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** What the host (Robolectric) must be told before the app runs, and a way to wait for the app. */
final class Host {
    private Host() {
    }

    /** Describes bgmusic and chime to the device, so that MediaPlayer.create finds them. */
    static void describeMedia() {
        for (int raw : new int[] {R.raw.bgmusic, R.raw.chime}) {
            // Each entry is keyed by the android.resource URI built from the numeric resource id
            // and declares a 1000 ms duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://arena.kids.video/" + raw),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * A device's Resources.getIdentifier reads "@drawable/name" as "drawable/name"; Robolectric's
     * resource table does not skip the "@". Named in robolectric.properties.
     */
    @Implements(Resources.class)
    public static class AtPrefixResources extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) {
            // Only one leading "@" is removed: "@drawable/x" becomes "drawable/x", and a name
            // without "@" passes through unchanged.
            String plain = name.startsWith("@") ? name.substring(1) : name;
            // The @Direct reflector calls the real Resources.getIdentifier, skipping this shadow,
            // so the call does not come back here.
            return reflector(DirectResources.class, real).getIdentifier(plain, defType, defPackage);
        }
    }

    @ForType(Resources.class)
    interface DirectResources {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    static boolean idleUntil(Condition condition) throws InterruptedException {
        // Makes up to 500 rounds with a 10 ms sleep between them, so about five seconds pass
        // before it returns false. The condition is checked on the test thread right after each
        // idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
