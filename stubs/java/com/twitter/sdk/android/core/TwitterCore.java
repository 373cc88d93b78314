// Stand-in for Twitter Kit's TwitterCore: holds the session manager once Twitter is initialised.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore instance;
    private final SessionManager sessionManager = new SessionManager();

    static void initialize() {
        if (instance == null)
            instance = new TwitterCore();
    }

    public static TwitterCore getInstance() {
        if (instance == null)
            throw new IllegalStateException("Twitter.initialize must be called first");
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
