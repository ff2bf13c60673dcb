/*
 * Downloads one video into the app's files directory with OkHttp and drives its row's progress
 * views. The constructor reads the timeout from the "Shared" preferences and builds a client.
 * doInBackground reads the base URL from the same preferences, shows the progress bar and enqueues
 * an asynchronous request, so the AsyncTask returns while the transfer is still running on
 * OkHttp's thread. That callback streams the body to disk and calls publishProgress.
 * onProgressUpdate then updates the views held by the DownloadInfo and, at 100, marks it COMPLETE
 * and stores a "DONE" marker under the file name. The Context passed in must be an Activity,
 * because every hop to the UI thread goes through runOnUiThread on a cast.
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileDownloadTaskNew extends AsyncTask<Void, Integer, Void> {
    /**
     * Shared with the adapter, which stores the row's views on it; every UI change this task makes
     * goes through those views.
     */
    final DownloadInfo mInfo;
    private static final String TAG = FileDownloadTaskNew.class.getSimpleName();
    Context cnx;
    String baseUrl;
    Long to;
    int downloadedSize = 0;
    SharedPreferences p;
    int totalSize = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    OkHttpClient okHttpClient;



    public FileDownloadTaskNew(final DownloadInfo info, Context cnx) {
        mInfo = info;
        this.cnx = cnx;
        p = cnx.getSharedPreferences("Shared", Context.MODE_PRIVATE);
        // Timeout in seconds, 30 when "to" has never been written, used for connect, read and
        // write alike. It is read once here, so a new value stored by the settings listener only
        // affects tasks created afterwards.
        to = p.getLong("to", 30);
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(to, TimeUnit.SECONDS)
                .readTimeout(to, TimeUnit.SECONDS)
                .writeTimeout(to, TimeUnit.SECONDS)
                .build();
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread with the single value handed to publishProgress by the read loop,
        // which sends a percentage only when it changes.
        int currentProgress = progress[0];
        System.out.println("download progress update");
        final ProgressBar progressBar = mInfo.getProgressBar();
        final TextView percent = mInfo.getTextViewPercentage();
        final ImageView button = mInfo.getDownButton();
        final ImageView downImage = mInfo.getDownImage();
        // The download button is hidden on every update, before the progress bar is checked for
        // null.
        button.setVisibility(View.GONE);
        if (progressBar != null) {
            System.out.println("download progress update inside"+currentProgress);
            progressBar.setProgress(currentProgress);
            try
            {
                if(currentProgress>0)
                {
                    percent.setText(currentProgress+"%");
                }else
                {
                    percent.setText("99%");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            progressBar.invalidate();

            // Reached when all bytes are read, e.g. 2,000,000 of 2,000,000 gives 100. The row is
            // switched to its finished look and the image is made usable again.
            if (currentProgress >= 100) {

                progressBar.setVisibility(View.GONE);
                percent.setVisibility(View.GONE);
                downImage.setEnabled(true);
                downImage.setClickable(true);
                System.out.println("download progress update inside complete");
                mInfo.setDownloadState(DownloadInfo.DownloadState.COMPLETE);
                SharedPreferences.Editor edit = cnx.getSharedPreferences("Shared", Context.MODE_PRIVATE).edit();
                // apply writes asynchronously; onResponse writes the same marker again with commit
                // after the read loop.
                edit.putString(mInfo.getFilename(), "DONE");
                edit.apply();
            }

        }
    }
    @Override
    protected Void doInBackground(Void... params) {
        // The base comes from the "url" key that the settings listener fills; for file name abc
        // the request goes to <base>/vid/abc.mp4.
        baseUrl = p.getString("url", "http://media-host.example");
        String fileUrl = baseUrl+"/vid/" + mInfo.getFilename()+".mp4";
        Log.d(TAG, "Starting download for filename " + fileUrl+"Timeout"+to);
        try {
            // Views may be touched only on the UI thread.
            ((Activity) cnx).runOnUiThread(new Runnable() {
                public void run() {
                    mInfo.getProgressBar().setVisibility(View.VISIBLE);
                }
            });
            URL url = new URL(fileUrl);
            System.out.println("okhttp kio downloaded in");

            try {
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                // enqueue returns at once and the callbacks run on an OkHttp thread, which is why
                // each toast is posted through runOnUiThread.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        System.out.println("Error Download : MalformedURLException " + e);
                        ((Activity) cnx).runOnUiThread(new Runnable() {
                            public void run() {
                                MakeOwnToast.myMakeText(cnx, "Oops Something went wrong! Please try again later!", 5000).showMe();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // try-with-resources closes the body on every exit, including the early
                        // return for a non-2xx status, where no file is created.
                        try (ResponseBody responseBody = response.body()) {
                            if (!response.isSuccessful()) {
                                System.out.println("Error Download : MalformedURLException " + response);
                                ((Activity) cnx).runOnUiThread(new Runnable() {
                                    public void run() {
                                        MakeOwnToast.myMakeText(cnx, "Oops Something went wrong! Please try again later!", 5000).showMe();
                                    }
                                });
                                return;
                            }

                            long fileSize = responseBody.contentLength();
                            BufferedSource source = responseBody.source();
                            // Overwrites filesDir/<name>.mp4, the same path the adapter checks to
                            // decide whether a video is on disk.
                            BufferedSink sink = Okio.buffer(Okio.sink(new File(cnx.getFilesDir().getPath(),mInfo.getFilename()+".mp4")));

                            // Reading straight into the sink's own buffer avoids a second copy,
                            // and emit after each read writes it out, so memory stays around one
                            // 64 KiB chunk.
                            Buffer sinkBuffer = sink.buffer();

                            long totalBytesRead = 0;         //read progress
                            int previousProgress = 0;        //progress published last
                            long bufferSize = 64 * 1024;
                            for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ){
                                sink.emit();

                                totalBytesRead += bytesRead;
                                // Multiplying in long before dividing keeps the fraction from
                                // truncating to 0 and avoids int overflow; e.g. 655,360 bytes of a
                                // 2,000,000-byte file gives 65,536,000 / 2,000,000 = 32.
                                int progress = (int)((totalBytesRead * 100) / fileSize);

                                // Publishing only on a change caps the updates at about one per
                                // percent, however many chunks arrive.
                                if (progress != previousProgress){
                                    System.out.println("okhttp kio downloaded in "+mInfo.getFilename()+totalBytesRead+"Progress"+progress);
                                    publishProgress(progress);

                                }

                                previousProgress = progress;
                            }
                            // The file is flushed and closed before the marker is written, so
                            // "DONE" is only stored after every byte is on disk.
                            sink.flush();
                            sink.close();
                            source.close();

                            SharedPreferences.Editor edit = p.edit();

                            edit.putString(mInfo.getFilename(), "DONE");
                            // commit blocks until written, which is acceptable here because this
                            // runs on OkHttp's thread, not the UI thread.
                            edit.commit();
                            ((Activity) cnx).runOnUiThread(new Runnable() {
                                public void run() {
                                    MakeOwnToast.myMakeText(cnx, "Hurray!! Video Downloaded!!", 5000).showMe();
                                }
                            });
                        }

                    }
                });


            } catch (Exception e) {
                // Only exceptions thrown while building or enqueueing the request land here;
                // failures during the transfer arrive in onFailure instead.
                FirebaseCrashlytics.getInstance().recordException(e);
                System.out.println("Error Download : MalformedURLException " + e);
                ((Activity) cnx).runOnUiThread(new Runnable() {
                    public void run() {
                        MakeOwnToast.myMakeText(cnx, "Oops Something went wrong! Please try again later!", 5000).showMe();
                    }
                });

                e.printStackTrace();

            }
            System.out.println("okhttp kio downloaded out");


        } catch (Exception e) {
            // Catches what new URL throws, e.g. MalformedURLException when the stored base URL has
            // no scheme.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error Down Video: ", e.getMessage());


            ((Activity) cnx).runOnUiThread(new Runnable() {
                public void run() {
                    MakeOwnToast.myMakeText(cnx, "Oops Something went wrong! Please try again later!", 5000).showMe();
                }
            });
        }

        // Reached on every path once enqueue or the error handling returns; COMPLETE is set later,
        // by onProgressUpdate.
        mInfo.setDownloadState(DownloadInfo.DownloadState.DOWNLOADING);
        return null;
    }
    /**
     * Runs as soon as doInBackground returns, so it does not mark the end of the transfer.
     */
    @Override
    protected void onPostExecute(Void result) {
        System.out.println("download post execute called.");
    }
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the state is DOWNLOADING before any
        // network work starts.
        mInfo.setDownloadState(DownloadInfo.DownloadState.DOWNLOADING);
    }

}
