/*
 * Holds one Gson instance, built once in the static initializer. It is configured to write null
 * fields and uses StringConverter for the String type. The converter writes a null String as ""
 * and reads any JSON primitive back as its text.
 */
package com.jaltatia.weather.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonUtils {
    private static Gson gson = null;
    static {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            // serializeNulls makes fields that are null appear in the output instead of being left
            // out.
            builder.registerTypeAdapter(String.class, new StringConverter()).serializeNulls();
            gson = builder.create();
        }
    }


    static class StringConverter implements JsonDeserializer, JsonSerializer<String> {
        public JsonElement serialize(String src, Type typeofSrc, JsonSerializationContext context) {
            // Writes "" in place of null, so the JSON gets an empty string rather than a null.
            return src == null ? new JsonPrimitive("") : new JsonPrimitive(src.toString());
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return readString(json, typeOfT, context);
        }


        public String readString(final JsonElement reader, final Type typeOfT, JsonDeserializationContext context) {
            // A number or boolean primitive comes back as its text, so 12 becomes "12". An object
            // or array makes getAsJsonPrimitive throw IllegalStateException.
            return reader.getAsJsonPrimitive().getAsString();
        }

    }

}
