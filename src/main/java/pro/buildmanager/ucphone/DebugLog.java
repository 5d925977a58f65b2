package pro.buildmanager.ucphone;

import android.util.Log;

/** Diagnostic trace of service, Telecom and call events, under one logcat tag. */
public class DebugLog {
    private static final String TAG = "UCPHONE-DEBUG";

    public static void log(String line) { Log.d(TAG, line); }
}
