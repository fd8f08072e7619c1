package app.common.util.json;

import android.util.Log;

import com.google.gson.Gson;

/** Stand-in for the host's JSON/text helper (not served by any registry): Gson parsing, text builders, error logging. */
public class JsonUtils {
    private static final String TAG = "JsonUtils";
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "exception", t);
    }
}
