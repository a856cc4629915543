/*
 * Gson deserializer for one bound parameter. A name is required; a missing or null consent_key
 * gives a parameter that is applied regardless of consent; both values are converted by value().
 */
package fi.selbenix.common.analytics.http;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * Reads a BoundParameter: {"name", "consent_key", "value", "value_without_consent"}. Primitive
 * values stay strings, booleans or numbers; others are kept as their JSON text.
 */
public class BoundParameterParser implements JsonDeserializer<BoundParameter> {
    @Override
    public BoundParameter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        final JsonObject object = json.getAsJsonObject();
        final JsonElement name = object.get("name");
        // An object or array name is rejected; a numeric name such as 5 passes and becomes "5".
        if (name == null || !name.isJsonPrimitive()) {
            throw new JsonParseException("Bound parameter without a name: " + json);
        }
        final JsonElement consentKey = object.get("consent_key");
        return new BoundParameter(
                name.getAsString(),
                consentKey != null && !consentKey.isJsonNull() ? consentKey.getAsString() : null,
                value(object.get("value")),
                value(object.get("value_without_consent")));
    }

    private static Object value(JsonElement element) {
        // A missing or null value yields null, so BoundParameter removes the key from the context
        // rather than setting it.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            final JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isNumber()) return primitive.getAsNumber();
            return primitive.getAsString();
        }
        // An object or array is kept as its JSON text; for example, {"a":1} becomes the string
        // {"a":1}.
        return element.toString();
    }
}
