/*
 * Checks that JSONUtils formats and parses dates correctly when two threads use it at once, and
 * that convertToList returns elements of the requested number type, with JSON nulls kept as nulls.
 */
package com.drarerio.android.framework.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared date formatter under two threads, and typed lists read from JSON arrays. */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

    @Test
    public void datesFormatAndParseBackOnTwoThreadsAtOnce() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            Future<?> a = threads.submit(() -> roundTrips(new Date(1394000000000L)));
            Future<?> b = threads.submit(() -> roundTrips(new Date(1041379200123L)));
            // get rethrows a failed assertion from the pool thread wrapped in an
            // ExecutionException, so a mismatch on either thread fails the test.
            a.get();
            b.get();
        } finally {
            threads.shutdown();
        }
    }

    private static void roundTrips(Date date) {
        for (int i = 0; i < 2000; i++) {
            assertEquals(date, JSONUtils.parseDate(JSONUtils.formatDate(date)));
        }
    }

    @Test
    public void floatListsHoldFloats() throws Exception {
        List<Float> prices = JSONUtils.convertToList(new JSONArray("[1.5, null, 2]"), Float.class);
        // Assigning to Float casts the element, so a list holding another number type would fail
        // here with a ClassCastException.
        Float first = prices.get(0);
        assertEquals(1.5F, first, 0F);
        assertEquals(null, prices.get(1));
        assertEquals(Double.valueOf(2), JSONUtils.convertToList(new JSONArray("[2]"), Double.class).get(0));
    }
}
