// Stand-in for Twitter Kit's TwitterSession: a signed-in account's token and screen name.
package com.twitter.sdk.android.core;

/**
 * Lacks the user id that Twitter Kit's session carries.
 */
public class TwitterSession {

    private final TwitterAuthToken authToken;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, String userName) {
        this.authToken = authToken;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public String getUserName() {
        return userName;
    }
}
