package com.evtato.marcl.lidstweetbot.markov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CustomMarkovChainTest {

    @Test
    public void sentenceStartsWithABeginningWordAndFollowsTheTweets() {
        List<String> tweets = Arrays.asList("new caps in store", "caps sell fast today", "store opens today");
        CustomMarkovChain chain = new CustomMarkovChain();
        for (String tweet : tweets)
            chain.addSentence(tweet);
        for (int run = 0; run < 50; run++) {
            String[] words = chain.generateSentence().split(" ");
            assertTrue(Arrays.asList("new", "caps", "store").contains(words[0]));
            for (int i = 1; i < words.length; i++) {
                String pair = words[i - 1] + " " + words[i];
                assertTrue(pair, tweets.stream().anyMatch(t -> (" " + t + " ").contains(" " + pair + " ")));
            }
        }
    }

    @Test
    public void avoidsRetweetStartWhenAnotherBeginningExists() {
        CustomMarkovChain chain = new CustomMarkovChain();
        chain.addSentence("RT someone said this");
        chain.addSentence("hello there");
        for (int run = 0; run < 50; run++)
            assertFalse(chain.generateSentence().startsWith("RT"));
    }

    @Test
    public void emptyChainGivesEmptySentence() {
        assertEquals("", new CustomMarkovChain().generateSentence());
    }
}
