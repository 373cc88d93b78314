/*
 * Keeps fetched results for at most five keys, matched without regard to case because each key is
 * lowercased. One lazily created instance holds a map of results and a queue that orders keys by
 * when they were last cached. Caching a sixth distinct key evicts the oldest; reading the map does
 * not change the order.
 */
package com.evtato.marcl.lidstweetbot.data_utils;

import com.evtato.marcl.lidstweetbot.models.FetchTweetsNetworkResult;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class DataCache {

    private HashMap<String, FetchTweetsNetworkResult> mMap;
    private Queue<String> mLastUsedQueue;
    private static DataCache mInstance;

    private DataCache() {
        mMap = new HashMap<>();
        mLastUsedQueue = new LinkedList<>();
    }

    public static DataCache getInstance() {
        if(mInstance == null)
            mInstance = new DataCache();
        return mInstance;
    }

    public void cache(String key, FetchTweetsNetworkResult result) {

        key = key.toLowerCase();

        // Re-caching an existing key moves it to the back of the queue, so it holds one slot.
        mLastUsedQueue.remove(key);
        mLastUsedQueue.add(key);

        // Example: caching a, b, c, d, e and then f makes the queue size 6, so a is polled and its
        // result removed from the map.
        if (mLastUsedQueue.size() > 5)
            mMap.remove(mLastUsedQueue.remove());

        mMap.put(key, result);
    }

    /**
     * Returns the live map, and stored keys are lowercase, so a lookup must lowercase its key to
     * find a match.
     */
    public HashMap<String, FetchTweetsNetworkResult> getCache() {

        if (mMap == null) {
            mMap = new HashMap<>();
        }
        return mMap;
    }

}
