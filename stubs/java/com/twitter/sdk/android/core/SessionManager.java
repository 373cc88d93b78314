// Stand-in for Twitter Kit's session manager: keeps the signed-in session.
package com.twitter.sdk.android.core;

public class SessionManager {

    /**
     * Held only in memory, while Twitter Kit's manager keeps sessions across restarts.
     */
    private TwitterSession activeSession;

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }
}
