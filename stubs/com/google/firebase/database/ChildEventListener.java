// Stand-in for the Firebase Realtime Database client (not served): told of each child of a location or
// query (every existing one as added when attached), with the key of the child before it in the
// query's order (null for the first), on the main looper.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
