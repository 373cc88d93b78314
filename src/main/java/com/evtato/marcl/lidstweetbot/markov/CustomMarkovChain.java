package com.evtato.marcl.lidstweetbot.markov;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Word-level Markov chain: each word maps to every word seen after it, duplicates kept so frequent
 * followers are picked more often.
 */
public class CustomMarkovChain {

    private static final String TAG_BEGINNING_WORDS = "beginning_words";
    private static final String TAG_ENDING_WORDS = "ending_words";

    private Hashtable<String, Vector<String>> chain;
    private Random random;
    private int attempts;

    //Store all data regarding the starting and ending words for a sentence (to be sometimes used for first word computation)
    public CustomMarkovChain() {

        chain = new Hashtable<>();
        chain.put(TAG_BEGINNING_WORDS, new Vector<String>());
        chain.put(TAG_ENDING_WORDS, new Vector<String>());
        random = new Random();
    }

    //Add a sentence into the Hashtable as a combination of placement of words to predict and predict on the basis of
    public void addSentence(String sentence) {
        // Splitting an empty sentence gives one empty token, which is recorded as both a beginning
        // and an ending word.
        String[] split = sentence.split("\\s+");
        // A one-word sentence is added to ending words here and again by the loop, so it appears
        // twice.
        if (split.length == 1)
            chain.get(TAG_ENDING_WORDS).add(split[0]);
        for (int i = 0; i < split.length; i++) {
            if (i == 0)
                chain.get(TAG_BEGINNING_WORDS).add(split[i]);
            if (i == split.length - 1) {
                chain.get(TAG_ENDING_WORDS).add(split[i]);
                // The last word gets no successor entry, so generation stops when it is reached.
                return;
            }
            if (chain.get(split[i]) == null) {
                Vector<String> subChain = new Vector<String>();
                chain.put(split[i], subChain);
            }
            chain.get(split[i]).add(split[i + 1]);
        }
    }

    //Probability Calculation using invidual hashed value stored against each hash key
    public String generateSentence() {

        String result = "";
        int i = 0;

        Vector<String> commongEndingWords = chain.get(TAG_ENDING_WORDS);
        Vector<String> commonBegginingWords = chain.get(TAG_BEGINNING_WORDS);

        // With no beginning words, a single random ending word is the whole sentence.
        if (commonBegginingWords.size() == 0) {

            if (commongEndingWords.size() == 0)
                return "";
            else {
                //For first word
                int rand = random.nextInt(commongEndingWords.size());
                result = commongEndingWords.get(rand);
                return result;
            }
        } else {

            //For first word
            int rand = random.nextInt(commonBegginingWords.size());
            String nextWord = commonBegginingWords.get(rand);
            int randTries = 0;
            // Retries up to 100 times to avoid starting with "RT"; after that an "RT" start is
            // accepted.
            while (nextWord.equals("RT") && randTries < 100) {
                randTries++;
                rand = random.nextInt(commonBegginingWords.size());
                nextWord = commonBegginingWords.get(rand);
            }
            result = result + nextWord;
            // At most 28 words come from the chain; the loop exits early at a word with no
            // successors.
            while (++i < 28) {

                //For next word
                Vector<String> currentSubChain = chain.get(nextWord);
                if (currentSubChain == null)
                    break;
                rand = random.nextInt(currentSubChain.size());
                nextWord = currentSubChain.get(rand);
                result = result + " " + nextWord;
            }

            // i reaches 28 only when the chain never ran out, and then a random ending word is
            // appended, giving 29 words.
            if (i == 28) {
                //For final word
                rand = random.nextInt(commongEndingWords.size());
                String endingWord = commongEndingWords.get(rand);
                result = result + " " + endingWord;
            }

            // Over 140 characters regenerates from scratch by recursion, at most 100 attempts in a
            // row; the last one is cut after its last whole word within 140 characters.
            if (result.length() > 140 && ++attempts < 100)
                return generateSentence();
            attempts = 0;
            if (result.length() > 140) {
                int cut = result.lastIndexOf(' ', 140);
                result = result.substring(0, cut > 0 ? cut : 140);
            }
            return result;
        }
    }
}
