/*
 * Turns encoder progress into UI-thread reports: ExportTask hands it to
 * TimelapseEncoder.encodeVideo, and each invoke posts a ProgressNotifier carrying the two counts,
 * then returns Unit as Kotlin's two-argument function type requires.
 */
package app.tortemex.bridge;

import app.tortemex.MainActivity;

import kotlin.jvm.functions.Function2;

import io.flutter.plugin.common.MethodCall;

import kotlin.Unit;

public final class ChartProgressCallback implements Function2 {
    public final MainActivity activity;
    public final MethodCall call;

    @Override
    public final Object invoke(Object completed, Object total) {
        // Both arguments must be Integer; any other type throws ClassCastException.
        int completedCount = (Integer) completed;
        int totalCount = (Integer) total;
        this.activity.runOnUiThread(new ProgressNotifier(this.activity, this.call, completedCount, totalCount));
        return Unit.INSTANCE;
    }

    public ChartProgressCallback(MainActivity activity, MethodCall call) {
        this.activity = activity;
        this.call = call;
    }
}
