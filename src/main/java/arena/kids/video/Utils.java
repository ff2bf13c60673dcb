/*
 * Answers the connectivity question in two different ways, through the system's active network or
 * by scanning local interfaces, and shows short toasts. All members are static and share no state.
 */
package arena.kids.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Connectivity checks and a plain toast, shared by the list and the download tasks. */
public class Utils {

    /** True when the device's active network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline rather than
        // throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when a network interface other than loopback is up and holds an address. */
    public static boolean isInternetAvailable() {
        try {
            // One interface that is up, is not loopback and has at least one address is enough.
            // Nothing here tries to reach a remote host.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback() && nif.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and reported as no connection.
            e.printStackTrace();
        }
        return false;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
