// Replaces the com.obmevan processor data elements: typed elements whose JSON carries their TYPE, so that
// they read back as their own class (with Gson).
package com.obmevan.share.processor.data_provider;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.Map;

public abstract class Element {

    public enum TYPE {
        METADATA(Metadata.class), RECTANGLE(Rectangle.class), RANGE(Range.class), VIDEO_FRAME(VideoFrame.class);

        private final Class<? extends Element> type;

        TYPE(Class<? extends Element> type) {
            this.type = type;
        }
    }

    private static final Gson GSON = new Gson();

    private final TYPE type;

    protected Element(TYPE type) {
        this.type = type;
    }

    public StringMimeType toStringMimeType() {
        return new StringMimeType(GSON.toJson(this), StringMimeType.JSON);
    }

    private static Optional<Element> read(JsonElement json) {
        try {
            return Optional.<Element>fromNullable(GSON.fromJson(json, TYPE.valueOf(json.getAsJsonObject().get("type").getAsString()).type));
        } catch (RuntimeException e) {
            return Optional.absent();
        }
    }

    public static class Factory {

        public static Optional<Element> from(StringMimeType json) {
            return json != null && json.isValid() ? read(JsonParser.parseString(json.toString())) : Optional.<Element>absent();
        }
    }

    public interface Serializer {

        Optional<ElementMap> mapFromString(StringMimeType json);

        Optional<StringMimeType> mapToString(ElementMap map);

        class Default implements Serializer {

            /** Absent for invalid JSON or an entry that is not an element. */
            @Override
            public Optional<ElementMap> mapFromString(StringMimeType json) {
                if (json == null || !json.isValid()) {
                    return Optional.absent();
                }
                ElementMap map = new ElementMap();
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json.toString()).getAsJsonObject().entrySet()) {
                    Optional<Element> element = read(entry.getValue());
                    if (!element.isPresent()) {
                        return Optional.absent();
                    }
                    map.put(entry.getKey(), element.get());
                }
                return Optional.of(map);
            }

            @Override
            public Optional<StringMimeType> mapToString(ElementMap map) {
                JsonObject json = new JsonObject();
                for (Map.Entry<String, Element> entry : map.elements.entrySet()) {
                    json.add(entry.getKey(), GSON.toJsonTree(entry.getValue()));
                }
                return Optional.of(new StringMimeType(json.toString(), StringMimeType.JSON));
            }
        }
    }
}
