/*
 * Starts MainActivity under Robolectric and checks the main screen: the sixteen list entries, the
 * open counter, the background music and its sound switch, the rate dialogs and their rule of
 * asking on every seventh open, exit, feedback, share and the menu toasts. Each test reads and
 * writes the same "Shared" preferences the app uses. Host.describeMedia must run first so that the
 * app's sounds can be created.
 */
package arena.kids.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences shared;

    @Before
    public void describeDevice() {
        Host.describeMedia();
        shared = RuntimeEnvironment.getApplication().getSharedPreferences("Shared", Context.MODE_PRIVATE);
    }

    /**
     * The controller is kept so that a test can drive later lifecycle steps, such as pause and
     * resume, on the same activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static int shownImage(MainActivity activity, int id) {
        // Reads the resource id the ImageView's drawable was created from, so tests compare ids
        // rather than drawable objects.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static TextView dialogText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void opensWithSixteenCellsAndCountsTheOpen() throws Exception {
        MainActivity activity = start();
        MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) ((RecyclerView) activity.findViewById(R.id.rvAnimals)).getAdapter();
        String[] names = new String[adapter.getItemCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = adapter.getItem(i);
        }
        assertArrayEquals(new String[] {"babyshark", "wheelsonthebus", "oldmacdonald", "fivemonkeys", "humptydumpty",
                "rowyourboat", "twinkle", "marylamb", "ifyouhappy", "johnypapa", "learnabc", "dingdong", "jinglebells",
                "babysleep", "blacksheep", "rhymes"}, names);
        // One start from empty preferences leaves "opentime" at 2.
        assertEquals(2, shared.getLong("opentime", 0));
    }

    @Test
    public void musicPlaysAfterResumeAndTheSoundButtonSwitchesIt() throws Exception {
        MainActivity activity = start();
        // Turning sound off must bring this player to END, that is released. The later checks
        // therefore read mediaPlayer2 afresh instead of reusing music.
        MediaPlayer music = activity.mediaPlayer2;
        assertTrue(music.isPlaying());

        activity.findViewById(R.id.imgSound).performClick();
        assertEquals("off", shared.getString("sound", null));
        assertEquals(R.drawable.ic_sound_mute, shownImage(activity, R.id.imgSound));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        activity.findViewById(R.id.imgSound).performClick();
        assertEquals("on", shared.getString("sound", null));
        assertEquals(R.drawable.ic_sound, shownImage(activity, R.id.imgSound));
        assertTrue(activity.mediaPlayer2.isPlaying());

        // Pausing then resuming with sound on must leave music playing.
        controller.pause().resume();
        assertTrue(activity.mediaPlayer2.isPlaying());
    }

    @Test
    public void loveAndSettingsShowTheRateDialog() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.img_love).performClick();
        assertEquals("Love us!", dialogText(R.id.text_dialog).getText().toString());
        dialogText(R.id.btn_rate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        // Rate opens the store page for the app's own package.
        assertEquals("market://details?id=arena.kids.video", rate.getDataString());

        Button settings = activity.findViewById(R.id.btnSetting);
        settings.performClick();
        assertEquals(activity.getString(R.string.dialog_text), dialogText(R.id.text_dialog).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Tapping the settings button must also set an animation on it.
        assertNotNull(settings.getAnimation());
    }

    @Test
    public void exitAndBackAskForARatingOnEverySeventhOpenUntilRated() throws Exception {
        // Starting from a stored "opentime" of 6 puts this open on a count where both exit and
        // back ask for a rating.
        shared.edit().putLong("opentime", 6).commit();
        MainActivity activity = start();
        activity.findViewById(R.id.img_logout).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Exit", dialogText(R.id.btn_close).getText().toString());
        activity.onBackPressed();
        // Back shows a second prompt instead of finishing.
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        // Tapping Rate stores "dnd" = "yes"; from then on both exit and back call System.exit(0)
        // without asking.
        dialogText(R.id.btn_rate).performClick();
        assertEquals("yes", shared.getString("dnd", null));
        assertExits(() -> activity.findViewById(R.id.img_logout).performClick());
        assertTrue(activity.isFinishing());
        assertExits(activity::onBackPressed);
    }

    /** Runs the action with System.exit trapped, and checks that it was called. */
    private static void assertExits(Runnable action) {
        // Lets every permission through but turns checkExit into an exception, so System.exit
        // unwinds to the catch instead of ending the JVM. The manager is removed again in finally.
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(trap);
        try {
            action.run();
            // fail throws AssertionError, not SecurityException, so the catch does not swallow it.
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void feedbackShareAndMenuItems() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.ic_feedback).performClick();
        // Feedback and share each start a wrapping intent; the test unwraps the inner one from
        // EXTRA_INTENT before checking it.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"feedback@developer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        activity.findViewById(R.id.ic_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=arena.kids.video"));

        // Choosing the menu items with these ids shows numbered option toasts.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ic_share));
        assertEquals("You selected option 1!", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ic_feedback));
        assertEquals("You selected option 2!", ShadowToast.getTextOfLatestToast());
    }
}
