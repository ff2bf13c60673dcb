/*
 * Drives MainActivity under Robolectric against a local MockWebServer whose address is stored as
 * "url" in the "Shared" preferences. The tests tap cells and check the requests, the files on
 * disk, the per-video "DONE" marks and the toasts. Each test queues the server's responses before
 * starting the activity. Host.idleUntil then runs the main looper while downloads proceed on other
 * threads.
 */
package arena.kids.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** The list's cells, as MainActivity joins them to its adapter, download from the "url" host and play. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh server, started in startHost
     * and shut down in stopHost.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private SharedPreferences shared;
    private RecyclerView list;

    @Before
    public void startHost() throws Exception {
        Host.describeMedia();
        server.start();
        app = RuntimeEnvironment.getApplication();
        shared = app.getSharedPreferences("Shared", Context.MODE_PRIVATE);
        // commit writes synchronously, so the address is saved before the activity starts and
        // reads it.
        shared.edit().putString("url", "http://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void stopHost() throws Exception {
        server.shutdown();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.rvAnimals);
        return activity;
    }

    private View cell(int position, int id) {
        // Expects the cell at that position to be laid out, since findViewHolderForAdapterPosition
        // returns null for an off-screen cell; position 15 is scrolled to first for this reason.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private File video(String name) {
        return new File(app.getFilesDir(), name + ".mp4");
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) 7);
        return bytes;
    }

    @Test
    public void downloadButtonAndUnfinishedFileFetchTheVideo() throws Exception {
        byte[] body = bytes(200_000);
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // A one-byte wheelsonthebus file with no "DONE" mark stands for an unfinished download.
        // The test expects a tap on that cell's picture to fetch the video again and overwrite the
        // file.
        Files.write(video("wheelsonthebus").toPath(), new byte[] {1});
        start();

        cell(0, R.id.downloadButton).performClick();
        // Success is the "DONE" value under the video's name plus the hidden progress bar.
        // idleUntil gives up after about five seconds and returns false.
        assertTrue(Host.idleUntil(() -> "DONE".equals(shared.getString("babyshark", null))
                && cell(0, R.id.downloadProgressBar).getVisibility() == View.GONE));
        // takeRequest hands back requests in arrival order, so the first is babyshark's.
        assertEquals("/vid/babyshark.mp4", server.takeRequest().getPath());
        assertArrayEquals(body, Files.readAllBytes(video("babyshark").toPath()));
        assertEquals(View.GONE, cell(0, R.id.downPercentage).getVisibility());
        assertEquals("Hurray!! Video Downloaded!!", ShadowToast.getTextOfLatestToast());

        // Tapping the picture rather than the download button also starts a download when the
        // video is not marked done.
        cell(1, R.id.img).performClick();
        assertTrue(Host.idleUntil(() -> "DONE".equals(shared.getString("wheelsonthebus", null))));
        assertEquals("/vid/wheelsonthebus.mp4", server.takeRequest().getPath());
        assertArrayEquals(body, Files.readAllBytes(video("wheelsonthebus").toPath()));
    }

    @Test
    public void errorStatusOrCutDownloadIsNotMarkedDoneAndIsFetchedAgain() throws Exception {
        byte[] body = bytes(100_000);
        // Three downloads get three responses in order: a 404, then a body cut off at 75,000 of a
        // declared 100,000 bytes with the connection dropped, then the full body.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("Not Found"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(body, 0, 75_000))
                .setHeader("Content-Length", body.length).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        start();
        // Position 0 meets the 404 and position 1 the cut body. Each must bring its button back
        // and show the connection toast.
        for (int position : new int[] {0, 1}) {
            View button = cell(position, R.id.downloadButton);
            button.performClick();
            assertTrue(Host.idleUntil(() -> button.getVisibility() == View.VISIBLE));
            assertEquals("Please make sure you have working internet connection!", ShadowToast.getTextOfLatestToast());
        }
        // The 404 leaves no babyshark file, and neither failure writes a preference under the
        // video's name.
        assertFalse(video("babyshark").exists());
        assertFalse(shared.contains("babyshark") || shared.contains("wheelsonthebus"));

        // The third response is complete, so retrying wheelsonthebus after its cut download ends
        // in "DONE" with all 100,000 bytes.
        cell(1, R.id.img).performClick();
        assertTrue(Host.idleUntil(() -> "DONE".equals(shared.getString("wheelsonthebus", null))));
        assertArrayEquals(body, Files.readAllBytes(video("wheelsonthebus").toPath()));
    }

    @Test
    public void otherCellsStayTappableWhileADownloadRuns() throws Exception {
        // NO_RESPONSE keeps the first download waiting for the rest of the test, so the checks
        // below run while it is still in progress.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        start();
        cell(0, R.id.downloadButton).performClick();
        // While cell 0 downloads, its own picture is disabled. After scrolling 600 px sideways,
        // every cell on screen, new or recycled, must still be enabled.
        assertFalse(cell(0, R.id.img).isEnabled());
        list.scrollBy(600, 0);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(list.getChildAt(i).findViewById(R.id.img).isEnabled());
        }
    }

    @Test
    public void cellWithoutAPictureIsStillShown() {
        MainActivity activity = start();
        // The adapter is replaced with a single entry that has no matching drawable; binding it
        // must not fail and must still show the name.
        list.setAdapter(new MyRecyclerViewAdapter(activity, Arrays.asList(new DownloadInfo("nopicture", 100))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nopicture", ((TextView) cell(0, R.id.downloadFileName)).getText().toString());
    }

    @Test
    public void noNetworkAsksForAConnection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap must only toast, and the server must see no request.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        cell(0, R.id.downloadButton).performClick();
        assertEquals("Internet connection required for one time download! This wll be one time only!",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverDownBringsTheButtonBack() throws Exception {
        // Shutting the server down first makes the connection fail. The button hides at once on
        // the tap and must come back enabled.
        server.shutdown();
        start();
        View button = cell(0, R.id.downloadButton);
        button.performClick();
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(Host.idleUntil(() -> button.getVisibility() == View.VISIBLE));
        assertTrue(button.isEnabled());
        assertEquals("Please make sure you have working internet connection!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedVideoPlaysWithoutADownloadButton() throws Exception {
        // A file together with a "DONE" mark counts as downloaded. The cell shows no download
        // button, and a tap on the picture opens VideoActivity with "fname" and never contacts the
        // server.
        Files.write(video("babyshark").toPath(), bytes(10));
        shared.edit().putString("babyshark", "DONE").commit();
        start();
        assertEquals(View.GONE, cell(0, R.id.downloadButton).getVisibility());

        cell(0, R.id.img).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("babyshark", play.getStringExtra("fname"));
        // Starting the player with the very intent that was captured checks that the path
        // VideoActivity builds is the file written above.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        VideoView view = player.findViewById(R.id.videoView);
        assertEquals(video("babyshark").getPath(), shadowOf(view).getVideoPath());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void promoCellOpensTheStoreAndCellClicksReachTheListener() {
        start();
        MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) list.getAdapter();
        int[] clicked = {-1};
        // Swapping in this listener lets the test see the position a cell tap reports; position 2
        // holds "oldmacdonald".
        adapter.setClickListener((view, position) -> clicked[0] = position);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, clicked[0]);
        assertEquals("oldmacdonald", adapter.getItem(clicked[0]));

        // Position 15, the last entry, is the promotion cell. It shows an ad button instead of a
        // download button, and its picture opens another package's store page.
        list.scrollToPosition(15);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, cell(15, R.id.downloadButton).getVisibility());
        assertEquals(View.VISIBLE, cell(15, R.id.adButton).getVisibility());
        cell(15, R.id.img).performClick();
        assertEquals("market://details?id=arena.kids.rhymes", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
