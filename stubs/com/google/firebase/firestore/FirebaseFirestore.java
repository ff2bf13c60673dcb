// Stand-in for Cloud Firestore (a server these machines lack): each collection is a folder and each
// document a .properties file under the folder that the system property "firestore.root" names.
package com.google.firebase.firestore;

import java.io.File;

public class FirebaseFirestore {
    public static final String ROOT_PROPERTY = "firestore.root";

    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore();
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(new File(System.getProperty(ROOT_PROPERTY, "firestore"), collectionPath));
    }
}
