/*
 * Downloads one video, named by the DownloadInfo's filename, into the app's private files
 * directory while showing progress in that item's views. The server base address and the timeouts
 * come from the "Shared" preferences. onPreExecute marks the item DOWNLOADING. doInBackground then
 * streams the HTTP body to "<filename>.mp4" with OkHttp and publishes whole-percent progress,
 * which onProgressUpdate draws on the UI thread. On success it stores "DONE" under the filename
 * key. onPostExecute reads that key to decide whether the item's download button comes back, so
 * the key is how the background step reports success to the UI step.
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
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * File Download Async Task
 *
 */
public class FileDownloadTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = "FileDownloadTask";

    /**
     * Holds the item's views and download state, and is written from both the background thread
     * and the UI thread.
     */
    final DownloadInfo mInfo;
    /**
     * Application context taken from the activity, used for preferences and the files directory;
     * act itself is kept for runOnUiThread and toasts.
     */
    Context cnx;
    Activity act;
    int downloadedSize = 0;
    int totalSize = 0;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * activity must be non-null, because its application context is read at once.
     */
    public FileDownloadTask(final DownloadInfo info, Activity activity) {
        act = activity;
        mInfo = info;
        cnx = act.getApplicationContext();

    }


    /**
     * Receives each value passed to publishProgress and stores it in mInfo before drawing it.
     */
    @Override
    protected void onProgressUpdate(final Integer... values) {
        mInfo.setProgress(values[0]);
        final ProgressBar progressBar = mInfo.getProgressBar();
        final TextView percent = mInfo.getTextViewPercentage();

        if (progressBar != null) {
            progressBar.setProgress(mInfo.getProgress());
            try {
                // A progress of 0 or below shows the text "99%"; a null percent view throws here,
                // and the exception is recorded while the bar is still invalidated.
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
        SharedPreferences settings = cnx.getSharedPreferences("Shared", Context.MODE_PRIVATE);
        // "url" is the server base; "to" sets the connect and read timeouts and "wo" the write
        // timeout, in seconds, each defaulting to 30.
        String baseUrl = settings.getString("url", "http://videos-host.example");
        Long to = settings.getLong("to", 30);
        Long wo = settings.getLong("wo", 30);

        // For example, filename "abc" gives the base followed by "/vid/abc.mp4".
        String fileUrl = baseUrl +  "/vid/" + mInfo.getFilename() + ".mp4";

        Log.d(TAG, "Starting download for filename " + fileUrl + "Timeout" + to);
        try {

            // Views may be touched only on the UI thread.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInfo.getProgressBar().setVisibility(View.VISIBLE);
                }
            });
            // A malformed address throws here, outside the inner try, so the outer catch handles
            // it.
            URL url = new URL(fileUrl);
            int lastProgress = 0;


            System.out.println("okhttp kio downloaded in");
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Interceptor.Chain chain) throws IOException {
                                Request originalRequest = chain.request();
                                Request requestWithConnectionClose = originalRequest.newBuilder()
                                        .addHeader("Connection", "close")
                                        .build();
                                return chain.proceed(requestWithConnectionClose);
                            }
                        })
                        .connectTimeout(to, TimeUnit.SECONDS)
                        .readTimeout(to, TimeUnit.SECONDS)
                        .writeTimeout(wo, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                // Blocks until the response headers arrive; this is allowed only because
                // doInBackground runs off the UI thread.
                Response response = client.newCall(request).execute();
                // An error status is a failed download: its body is not the video.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                long contentLength = body.contentLength();
                BufferedSource source = body.source();

                // Writes to the files directory as "<filename>.mp4", replacing any earlier content
                // of that file.
                BufferedSink sink = Okio.buffer(Okio.sink(new File(cnx.getFilesDir().getPath(), mInfo.getFilename() + ".mp4")));
                // Reads go straight into the sink's own buffer, and emit() then pushes those bytes
                // to the file, so no separate copy buffer is needed.
                Buffer sinkBuffer = sink.buffer();

                long totalBytesRead = 0;
                int bufferSize = 32 * 1024;
                for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                    sink.emit();
                    totalBytesRead += bytesRead;
                    // With a contentLength of 5,000,000 bytes and 1,250,000 read, the progress is
                    // 25; it is published only when the whole percent changes.
                    int progress = (int) ((totalBytesRead * 100) / contentLength);
                    if (progress != lastProgress) {
                        System.out.println("okhttp kio downloaded in" + totalBytesRead + "Progress" + progress);
                        publishProgress(progress);
                    }
                    lastProgress = progress;
                }
                sink.flush();
                sink.close();

                source.close();




                // commit() writes synchronously, so the key is in place before onPostExecute reads
                // it.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(mInfo.getFilename(), "DONE");
                editor.commit();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(act, "Hurray!! Video Downloaded!!", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                System.out.println("Error Download : MalformedURLException " + e);

                act.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(act.getApplicationContext(), "Please make sure you have working internet connection!", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }

            System.out.println("okhttp kio downloaded out");

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error Down Video: ", e.getMessage());
            act.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(act, "Please make sure you have working internet connection!", Toast.LENGTH_SHORT).show();
                }
            });

        }

        // The state set here is replaced in onPostExecute, which always sets COMPLETE first.
        mInfo.setDownloadState(DownloadInfo.DownloadState.DOWNLOADING);

        return null;
    }


    /**
     * Runs on the UI thread once doInBackground returns. A file that doInBackground marked DONE is
     * marked DONE again with an asynchronous apply(). Otherwise the download failed: the item goes
     * back to NOT_STARTED and its download button is shown and enabled again.
     */
    @Override
    protected void onPostExecute(Void aVoid) {

        final ProgressBar progressBar = mInfo.getProgressBar();
        final ImageView button = mInfo.getDownButton();
        final ImageView downImage = mInfo.getDownImage();

        progressBar.setVisibility(View.GONE);
        mInfo.getTextViewPercentage().setVisibility(View.GONE);
        // COMPLETE is set before the preference check, which may overwrite it with NOT_STARTED.
        mInfo.setDownloadState(DownloadInfo.DownloadState.COMPLETE);

        downImage.setEnabled(true);
        downImage.setClickable(true);
        SharedPreferences settings = cnx.getSharedPreferences("Shared", Context.MODE_PRIVATE);
        // The key persists across runs, so a "DONE" stored by any earlier download also takes this
        // branch.
        if (settings.getString(mInfo.getFilename(), "").equals("DONE")) {

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(mInfo.getFilename(), "DONE");
            editor.apply();
        } else {
            mInfo.setDownloadState(DownloadInfo.DownloadState.NOT_STARTED);
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
            button.setClickable(true);

        }


    }

    /**
     * Runs on the UI thread before doInBackground starts.
     */
    @Override
    protected void onPreExecute() {
        mInfo.setDownloadState(DownloadInfo.DownloadState.DOWNLOADING);
    }
}
