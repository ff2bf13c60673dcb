/*
 * Holds one list entry's name and size, its download progress and state, and the views of the cell
 * that last bound it. A download running elsewhere can then update whichever cell currently shows
 * the entry.
 */
package arena.kids.video;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One video of the list: its name, its download progress and state, and the views of the cell
 * that shows it last.
 */
public class DownloadInfo {
    public enum DownloadState { NOT_STARTED, QUEUED, DOWNLOADING, COMPLETE }

    private final String filename;
    private final int fileSize;
    /**
     * progress and downloadState are volatile, so a write on one thread is seen by reads on
     * another without locking. They start at 0 and NOT_STARTED.
     */
    private volatile Integer progress = 0;
    private volatile DownloadState downloadState = DownloadState.NOT_STARTED;
    /**
     * These view fields stay null until set. Each setter replaces the previous view, so they hold
     * only the last cell given and may be null when read.
     */
    private ProgressBar progressBar;
    private TextView percentage;
    private ImageView downButton;
    private ImageView downImage;

    public DownloadInfo(String filename, int fileSize) {
        this.filename = filename;
        this.fileSize = fileSize;
    }

    public String getFilename() { return filename; }
    public int getFileSize() { return fileSize; }
    public Integer getProgress() { return progress; }
    public void setProgress(Integer progress) { this.progress = progress; }
    public DownloadState getDownloadState() { return downloadState; }
    public void setDownloadState(DownloadState downloadState) { this.downloadState = downloadState; }
    public ProgressBar getProgressBar() { return progressBar; }
    public void setProgressBar(ProgressBar progressBar) { this.progressBar = progressBar; }
    public TextView getTextViewPercentage() { return percentage; }
    public void setPercentage(TextView percentage) { this.percentage = percentage; }
    public ImageView getDownButton() { return downButton; }
    public void setDownButton(ImageView downButton) { this.downButton = downButton; }
    public ImageView getDownImage() { return downImage; }
    public void setDownImage(ImageView downImage) { this.downImage = downImage; }
}
