/*
 * Holds the OAuth consumer key and secret that the Twitter client builder reads.
 */
package com.evtato.marcl.lidstweetbot.builder_utils;

public class Constants {
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET_KEY = "YOUR_CONSUMER_SECRET_KEY";
}
