/* Stand-in for the Firebase transport's receiver class; only its static field is read. */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public final class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;
}
