/*
 * Base for environment post-processors that add fallback properties under the property source
 * named "defaultProperties". addOrReplace merges the given map into an existing map-backed source
 * of that name, keeping keys it already holds. When no source of that name exists, it appends a
 * new one at the end, where its values have the lowest precedence.
 */
package com.dortera.cloudt.context.base;

import java.util.Map;

import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public abstract class AbstractEnvironmentPostProcessor implements EnvironmentPostProcessor {
    private static final String DEFAULT_PROPERTIES_NAME = "defaultProperties";

    protected void addOrReplace(final MutablePropertySources propertySources, final Map<String, Object> map) {
        MapPropertySource target = null;
        if (propertySources.contains(DEFAULT_PROPERTIES_NAME)) {
            final PropertySource<?> source = propertySources.get(DEFAULT_PROPERTIES_NAME);
            if (source instanceof MapPropertySource) {
                target = (MapPropertySource) source;
                for (final Map.Entry<String, Object> entry : map.entrySet()) {
                    // Existing keys win. If the source already holds spring.flyway.enabled=true,
                    // the incoming false is skipped.
                    if (!target.containsProperty(entry.getKey())) {
                        // Writes straight into the existing source's backing map, so its position
                        // in the list stays unchanged.
                        target.getSource().put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        if (target == null) {
            target = new MapPropertySource(DEFAULT_PROPERTIES_NAME, map);
        }
        // The source is appended only when none of that name exists. An existing map source has
        // already been updated in place above.
        if (!propertySources.contains(DEFAULT_PROPERTIES_NAME)) {
            propertySources.addLast(target);
        }
    }
}
