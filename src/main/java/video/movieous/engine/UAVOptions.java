/*
 * A small typed option bag: setInteger chains puts into one shared map, and each opt getter
 * returns the stored value only when it has the requested type.
 */
package video.movieous.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Recording and encoding options, keyed by name (e.g. "video-width", "audio-sample-rate", "cache-dir").
 */
public class UAVOptions {
    private final Map<String, Object> values = new HashMap<>();

    public UAVOptions setInteger(String key, int value) {
        values.put(key, value);
        return this;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public int optInt(String key, int defValue) {
        Object value = values.get(key);
        // A missing key or a value of another type yields defValue; for example, after
        // setInteger("cache-dir", 5), optString("cache-dir", d) returns d.
        return value instanceof Integer ? (Integer) value : defValue;
    }

    public String optString(String key, String defValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defValue;
    }

    public boolean optBoolean(String key, boolean defValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }
}
