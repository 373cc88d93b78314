/*
 * Checks that the shared DataCache keeps at most five results, stores names in lower case, and
 * drops the oldest entry when a sixth name is cached.
 */
package com.evtato.marcl.lidstweetbot.data_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtato.marcl.lidstweetbot.models.FetchTweetsNetworkResult;

import org.junit.Test;

public class DataCacheTest {

    @Test
    public void sixthNameEvictsTheOldest() {
        DataCache cache = DataCache.getInstance();
        // DataCache is a singleton, so its map is cleared first; entries left by other tests would
        // change which name is the oldest.
        cache.getCache().clear();
        for (String name : new String[]{"One", "two", "three", "four", "five"})
            cache.cache(name, new FetchTweetsNetworkResult());
        assertTrue(cache.getCache().containsKey("one"));
        cache.cache("six", new FetchTweetsNetworkResult());
        assertFalse(cache.getCache().containsKey("one"));
        assertEquals(5, cache.getCache().size());
    }
}
