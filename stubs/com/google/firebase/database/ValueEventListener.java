// Stand-in for the Firebase Realtime Database client (not served): told the whole value of a location
// or query when attached and after each change, on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
