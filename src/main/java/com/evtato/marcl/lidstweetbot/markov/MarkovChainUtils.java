/*
 * Declares an empty class with no fields or methods.
 */
package com.evtato.marcl.lidstweetbot.markov;

public class MarkovChainUtils {
}
