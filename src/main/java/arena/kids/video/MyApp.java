/*
 * Keeps the download settings in the "Shared" preferences in step with a Firestore collection.
 * When the process starts, onCreate launches a background task that initializes Firebase, turns on
 * Firestore's local cache and registers a listener on the "mydata" collection. The task ends at
 * once, but the listener keeps running for the life of the process. Each added or modified
 * document's "urln" and "tot" fields are stored as "url" and "to", the base address and timeout
 * that download tasks read.
 */
package arena.kids.video;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QuerySnapshot;

public class MyApp extends Application {

  public MyApp()
  {
      Log.i("mainonce", "Constructor fired");
  }
  @Override public void onCreate() {
     super.onCreate();
      // Started from onCreate, once the context is attached, so the listener is registered once
      // per process, before any activity asks for a download.
      new RemoteSettingsTask().execute("");
  }

    /**
     * Its only work is registering the listener; the Bitmap it returns is always null.
     */
    private class RemoteSettingsTask extends AsyncTask<String,String,Bitmap>
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap=null;

                try{
                    // Must run before FirebaseFirestore.getInstance, which needs the default app
                    // to exist.
                    FirebaseApp.initializeApp(getApplicationContext());
                    try {

                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        // Settings must be applied before any other use of this instance, or
                        // Firestore throws IllegalStateException, which the inner catch records.
                        // Persistence lets the listener deliver cached documents when the device
                        // starts offline.
                        db.setFirestoreSettings(new FirebaseFirestoreSettings.Builder()
                                .setPersistenceEnabled(true)  // Enable persistence to cache data locally
                                .build());

                        CollectionReference mydata = db.collection("mydata");

                        // With INCLUDE the listener also fires for metadata-only changes, such as
                        // data moving from cache to server state. getDocumentChanges() leaves
                        // those out, so such snapshots write nothing.
                        mydata.addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot snapshots,
                                                FirebaseFirestoreException e) {
                                // On an error the snapshot is null, so the loop must not be
                                // reached.
                                if (e != null) {
                                    Log.w("FireStore", "Firestore Listen error", e);
                                    return;
                                }

                                // The first snapshot reports every existing document as ADDED, and
                                // each document overwrites the same two keys, so with several
                                // documents the last one in the list wins.
                                for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                    switch (dc.getType()) {
                                        case MODIFIED:
                                            try{
                                                String url = dc.getDocument().getData().get("urln").toString();
                                                // Both fields are read and parsed before the editor
                                                // is opened. A missing field (NullPointerException
                                                // on toString) or a non-numeric "tot" such as "30s"
                                                // throws before anything is written, so both keys
                                                // keep their previous values.
                                                Long to = Long.parseLong(dc.getDocument().getData().get("tot").toString());
                                                Log.d("FireStore", "Firestores Updated URL:" + url);
                                                Log.d("FireStore", "Firestores Updated TO:" + to);

                                                SharedPreferences.Editor remoteURLEditor = getSharedPreferences("Shared", MODE_PRIVATE).edit();
                                                remoteURLEditor.putString("url", url);
                                                remoteURLEditor.putLong("to", to);
                                                // apply writes asynchronously; download tasks built
                                                // after this see the new values.
                                                remoteURLEditor.apply();
                                            }catch(Exception ex)
                                            {
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }

                                            break;
                                        case ADDED:
                                            try{
                                                String url = dc.getDocument().getData().get("urln").toString();
                                                Long to = Long.parseLong(dc.getDocument().getData().get("tot").toString());
                                                Log.d("FireStore", "Firestores New URL:" + url);
                                                Log.d("FireStore", "Firestores New TO:" + to);

                                                SharedPreferences.Editor remoteURLEditor = getSharedPreferences("Shared", MODE_PRIVATE).edit();
                                                remoteURLEditor.putString("url", url);
                                                remoteURLEditor.putLong("to", to);
                                                remoteURLEditor.apply();
                                            }catch(Exception ex)
                                            {
                                                ex.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(ex);
                                            }

                                            break;
                                        // A removed document leaves the stored values as they are.
                                        case REMOVED:

                                            break;

                                    }
                                }
                            }
                        });
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                }
                catch (Exception ex)
                {
                    // A failure of initializeApp is only printed, not recorded.
                    ex.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
            }

    }
}
