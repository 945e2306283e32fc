/*
 * Drives RequestCache.dispatch directly with its GET, UPDATE and REMOVE operations and two
 * numbered operations that expire entries. Recorder callbacks show which callers hear each update.
 * A GET's cache_status tells the caller whether to fetch, whether it joined a fetch already
 * running, or whether a value was cached. JUnit makes a new instance for each test method, so
 * every test starts with an empty cache.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.melrarix.sdk.WeaverSdk.WeaverSdkCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** RequestCache.dispatch: an entry's life from the first GET to expiry. */
class RequestCacheTest {
    final RequestCache cache = new RequestCache();

    /** Records each result it gets as "taskId:value". */
    static final class Recorder implements WeaverSdkCallback {
        final List<String> results = new ArrayList<>();

        @Override
        public void onTaskCompleted(int taskId, JSONObject result) {
            results.add(taskId + ":" + result.optString("value"));
        }
    }

    /**
     * The fifth argument, 5000 ms here, is the freshness window that the lost-fetch test shortens
     * to 1 ms.
     */
    JSONObject get(int id, WeaverSdkCallback callback, String key) {
        return cache.dispatch(RequestCache.GET, id, callback, key, 5000, 60000, null, false);
    }

    /**
     * An update carries no id and no callback: it reaches the listeners attached to its key.
     */
    void update(String key, String value, boolean replaceCache) {
        cache.dispatch(RequestCache.UPDATE, 0, null, key, 0, 0, new JSONObject().put("value", value), replaceCache);
    }

    @Test
    void getClaimsFetchThenUpdateReachesListenersOnce() {
        Recorder first = new Recorder(), second = new Recorder(), later = new Recorder();
        assertEquals(0, get(7, first, "/lights").getInt("cache_status"));      // new: this caller fetches
        assertEquals(1, get(7, second, "/lights").getInt("cache_status"));     // fetching: attached
        update("/lights", "on", false);
        assertEquals(List.of("7:on"), first.results);
        assertEquals(List.of("7:on"), second.results);

        // A GET on a cached value returns that value and also calls its callback at once, with the
        // GET's id.
        JSONObject cached = get(7, later, "/lights");
        assertEquals(2, cached.getInt("cache_status"));
        assertEquals("on", cached.getString("value"));
        assertEquals(List.of("7:on"), later.results);

        // Listeners stay attached after an update without replaceCache, so the first caller also
        // hears later updates.
        update("/lights", "off", false);
        assertEquals(List.of("7:on", "7:off"), first.results);
    }

    @Test
    void lostFetchReplacedKeepsItsListeners() throws Exception {
        Recorder first = new Recorder(), second = new Recorder();
        cache.dispatch(RequestCache.GET, 3, first, "/slow", 1, 60000, null, false);
        Thread.sleep(5);                // past freshMillis: the fetch counts as lost
        // Once the window has passed, the second caller is told to fetch again; the first caller
        // stays attached, and both hear the late answer.
        assertEquals(0, cache.dispatch(RequestCache.GET, 3, second, "/slow", 1, 60000, null, false).getInt("cache_status"));
        update("/slow", "late", false);
        assertEquals(List.of("3:late"), first.results);
        assertEquals(List.of("3:late"), second.results);
    }

    @Test
    void replaceCacheDropsListenersAfterThatUpdate() {
        Recorder listener = new Recorder();
        get(1, listener, "/a");
        // With replaceCache true, the update still reaches the listener and then detaches it, so
        // the update after it is not heard.
        update("/a", "one", true);
        update("/a", "two", false);
        assertEquals(List.of("1:one"), listener.results);
    }

    @Test
    void removeDetachesCallbackFromEveryEntry() {
        Recorder listener = new Recorder();
        get(1, listener, "/a");
        get(2, listener, "/b");
        // REMOVE takes no key: it detaches this callback from every entry it was attached to.
        cache.dispatch(RequestCache.REMOVE, 0, listener, null, 0, 0, null, false);
        update("/a", "x", false);
        update("/b", "y", false);
        assertTrue(listener.results.isEmpty());
    }

    @Test
    void expiryMakesNextGetStartOver() {
        get(1, null, "/a");
        update("/a", "x", false);
        get(2, null, "/b");
        update("/b", "y", false);

        // Operation 4 expires only the entries made by GETs with id 1, so /b, fetched with id 2,
        // stays cached.
        cache.dispatch(4, 1, null, null, 0, 0, null, false);     // expire the entries of id 1
        assertEquals(0, get(1, null, "/a").getInt("cache_status"));
        assertEquals(2, get(2, null, "/b").getInt("cache_status"));

        // Operation 3 expires every entry, whatever its id.
        cache.dispatch(3, 0, null, null, 0, 0, null, false);     // expire all
        assertEquals(0, get(2, null, "/b").getInt("cache_status"));
    }

    @Test
    void getWithoutKeyGivesNull() {
        // A GET with no key gives null instead of a status.
        assertNull(get(1, null, null));
    }
}
