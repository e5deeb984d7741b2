// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.specs.yaml;

import com.atlassian.bamboo.specs.api.validators.common.ValidationContext;

import java.util.Map;
import java.util.Optional;

/**
 * A YAML mapping; the host reads and writes its plain map with a YAML library.
 */
public class MapNode implements Node {
    private final Map<String, ?> map;
    private final ValidationContext validationContext;

    public MapNode(Map<String, ?> map, ValidationContext validationContext) {
        this.map = map;
        this.validationContext = validationContext;
    }

    public Map<String, ?> get() {
        return map;
    }

    /**
     * Empty when the key is absent; a value that is no mapping is an error.
     */
    @SuppressWarnings("unchecked")
    public Optional<MapNode> getOptionalMap(String key) {
        Object value = map.get(key);
        if (value != null && !(value instanceof Map)) {
            throw new IllegalArgumentException(validationContext.with(key) + ": a mapping is expected");
        }
        return Optional.ofNullable((Map<String, ?>) value).map(m -> new MapNode(m, validationContext.with(key)));
    }

    public Optional<StringNode> getOptionalString(String key) {
        return Optional.ofNullable(map.get(key)).map(value -> new StringNode(String.valueOf(value)));
    }
}
