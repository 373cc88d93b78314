/*
 * Creates and keeps one shared Twitter client set up for application-only OAuth. The first
 * getTwitter call builds a client from the consumer key and secret alone, uses it to request a
 * bearer token, then builds a second client that carries that token and keeps it. Later calls
 * return the kept client without contacting the service again.
 */
package com.evtato.marcl.lidstweetbot.builder_utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

public class CustomTwitterBuilder {

    /**
     * Set only once the token exchange has finished, so if getOAuth2Token throws, the next
     * getTwitter call retries the whole exchange.
     */
    private boolean isBuilt = false;
    private static CustomTwitterBuilder instance = null;

    private Twitter twitter;
    private TwitterFactory tf;

    private CustomTwitterBuilder() {
    }

    public static CustomTwitterBuilder getSingleTonInstance() {
        if (instance == null)
            instance = new CustomTwitterBuilder();

        return instance;
    }

    public Twitter buildTwitter() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setApplicationOnlyAuthEnabled(true);
        builder.setOAuthConsumerKey(Constants.CONSUMER_KEY)
                .setOAuthConsumerSecret(Constants.CONSUMER_SECRET_KEY);
        tf = new TwitterFactory(builder.build());
        twitter = tf.getInstance();
        return twitter;
    }

    public Twitter buildTwitter(OAuth2Token token) {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setApplicationOnlyAuthEnabled(true);
        builder.setOAuthConsumerKey(Constants.CONSUMER_KEY)
                .setOAuthConsumerSecret(Constants.CONSUMER_SECRET_KEY)
                .setOAuth2TokenType(token.getTokenType())
                .setOAuth2AccessToken(token.getAccessToken());
        tf = new TwitterFactory(builder.build());
        twitter = tf.getInstance();
        return twitter;
    }

    public Twitter getTwitter() throws TwitterException {
        if (isBuilt)
            return twitter;
        else {

            // This client has no token yet and serves only to request the bearer token with the
            // consumer credentials.
            Twitter tempTwitter = instance.buildTwitter();
            OAuth2Token token = tempTwitter.getOAuth2Token();

            // Overwrites the stored client with one that carries the token type and access token.
            twitter = instance.buildTwitter(token);
            isBuilt = true;
            return twitter;
        }
    }
}
