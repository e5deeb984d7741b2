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
     * Empty when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public Optional<MapNode> getOptionalMap(String key) {
        return Optional.ofNullable((Map<String, ?>) map.get(key)).map(m -> new MapNode(m, validationContext.with(key)));
    }

    public Optional<StringNode> getOptionalString(String key) {
        return Optional.ofNullable(map.get(key)).map(value -> new StringNode(String.valueOf(value)));
    }
}
