/*
 * Static-only holder for JSON parsing: parseElement hands the text to Gson's
 * JsonParser.parseString, and parseObject casts that result, so JSON that is not an object makes
 * getAsJsonObject throw.
 */
package me.jaltarel.serverSwitchPro.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON parsing shared by the backend and BungeeCord plugins.
 */
public final class GsonCompat {
    private GsonCompat() {
    }

    public static JsonObject parseObject(String json) {
        return parseElement(json).getAsJsonObject();
    }

    public static JsonElement parseElement(String json) {
        return JsonParser.parseString(json);
    }
}
