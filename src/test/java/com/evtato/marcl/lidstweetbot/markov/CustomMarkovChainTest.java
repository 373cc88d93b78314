/*
 * Tests CustomMarkovChain through addSentence and generateSentence: each sentence starts with a
 * tweet's first word and every word pair comes from a tweet, an RT start is avoided, an overlong
 * result is cut at a word to 140 characters, and an empty chain gives "".
 */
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
        // Generation is random, so each property is checked over 50 runs.
        for (int run = 0; run < 50; run++) {
            String[] words = chain.generateSentence().split(" ");
            assertTrue(Arrays.asList("new", "caps", "store").contains(words[0]));
            for (int i = 1; i < words.length; i++) {
                String pair = words[i - 1] + " " + words[i];
                // Padding both strings with spaces makes this a whole-word match: for the pair "in
                // store", " new caps in store " contains " in store ", but the fragment "n store"
                // would not match.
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
    public void onlyTweetOver140CharactersIsCutAtAWholeWord() {
        String tweet = "every single word in this rather lengthy tweet differs from each other one, so "
                + "our chain can only repeat it whole and that runs past one hundred forty characters";
        CustomMarkovChain chain = new CustomMarkovChain();
        chain.addSentence(tweet);
        String sentence = chain.generateSentence();
        // The lower bound of 121 checks that the cut keeps most of the words and does not return a
        // short fragment.
        assertTrue(sentence, sentence.length() <= 140 && sentence.length() > 120);
        // A space must follow the result in the source, which proves the cut fell between two
        // words and not inside one.
        assertTrue(sentence, tweet.startsWith(sentence + " "));
    }

    @Test
    public void emptyChainGivesEmptySentence() {
        assertEquals("", new CustomMarkovChain().generateSentence());
    }
}
