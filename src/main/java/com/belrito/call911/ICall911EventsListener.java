package com.belrito.call911;

/**
 * Events of a location verification session; they come from the library's own threads.
 */
public interface ICall911EventsListener {

    /** The user's emergency location has been verified. */
    public void onVerificationSuccessful();

    /** The verification failed or expired; errorCode tells why. */
    public void onVerificationFailed(int errorCode);

    /** The user confirms the location on this page. */
    public void onRedirectUrl(String redirectUrl);

    /** The session waits for the user's confirmation. */
    public void onWaitingForStatus();
}
