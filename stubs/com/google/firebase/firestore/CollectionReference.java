// Stand-in for Firestore's CollectionReference: a folder of .properties documents. A listener gets
// every present document as ADDED, then, while its folder is watched (rescanned each second on the
// main looper), each document written, changed or deleted as ADDED, MODIFIED or REMOVED.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class CollectionReference {
    static final long WATCH_MILLIS = 1000;

    private final File folder;

    CollectionReference(File folder) {
        this.folder = folder;
    }

    public void addSnapshotListener(MetadataChanges metadataChanges, final EventListener<QuerySnapshot> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Map<String, Map<String, Object>> known = new HashMap<>();
        final QuerySnapshot first = new QuerySnapshot(changes(known));
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(first, null);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<DocumentChange> changes = changes(known);
                        if (!changes.isEmpty()) {
                            listener.onEvent(new QuerySnapshot(changes), null);
                        }
                        main.postDelayed(this, WATCH_MILLIS);
                    }
                }, WATCH_MILLIS);
            }
        });
    }

    /** Reads the folder, tells what differs from known, and makes known the folder's content. */
    private List<DocumentChange> changes(Map<String, Map<String, Object>> known) {
        Map<String, Map<String, Object>> now = read();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : now.entrySet()) {
            Map<String, Object> before = known.get(doc.getKey());
            if (before == null) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc.getValue()));
            } else if (!before.equals(doc.getValue())) {
                changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc.getValue()));
            }
        }
        for (Map.Entry<String, Map<String, Object>> doc : known.entrySet()) {
            if (!now.containsKey(doc.getKey())) {
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, doc.getValue()));
            }
        }
        known.clear();
        known.putAll(now);
        return changes;
    }

    private Map<String, Map<String, Object>> read() {
        Map<String, Map<String, Object>> docs = new TreeMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null) {
            return docs;
        }
        for (File file : files) {
            Properties fields = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                fields.load(in);
            } catch (IOException e) {
                continue;
            }
            Map<String, Object> data = new HashMap<>();
            for (String name : fields.stringPropertyNames()) {
                data.put(name, fields.getProperty(name));
            }
            docs.put(file.getName(), data);
        }
        return docs;
    }
}
