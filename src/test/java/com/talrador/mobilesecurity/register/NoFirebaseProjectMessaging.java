package com.talrador.mobilesecurity.register;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Firebase messaging with no Firebase project on this machine (the app ships no google-services
 * settings): the token request fails at once and reaches no server.
 */
@Implements(FirebaseMessaging.class)
public class NoFirebaseProjectMessaging {
    @Implementation
    public static FirebaseMessaging getInstance() {
        // The instance is made through Robolectric, so getInstance needs no initialised Firebase
        // app.
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    public Task<String> getToken() {
        // The Task has already failed, so listeners see the exception as soon as they attach.
        return Tasks.forException(new IllegalStateException("no Firebase project"));
    }
}
