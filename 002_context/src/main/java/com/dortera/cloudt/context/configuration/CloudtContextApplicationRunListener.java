/*
 * Installs the fully qualified bean name generator on the SpringApplication when it starts, ahead
 * of component scanning.
 */
package com.dortera.cloudt.context.configuration;

import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.SmartApplicationListener;

@Configuration(proxyBeanMethods = false)
public class CloudtContextApplicationRunListener implements SmartApplicationListener {
    @Override
    public boolean supportsEventType(final Class<? extends ApplicationEvent> eventType) {
        // isAssignableFrom accepts ApplicationStartingEvent and all its supertypes, such as
        // ApplicationEvent. The instanceof check in onApplicationEvent then ignores any other
        // event delivered under those broader types.
        return eventType.isAssignableFrom(ApplicationStartingEvent.class);
    }

    @Override
    public void onApplicationEvent(final ApplicationEvent event) {
        if (event instanceof ApplicationStartingEvent startingEvent) {
            applyBeanNameGenerator(startingEvent);
        }
    }

    private void applyBeanNameGenerator(final ApplicationStartingEvent event) {
        event.getSpringApplication().setBeanNameGenerator(CloudtBeanNameGenerator.INSTANCE);
    }
}
