/*
 * Checks how FetchTweetsNetworkResult turns a failure into the text shown to the user. Status 404
 * and 429 get their own messages. Status -1 and a plain IOException both mean connection trouble,
 * and other codes get a generic message. Setting any error marks the result FAILURE.
 */
package com.evtato.marcl.lidstweetbot.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;

import twitter4j.TwitterException;

public class FetchTweetsNetworkResultTest {

    private static String errorFor(int statusCode) {
        FetchTweetsNetworkResult result = new FetchTweetsNetworkResult();
        // Built with a null cause, so only the given status code decides the message.
        result.setError(new TwitterException("failed", null, statusCode));
        return result.getError();
    }

    @Test
    public void errorMapsTwitterStatusesAndOtherExceptions() {
        assertEquals("Error: User does not exist", errorFor(404));
        assertEquals("Error: Servers busy. Please try again later", errorFor(429));
        assertEquals("Error! Please try again later", errorFor(418));
        assertEquals("Error: Please check your internet connection and try again", errorFor(-1));

        FetchTweetsNetworkResult result = new FetchTweetsNetworkResult();
        result.setError(new IOException("no route"));
        assertEquals("Error: Please check your internet connection and try again", result.getError());
        assertEquals(FetchTweetsNetworkResult.resultStatus.FAILURE, result.getResultStatus());
    }
}
