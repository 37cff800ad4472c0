/* Stand-in for Firebase messaging's token source: this install's registration token, made once
 * at random, handed to listeners as a completed task. */
package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.function.Consumer;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task getToken() {
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return new Task(token);
    }

    public static final class Task {
        private final String result;

        Task(String result) {
            this.result = result;
        }

        /**
         * Calls the listener at once on the caller's thread, whereas Firebase's Task calls it
         * later on the main thread.
         */
        public Task addOnSuccessListener(Consumer<String> listener) {
            listener.accept(result);
            return this;
        }

        public Task addOnFailureListener(Consumer<Exception> listener) {
            return this;
        }
    }
}
