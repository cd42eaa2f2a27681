// Stand-in for the Firebase Realtime Database client (not served): the placeholder that a write
// replaces with the clock's milliseconds (a Long) when it is stored.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
