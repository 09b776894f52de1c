/*
 * Supplies fallback Spring Boot settings: circular references and bean definition overriding are
 * allowed, while Flyway and Spring Cloud Stream function autodetection are turned off. The values
 * are merged into the "defaultProperties" source through addOrReplace, so a key that source
 * already holds keeps its value.
 */
package com.dortera.cloudt.context;

import com.dortera.cloudt.context.base.AbstractEnvironmentPostProcessor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.util.CollectionUtils;

@Order(Ordered.HIGHEST_PRECEDENCE)
public class DefaultEnvironmentConfig extends AbstractEnvironmentPostProcessor {
    @Override
    public void postProcessEnvironment(final ConfigurableEnvironment environment, final SpringApplication application) {
        final MutablePropertySources sources = environment.getPropertySources();
        final Map<String, Object> defaultProperties = createDefaultProperties(environment);
        // The merge is skipped for an empty map. With the four fixed entries below, the check
        // always passes.
        if (!CollectionUtils.isEmpty(defaultProperties)) {
            addOrReplace(sources, defaultProperties);
        }
    }

    private Map<String, Object> createDefaultProperties(final ConfigurableEnvironment environment) {
        // Initial capacity 8 holds the four entries without resizing.
        final Map<String, Object> result = new HashMap<>(8);
        result.put("spring.main.allow-circular-references", true);
        result.put("spring.main.allow-bean-definition-overriding", true);
        result.put("spring.flyway.enabled", false);
        result.put("spring.cloud.stream.function.autodetect", false);
        return result;
    }
}
