/*
 * Boots the app as it would start on a device, under Robolectric with native graphics, and saves a
 * PNG of the main window to target/screen.png. It waits until the first cell's picture is a
 * BitmapDrawable, taken as the sign that the thumbnail has loaded. It then draws the decor view
 * into a bitmap the size of the window.
 */
package arena.kids.video;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android does, with Robolectric as the host: MyApp from the manifest, with
 * the remote settings of stubs/firestore, then MainActivity; writes a screenshot of its window.
 * Run it with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The property is set before the activity is built, because the lazily created MyApp takes
        // its settings from this folder when it is first created.
        System.setProperty(FirebaseFirestore.ROOT_PROPERTY, "stubs/firestore");
        Host.describeMedia();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvAnimals);
        assertTrue(Host.idleUntil(() -> {
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            // The first cell may not be laid out yet; findViewHolderForAdapterPosition then
            // returns null and the wait goes on.
            if (first == null) {
                return false;
            }
            Drawable thumbnail = ((ImageView) first.itemView.findViewById(R.id.img)).getDrawable();
            return thumbnail instanceof android.graphics.drawable.BitmapDrawable;
        }));
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
