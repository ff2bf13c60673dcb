/*
 * Lets Robolectric create MyApp lazily, after pointing FirebaseFirestore.ROOT_PROPERTY at a
 * temporary folder holding "mydata/settings.properties". It then checks which fields of that file
 * reach the "Shared" preferences: "urln" is stored as "url" and "tot" as the long "to". Later
 * edits are picked up once the main looper's clock moves on.
 */
package arena.kids.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** MyApp, as Robolectric creates it from the manifest, copies the "mydata" documents into "Shared". */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RemoteSettingsTest {
    @Rule public TemporaryFolder root = new TemporaryFolder();
    private File document;
    private SharedPreferences shared;

    @Before
    public void startWithDocument() throws Exception {
        // The folder, the file and the system property must all exist before the first
        // getApplication call below, because LazyApplication creates MyApp on that call.
        document = new File(root.newFolder("mydata"), "settings.properties");
        write("urln=http://127.0.0.1:8001\ntot=12\n");
        System.setProperty(FirebaseFirestore.ROOT_PROPERTY, root.getRoot().getPath());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        shared = RuntimeEnvironment.getApplication().getSharedPreferences("Shared", Context.MODE_PRIVATE);
        // The first copy is not there at once, so setup waits until "url" appears.
        assertTrue(Host.idleUntil(() -> shared.contains("url")));
    }

    private void write(String fields) throws Exception {
        Files.write(document.toPath(), fields.getBytes("UTF-8"));
    }

    /** Lets the stand-in's watch of the folder run once. */
    private void watch() {
        // idleFor moves Robolectric's clock forward two seconds and runs every main-looper task
        // due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void assertSettings(String url, long timeout) {
        assertEquals(url, shared.getString("url", null));
        assertEquals(timeout, shared.getLong("to", -1));
    }

    @Test
    public void documentPresentAtStartAndItsChangesAreStored() throws Exception {
        assertSettings("http://127.0.0.1:8001", 12);
        write("urln=http://127.0.0.1:8002\ntot=40\n");
        watch();
        assertSettings("http://127.0.0.1:8002", 40);
    }

    @Test
    public void incompleteOrDeletedDocumentChangesNothing() throws Exception {
        // A document that lacks "tot", or whose "tot" is not a number, is ignored entirely, so
        // even its new "urln" is not stored. Deleting the file also leaves the last values.
        write("urln=http://127.0.0.1:8003\n");
        watch();
        assertSettings("http://127.0.0.1:8001", 12);
        write("urln=http://127.0.0.1:8003\ntot=soon\n");
        watch();
        assertSettings("http://127.0.0.1:8001", 12);
        assertTrue(document.delete());
        watch();
        assertSettings("http://127.0.0.1:8001", 12);
    }
}
