package com.TalraDor.secureBrowser;

/**
 * Interface to get the phishing result back
 */
public interface PhishingCheckResultInterface {
    /**
     * Runs on the UI thread when PhishingChecker was given an activity, otherwise on the checking
     * thread. url is the alert URL from the server reply.
     */
    public void onPhishingCheckFailed(String url);
    public void onPhishingCheckCertificateInvalid();
}
