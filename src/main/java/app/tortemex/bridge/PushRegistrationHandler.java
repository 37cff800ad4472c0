/*
 * Kotlin one-argument callback that receives the push token. It compares the token with the one in
 * the stored registration, saves it through PushRegistrar when it has changed, and answers the
 * pending MethodChannel call once with either the token map or an error.
 */
package app.tortemex.bridge;

import android.content.Context;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.Unit;

import kotlin.collections.MapsKt;

/** Stores a newly delivered push token and reports it back over the channel. */
public final class PushRegistrationHandler implements Function1 {
    public final Context context;
    public final MethodChannel.Result result;

    public PushRegistrationHandler(Context context, MethodChannel.Result result) {
        this.context = context;
        this.result = result;
    }

    @Override
    public final Object invoke(Object token) {
        String value = (String) token;
        try {
            // Only write the token when it differs from the stored registration.
            if (!Intrinsics.areEqual(
                    PushRegistrar.INSTANCE.loadRegistration(context).optString("token"), value)) {
                // A null token that differs from the stored value reaches this check, which throws
                // into the catch below.
                Intrinsics.checkNotNull(value);
                PushRegistrar.INSTANCE.saveToken(context, value);
            }
            result.success(
                MapsKt.mapOf(
                        new Pair("token", value), new Pair("projectId", "your-project-id")));
        } catch (Exception error) {
            // Failures in loading or saving, and a null token, all produce this reply with no
            // details.
            result.error("push-registration-storage", "Secure push registration is unavailable.", null);
        }
        return Unit.INSTANCE;
    }
}
