// Replaces the com.obmevan string with a MIME type: JSON text, valid when it holds a JSON object.
package com.obmevan.share.utils.json.parsing;

import com.google.gson.JsonParser;

public class StringMimeType {

    public static final String JSON = "application/json";

    private final String value;
    private final String mimeType;

    public StringMimeType(String value, String mimeType) {
        this.value = value;
        this.mimeType = mimeType;
    }

    public boolean isValid() {
        try {
            return JSON.equals(mimeType) && JsonParser.parseString(value).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
