/*
 * Downloads one video over HttpURLConnection from a fixed server into the app's files directory as
 * "<filename>.mp4", drawing progress in the DownloadInfo's views. The Context given to the
 * constructor is cast to Activity whenever work must move to the UI thread. Success is passed
 * through the downloaded field, which is set only once the whole stream is copied and closed.
 * onPostExecute reads that field to decide whether to record "DONE" under the filename key in the
 * "Shared" preferences.
 */
package arena.kids.video;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadTaskBK extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = "FileDownloadTaskBK";

    final DownloadInfo mInfo;
    Context cnx;
    /**
     * Byte count received so far, accumulated across reads.
     */
    int downloadedSize = 0;
    /**
     * Body length in bytes as reported by the connection.
     */
    int totalSize = 0;
    /**
     * Set on the background thread after a full copy and read in onPostExecute.
     */
    boolean downloaded = false;

    /**
     * c must be an Activity, because doInBackground casts it to post to the UI thread; it also
     * supplies the files directory and the preferences.
     */
    public FileDownloadTaskBK(final DownloadInfo info, Context c) {
        mInfo = info;
        cnx = c;



    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        mInfo.setProgress(values[0]);
        final ProgressBar progressBar = mInfo.getProgressBar();
        final TextView percent = mInfo.getTextViewPercentage();
        if (progressBar != null) {
            progressBar.setProgress(mInfo.getProgress());
            try {
                // As in the progress handler above, 0 or below shows "99%", and failures while
                // setting the text are recorded.
                if (mInfo.getProgress() > 0) {
                    percent.setText(mInfo.getProgress().toString() + "%");
                } else {
                    percent.setText(99 + "%");
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            progressBar.invalidate();
        }
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // Fixed base address; unlike the preferences-driven task, no server setting is read here.
        String  mainURL = "http://203.0.113.10";
        String fileUrl = mainURL + "/vid/" + mInfo.getFilename() + ".mp4";





        Log.d(TAG, "Starting download for filename " + fileUrl);
        try {

            // Views may be touched only on the UI thread.
            ((Activity) cnx).runOnUiThread(new Runnable() {
                public void run() {
                    mInfo.getProgressBar().setVisibility(View.VISIBLE);
                }
            });
            URL url;
            HttpURLConnection conn;
            InputStream inputStream;
            try {
                url = new URL(fileUrl);
                int lastProgress = 0;
                // The GET is sent with HttpURLConnection's default timeouts, since none are set.
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();

                File file = new File(cnx.getFilesDir().getPath(), mInfo.getFilename() + ".mp4");

                final int BUFFER_SIZE = 1024 * 128;
                final BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
                // output File stored here

                inputStream = conn.getInputStream();
                final BufferedInputStream inStream = new BufferedInputStream(inputStream);

                totalSize = conn.getContentLength();

                byte[] buffer = new byte[BUFFER_SIZE];
                int len;

                // read returns -1 at end of stream, which ends the loop.
                while ((len = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, len);
                    downloadedSize += len;
                    // For example, 300,000 bytes of 1,200,000 gives 25.0, which truncates to 25.
                    float per = ((float)downloadedSize/totalSize) * 100;

                    int progress = (int)per;

                    System.out.println(cnx.getFilesDir().getPath() + "/" + mInfo.getFilename() + ".mp4" + " Downloaded " + downloadedSize + "KB / " + totalSize + "KB (" + progress + "%)");
                    if (lastProgress != progress ) {
                        System.out.println("downloaded in" + progress + "with" + lastProgress);
                        lastProgress = progress;
                        // The long cast keeps downloadedSize * 100 from overflowing int once more
                        // than about 21 MB has arrived.
                        publishProgress((int) ((long) downloadedSize * 100 / totalSize));
                    }
                }

                outStream.flush();
                outStream.close();
                // Reached only after the stream is copied, flushed and closed; any exception
                // before this leaves downloaded false.
                downloaded = true;
                ((Activity) cnx).runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.showToast(cnx, "Hurray!! Video Downloaded!");
                    }
                });

            } catch (MalformedURLException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                ((Activity) cnx).runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.showToast(cnx, "Oops Something went wrong! Please try again later!");
                    }
                });
                System.out.println("Error Download : MalformedURLException " + e);

                e.printStackTrace();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                ((Activity) cnx).runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.showToast(cnx, "Oops Something went wrong! Please try again later!");
                    }
                });
                System.out.println("Error Download: IOException " + e);
                e.printStackTrace();
            } catch (Exception e) {
                System.out.println("Error : Please check your internet connection " + e);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error Down Video: ", e.getMessage());
            ((Activity) cnx).runOnUiThread(new Runnable() {
                public void run() {
                    Utils.showToast(cnx, "Oops Something went wrong! Please try again later!");
                }
            });

        }

        // onPostExecute replaces this state with COMPLETE.
        mInfo.setDownloadState(DownloadInfo.DownloadState.DOWNLOADING);

        return null;
    }


    /**
     * Runs on the UI thread. The file is marked "DONE" only when doInBackground wrote it whole, and
     * commit() blocks until the value is written.
     */
    @Override
    protected void onPostExecute(Void aVoid) {



        mInfo.setDownloadState(DownloadInfo.DownloadState.COMPLETE);

        mInfo.getProgressBar().setVisibility(View.GONE);
        mInfo.getTextViewPercentage().setVisibility(View.GONE);
        if (downloaded) {
            SharedPreferences settings = cnx.getSharedPreferences("Shared", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(mInfo.getFilename(), "DONE");
            editor.commit();
        }
        // The image is re-enabled whether or not the download succeeded.
        final ImageView downImage = mInfo.getDownImage();
        downImage.setEnabled(true);
        downImage.setClickable(true);
    }

    /**
     * Runs on the UI thread before doInBackground starts.
     */
    @Override
    protected void onPreExecute() {
        mInfo.setDownloadState(DownloadInfo.DownloadState.DOWNLOADING);
    }
}
