/*
 * Network callback that, each time a network becomes available, posts a DeferredTask built from
 * the activity, this callback and the event sink to the main looper, so that task runs on the main
 * thread rather than on the thread ConnectivityManager calls back on.
 */
package app.tortemex.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import app.tortemex.MainActivity;

import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.Intrinsics;

import tasks.DeferredTask;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    public final EventChannel.EventSink events;

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        new Handler(Looper.getMainLooper()).post(new DeferredTask(this.activity, this, this.events));
    }

    public NetworkAvailabilityCallback(MainActivity activity, EventChannel.EventSink events) {
        this.activity = activity;
        this.events = events;
    }
}
