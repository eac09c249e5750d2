/*
 * Registration outcomes that LoginHandler reports from its AsyncTask's UI-thread completion step.
 */
package com.TalraDor.loginUtils;

public interface LoginHandlerInterface {
    public void OnRegistrationCompleted();
    public void onRegistrationFailedCertificateFailure();
    public void onRegistrationFailedTooManyDevices();
    public void onRegistrationAttemptFailed(int result);
}
