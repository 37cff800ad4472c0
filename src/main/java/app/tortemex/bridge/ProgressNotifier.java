/*
 * Runnable posted to the UI thread by ChartProgressCallback; it reports one encoding step to the
 * Dart side by invoking exportProgress on the activity's chart channel.
 */
package app.tortemex.bridge;

import app.tortemex.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.common.MethodCall;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class ProgressNotifier implements Runnable {
    public final MainActivity activity;
    public final MethodCall call;
    public final int completed;
    public final int total;

    @Override
    public final void run() {
        MethodChannel chartChannel = this.activity.chartChannel;
        // chartChannel is a late-initialized property; before it is set, this throws instead of
        // sending.
        if (chartChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("chartChannel");
            throw null;
        }
        // For jobId 5 with 3 of 10 steps done, the map is jobId 5, stage encoding, completed 3,
        // total 10; no reply callback is given.
        chartChannel.invokeMethod("exportProgress", MapsKt.mapOf(new Pair("jobId", this.call.argument("jobId")), new Pair("stage", "encoding"), new Pair("completed", Integer.valueOf(this.completed)), new Pair("total", Integer.valueOf(this.total))), null);
    }

    public ProgressNotifier(MainActivity activity, MethodCall call, int completed, int total) {
        this.activity = activity;
        this.call = call;
        this.completed = completed;
        this.total = total;
    }
}
