/*
 * Picks which watch connection to use; as written it always reports ANDROID to the listener at
 * once, without looking at the activity.
 */
package com.jalrerel.swingspeedradar.watch_connection;

import android.app.Activity;

public class ConnectionChooser {

    public enum ChosenConnection {
        SAMSUNG,
        ANDROID
    }

    public interface ConnectionChooserInterface {
        void onConnectionChosen(ChosenConnection connection);
    }

    public static void chooseConnection(Activity activity, ConnectionChooserInterface listener) {
        listener.onConnectionChosen(ChosenConnection.ANDROID);
    }
}
