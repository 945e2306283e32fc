package unnamed;

import com.melrarix.sdk.WeaverSdk.WeaverSdkCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class RequestCache {

    public final static int GET = 0, REMOVE = 1, UPDATE = 2;

    private final static int CACHE_NEW = 0, CACHE_FETCHING = 1,
            CACHE_CACHED = 2, CACHE_STALE = 3, CACHE_EXPIRED = 4;

    /*
    * A request cache entry
    * Lifecycle
    * 0 - New cache entry.
    * 1 - Entry with no previously cached data. Add request to query data.
    * 2- Entry has cached data. Send cached data + new data when available.
    * 3- Entry is Stale. Retaining data but data needs to be refreshed. Make new request.
    * 4- Entry has expired. Generate a new one and query.
    *
    * */
    public final class CacheEntry {
        JSONObject data;
        int id;
        long lastUpdated;
        long freshMillis;
        long expireMillis;
        ArrayList<WeaverSdkCallback> callbacks;
        int status;

        private CacheEntry(WeaverSdkCallback callback, int id, String key,
                           long cacheFreshMillis, long cacheExpireMillis) {
            this.id = id;
            this.freshMillis = cacheFreshMillis;
            this.expireMillis = cacheExpireMillis;
            setStatus(CACHE_NEW);
            callbacks = new ArrayList<>();
            addCallback(callback);
        }

        void setStatus(int s) {
            lastUpdated = System.currentTimeMillis();
            status = s;
        }

        void addCallback(WeaverSdkCallback callback) {
            // Null callbacks are skipped and duplicates are stored once, so each listener is
            // notified once per update.
            if (callback == null) return;
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        JSONObject toJson() {
            JSONObject json = data == null ? new JSONObject() : data;
            // When data is set, the status is written into the stored object itself, which every
            // reader shares.
            json.put("cache_status", status);
            if (status != CACHE_CACHED) {
                // Reading an entry also moves it on: anything not yet cached, a NEW entry
                // included, becomes FETCHING. So the first GET on a key claims the fetch and later
                // GETs attach as listeners. lastUpdated is left alone here, so the fetch window
                // counts from creation.
                status = CACHE_FETCHING;
            }
            return json;
        }
    }

    private HashMap<String, CacheEntry> entries = new HashMap<>();

    public RequestCache() {
    }

    //returns the entry's data for GET, null otherwise
    public final synchronized JSONObject dispatch(int action, int id,
                                            WeaverSdkCallback callback,
                                            String url,
                                            long cacheFresh, long cacheExpire,
                                            JSONObject data, boolean replaceCache ) {
        String key = url;
        switch (action) {
            case GET:
                if (key == null) return null;
                //fetch and if fetching already, be ready to add to callback list.
                return fetch(callback,id,key,cacheFresh,cacheExpire);

            case REMOVE:
                Iterator<Map.Entry<String, CacheEntry>> i = entries.entrySet().iterator();
                Map.Entry<String, CacheEntry> e;
                CacheEntry tmp;
                while (i.hasNext()) {
                    e = i.next();
                    tmp = e.getValue();
                    // This only detaches the callback, and entries keep their data.
                    if (callback != null && tmp.callbacks.contains(callback)) {
                        tmp.callbacks.remove(callback);
                    }
                }
                return null;
            case UPDATE:
                if (key == null) return null;
                CacheEntry entry = entries.get(key);
                // An update for a key never fetched is dropped.
                if (entry == null) return null;
                entry.lastUpdated = System.currentTimeMillis();
                entry.data = data;
                entry.setStatus(CACHE_CACHED);
                // Callbacks run while the cache lock is held. The status is CACHED, so toJson does
                // not change it here.
                for (int j = 0; j < entry.callbacks.size(); j++) {
                    entry.callbacks.get(j).onTaskCompleted(entry.id, entry.toJson());
                }
                // With replaceCache, listeners get only this result. Otherwise they stay for later
                // updates.
                if (replaceCache) {
                    entry.callbacks.clear();
                }
                return null;
            // Expired entries are discarded and re-fetched only on the next GET for their key.
            case 3: //expire all entries
                for (Iterator<Map.Entry<String, CacheEntry>> it = entries.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, CacheEntry> entry2 = it.next();
                    entry2.getValue().setStatus(CACHE_EXPIRED);
                }
                return null;
            case 4: //expire entries with the given id
                for (Iterator<Map.Entry<String, CacheEntry>> it = entries.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, CacheEntry> entry2 = it.next();
                    if (entry2.getValue().id == id) {
                        entry2.getValue().setStatus(CACHE_EXPIRED);
                    }
                }
                return null;
        }
        return null;
    }


    private JSONObject fetch(WeaverSdkCallback callback, int id, String key,
                             long cacheFreshMillis, long cacheExpireMillis) {

        CacheEntry entry = null;
        ArrayList<WeaverSdkCallback> waiting = null;

        // After a removal the next pass creates a NEW entry, which neither check changes, so this
        // loop runs at most twice.
        while (true) {
            entry = entries.get(key);

            if (entry == null) {
                entry = new CacheEntry(callback,id, key,
                        cacheFreshMillis, cacheExpireMillis);
                for (int j = 0; waiting != null && j < waiting.size(); j++) {
                    entry.addCallback(waiting.get(j));
                }
                entries.put(key, entry);
            }

            long diff = System.currentTimeMillis() - entry.lastUpdated;

            // An outstanding fetch older than freshMillis is treated as lost and replaced, while
            // cached data lives for expireMillis. With freshMillis 5000, a GET 6 s after creation
            // starts over.
            if (entry.status == CACHE_FETCHING && diff > entry.freshMillis) {
                entry.status = CACHE_STALE;     //entry is in fetching but its life is up...Get new!
            } else if (entry.status == CACHE_CACHED && diff > entry.expireMillis) {
                entry.status = CACHE_EXPIRED;
            }

            switch (entry.status) {
                case CACHE_STALE:
                    // The listeners waiting for the lost fetch move to the replacement.
                    waiting = entry.callbacks;
                case CACHE_EXPIRED:
                    // An expired entry's listeners are dropped.
                    entries.remove(key); //remove this entry and create a new one
                    continue;
                case CACHE_FETCHING: //attach Callback for future push update
                    entry.addCallback(callback);
                    break;
                case CACHE_CACHED:
                    if (callback != null) {
                        // Cached data reaches the callback synchronously and is also returned.
                        callback.onTaskCompleted(entry.id, entry.toJson());
                    }
                    break;
                case CACHE_NEW:
                default:
                    break;
            }
            break;
        }
        return entry.toJson();
    }

}
