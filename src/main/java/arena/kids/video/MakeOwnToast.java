/*
 * Shows toasts with the app's own layout: myMakeText inflates it, puts the message in its text
 * view and sets the duration, and showMe displays it.
 */
package arena.kids.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MakeOwnToast  extends Toast
{
    public MakeOwnToast(Context context) {
        super(context);
        // Inflated without a parent; the layout needs a TextView with id text, or the lookup in
        // myMakeText fails.
        View toastview = LayoutInflater.from(context).inflate(R.layout.custome_toast,null);
        this.setView(toastview);
    }
    public void showMe()
    {
        super.show();
    }
    public static MakeOwnToast myMakeText(Context context,String message,int duration)
    {
        MakeOwnToast myMakeText = new MakeOwnToast(context);
        TextView text = myMakeText.getView().findViewById(R.id.text);
        text.setText(message);
        myMakeText.setDuration(duration);
        return myMakeText;
    }
}
