/*
 * Binds a list of DownloadInfo entries to grid rows and starts or plays their videos. Each bind
 * hands the row's views to its DownloadInfo so that a running download can update that row. It
 * chooses what to show from two checks: whether <name>.mp4 exists in the files directory, and
 * whether the "Shared" preferences hold "DONE" under the name. Clicking the button or the image
 * starts a download when both network checks pass, and clicking the image of a finished video
 * opens VideoActivity with its name and position. Position 15 is a special row whose clicks open a
 * store page for another package.
 */
package arena.kids.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.List;

import jp.wasabeef.glide.transformations.MaskTransformation;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
    /**
     * Kept beside the application context cnx because toasts and new download tasks are given the
     * Activity.
     */
    Activity act;
    DownloadInfo info;
    private List<String> mAnimals;
    private LayoutInflater mInflater;
    private List<Integer> mViewColors;
    private ItemClickListener mClickListener;
    /**
     * Rows in display order; position indexes it directly and its size is the item count.
     */
    List<DownloadInfo> objectsnew;
    Context cnx;
    /**
     * Re-read from the "Shared" file on each bind and on each image click.
     */
    public SharedPreferences p;

    // data is passed into the constructor
    MyRecyclerViewAdapter(Activity context, List<DownloadInfo> objectsnew) {
        // cnx is the application context, so an activity started from it needs
        // FLAG_ACTIVITY_NEW_TASK, which both click handlers add.
        this.act=context;
        this.mInflater = LayoutInflater.from(context.getApplicationContext());
        this.cnx=act.getApplicationContext();
        this.objectsnew=objectsnew;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.main_grid, parent, false);
        return new ViewHolder(view);
    }

        @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final DownloadInfo info = objectsnew.get(position);
            final String fname = info.getFilename();
        holder.myTextView.setText(fname);
        System.out.println("progressupdaterecy"+info.getProgress());
        holder.progressBar.setProgress(info.getProgress());
        holder.progressBar.setMax(info.getFileSize());

            // Holders are recycled, so these references always point at the views of the row that
            // last bound this entry; the download task's progress updates write through them.
            info.setProgressBar(holder.progressBar);
            info.setPercentage(holder.dPercentage);
            info.setDownButton(holder.button);
            info.setDownImage(holder.img);

            // Same directory and <name>.mp4 path that the download task writes to.
            String filesDir = cnx.getFilesDir()+"/";
            File file = new File(filesDir,info.getFilename() + ".mp4");
            p = cnx.getSharedPreferences("Shared", Context.MODE_PRIVATE);
            System.out.println(holder.myTextView.getText().toString() + "FileExists " + file.exists()+p.getString(info.getFilename(), "notdone"));
            // A row counts as done only if both checks pass. A file without the marker keeps the
            // button shown, and the default "notdone" never contains the upper-case "DONE".
            if (file.exists() && p.getString(info.getFilename(), "notdone").contains("DONE"))
            {
                holder.progressBar.setVisibility(View.GONE);
                holder.button.setVisibility(View.GONE);
                holder.dPercentage.setVisibility(View.GONE);
            } else {
                holder.button.setVisibility(View.VISIBLE);
                holder.dPercentage.setVisibility(View.GONE);
            }

            // change the view components

            String picName="@drawable/"+info.getFilename();
            // e.g. file name abc looks up "@drawable/abc"; getIdentifier returns 0 when no such
            // drawable exists.
            int icon = cnx.getResources().getIdentifier(picName, null, cnx.getPackageName());
            Log.e("Pic",picName);

            try
            {
                // Throws for 0, so an item without its drawable gets the fallback below.
                cnx.getResources().getDrawable( icon);
                // The guess drawable serves as both placeholder and mask shape. The fixed
                // signature is part of Glide's cache key, so changing it makes previously cached
                // results stale.
                Glide.with(cnx)
                        .load(icon)
                        .placeholder(R.drawable.guess)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .apply(RequestOptions.bitmapTransform(new MultiTransformation(new MaskTransformation(R.drawable.guess))))
                        .signature(new ObjectKey("48"))
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .into( holder.img );
            }
            catch (Exception ex)
            {
                // Fallback artwork named small, loaded without the mask.
                int pic = cnx.getResources().getIdentifier("@drawable/small", null, cnx.getPackageName());
                Glide.with(cnx)
                        .load(pic)
                        .placeholder(R.drawable.guess)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .into( holder.img );
            }

            // The download button is usable only before any download was requested for this entry.
            holder.button.setEnabled(info.getDownloadState() == DownloadInfo.DownloadState.NOT_STARTED);
            // The image is locked only while this item's download is queued or running.
            holder.img.setEnabled(info.getDownloadState() != DownloadInfo.DownloadState.QUEUED && info.getDownloadState() != DownloadInfo.DownloadState.DOWNLOADING);

        // Captured as a final local so the click listeners can change this row's button.
        final ImageView button = holder.button;
            holder.button.setClickable(true);
            holder.button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Row 15 leads to the store page of the given package instead of a download.
                    if(position==15)
                    {
                        final String appPackageName = "arena.kids.rhymes";
                        Uri playstore = Uri.parse("market://details?id=" + appPackageName);
                        Intent i = new Intent(Intent.ACTION_VIEW,  playstore);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Required because the activity is started from the application context,
                        // not from an Activity.
                        cnx.startActivity(i);
                    }
                    else
                    {

                        // Both Utils checks must pass; otherwise only a toast is shown and the
                        // state stays as it was.
                        if (Utils.isNetworkAvailable(cnx)&& Utils.isInternetAvailable())
                        {
                            MakeOwnToast.myMakeText(act, "Video is downloading! This will be one time only! Please wait..", 5000).showMe();
                            System.out.println("im clicked");
                            // QUEUED is stored on the entry, so a later rebind keeps the button
                            // and image disabled.
                            info.setDownloadState(DownloadInfo.DownloadState.QUEUED);
                            button.setEnabled(false);
                            button.invalidate();
                            info.getProgressBar().setVisibility(View.VISIBLE);
                            holder.dPercentage.setVisibility(View.VISIBLE);
                            holder.img.setClickable(false);
                            holder.img.setEnabled(false);
                            // The thread-pool executor lets several downloads run at once instead
                            // of one after another on AsyncTask's default serial executor.
                            new FileDownloadTask(info, act).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // If the row is rebound before the marker is written, bind shows the
                            // button again, but disabled, because the state is no longer
                            // NOT_STARTED.
                            button.setVisibility(View.GONE);
                        }
                        else
                        {
                            Utils.showToast(act,"Internet connection required for one time download! This wll be one time only!");
                        }
                    }
                }



            });

            // Three cases: a file that is complete is played, a file without completion is
            // downloaded again, and a missing file is downloaded.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(position==15)
                    {
                        final String appPackageName = "arena.kids.rhymes";
                        Uri playstore = Uri.parse("market://details?id=" + appPackageName);
                        Intent i = new Intent(Intent.ACTION_VIEW,  playstore);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        cnx.startActivity(i);
                    }
                    else
                    {
                        p = cnx.getSharedPreferences("Shared", Context.MODE_PRIVATE);
                        System.out.println("im image clicked");
                        Intent intent = new Intent(cnx, VideoActivity.class);
                        // The row's text is the file name set in bind, so the player receives the
                        // same name used for the .mp4 path.
                        intent.putExtra("fname", holder.myTextView.getText().toString());
                        intent.putExtra("pos", position);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String filesDir = cnx.getFilesDir()+"/";
                        File file = new File(filesDir,fname + ".mp4");

                        System.out.println(holder.myTextView.getText().toString() + "FileExists On Click " + file.exists() + p.getString(info.getFilename(), "notdone"));

                        if (file.exists()) {
                            System.out.println(holder.myTextView.getText().toString() + "FileExist Status" + info.getDownloadState());

                            // Complete means either the in-memory COMPLETE state or the "DONE"
                            // marker stored by an earlier run.
                            if (!(info.getDownloadState() == DownloadInfo.DownloadState.COMPLETE || p.getString(info.getFilename(), "notdone").contains("DONE"))) {
                                if (Utils.isNetworkAvailable(cnx)&& Utils.isInternetAvailable()) {
                                    // Avoids a second task for a download already running; while
                                    // QUEUED or DOWNLOADING, bind also disables the image.
                                    if (!(info.getDownloadState() == DownloadInfo.DownloadState.DOWNLOADING)) {
                                        System.out.println(holder.myTextView.getText().toString() + "FileExist Status.. Download started");
                                        holder.dPercentage.setVisibility(View.VISIBLE);
                                        info.setDownloadState(DownloadInfo.DownloadState.QUEUED);
                                        button.setEnabled(false);
                                        button.invalidate();
                                        info.getProgressBar().setVisibility(View.VISIBLE);
                                        holder.img.setClickable(false);
                                        holder.img.setEnabled(false);
                                        new FileDownloadTask(info, act).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        button.setVisibility(View.GONE);
                                    }
                                    // Shown whether or not a new task was started.
                                    MakeOwnToast.myMakeText(act, "Video is downloading! This will be one time only! Please wait..", 5000).showMe();
                                } else {
                                    Utils.showToast(act,"Internet connection required for one time download! This wll be one time only!");
                                }
                            } else {
                                cnx.startActivity(intent);
                            }

                        } else {
                            // No file yet, so the download starts without checking the state.
                            if (Utils.isNetworkAvailable(cnx)&& Utils.isInternetAvailable()) {
                                MakeOwnToast.myMakeText(act, "Video is downloading! This will be one time only! Please wait..", 5000).showMe();
                                info.setDownloadState(DownloadInfo.DownloadState.QUEUED);
                                button.setEnabled(false);
                                button.invalidate();
                                holder.img.setClickable(false);
                                holder.img.setEnabled(false);
                                info.getProgressBar().setVisibility(View.VISIBLE);
                                holder.dPercentage.setVisibility(View.VISIBLE);
                                new FileDownloadTask(info, act).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                button.setVisibility(View.GONE);
                            } else {
                                Utils.showToast(act,"Internet connection required for one time download! This wll be one time only!");
                            }
                        }
                    }
                }
            });

        // Comes after the visibility choices above, so row 15 hides the download controls whatever
        // its download state, and shows only its ad button.
        if(position==15)
        {
            holder.button.setVisibility(View.GONE);
            holder.dPercentage.setVisibility(View.GONE);
            holder.adbutton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }
        else
        {
            holder.adbutton.setVisibility(View.GONE);
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return objectsnew.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        ImageView button;
        ImageView adbutton;
        ImageView img;
        ProgressBar progressBar;
        TextView dPercentage;
        View myView;
        RecyclerView rv;

        /**
         * Looks up each view once per holder in the main_grid row layout, so binds can reuse them.
         */
        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.downloadFileName);
            dPercentage = itemView.findViewById(R.id.downPercentage);
            img = itemView.findViewById(R.id.img);
            button= itemView.findViewById(R.id.downloadButton);
            adbutton= itemView.findViewById(R.id.adButton);
            progressBar= itemView.findViewById(R.id.downloadProgressBar);
            rv= itemView.findViewById(R.id.rvAnimals);
            // A click on the row area outside the button and image is forwarded with the holder's
            // current position.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Ignored when no listener is set; getAdapterPosition gives NO_POSITION (-1) for a
            // holder that is being removed.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    public String getItem(int id) {
        // Returns the file name, not the DownloadInfo; an index outside the list throws
        // IndexOutOfBoundsException.
        return objectsnew.get(id).getFilename();
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // Passing null turns the row click forwarding off again.
        this.mClickListener = itemClickListener;
    }

    // receives click events on items
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
