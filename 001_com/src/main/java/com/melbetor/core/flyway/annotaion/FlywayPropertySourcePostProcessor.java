/*
 * Gathers the distinct FlywayPropertySource annotations on all bean definitions, sorts them by
 * order and inserts each one's YAML property sources into the environment. setEnvironment and
 * setResourceLoader must run before postProcessBeanFactory, because load resolves placeholders,
 * reads active profiles and opens files through those two fields. Sources not at the lowest
 * precedence form one chain: the first goes to the front and each later one goes just after the
 * one inserted before it, so the sorted order becomes the lookup order.
 */
package com.melbetor.core.flyway.annotaion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

/**
 * Loads into the Environment the YAML file that each {@link FlywayPropertySource} on the context's
 * beans names, with its variant for each active profile before it. Files of the lowest precedence
 * go last, so the application's own settings win; any other order puts them first, lower orders
 * before higher ones.
 */
public class FlywayPropertySourcePostProcessor implements BeanFactoryPostProcessor, EnvironmentAware, ResourceLoaderAware {

    /**
     * One loader serves every file; it returns a list because a YAML file with several documents
     * gives one source per document.
     */
    private final YamlPropertySourceLoader loader = new YamlPropertySourceLoader();

    private ConfigurableEnvironment environment;

    private ResourceLoader resourceLoader;

    @Override
    public void setEnvironment(Environment environment) {
        // The cast throws ClassCastException if the environment passed in is not configurable.
        this.environment = (ConfigurableEnvironment) environment;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        List<FlywayPropertySource> annotations = new ArrayList<>();
        for (String beanName : beanFactory.getBeanDefinitionNames()) {
            // Passing false keeps FactoryBeans from being initialized just to look for the
            // annotation.
            FlywayPropertySource annotation = beanFactory.findAnnotationOnBean(beanName, FlywayPropertySource.class, false);
            // Annotations compare by attribute values, so two beans with the same value, order and
            // loadActiveProfile load the files once.
            if (annotation != null && !annotations.contains(annotation)) {
                annotations.add(annotation);
            }
        }
        // List.sort is stable, so equal orders keep bean definition order; orders 5,
        // LOWEST_PRECEDENCE and 1 become 1, 5, LOWEST_PRECEDENCE.
        annotations.sort(Comparator.comparingInt(FlywayPropertySource::order));
        MutablePropertySources propertySources = environment.getPropertySources();
        String previous = null;
        for (FlywayPropertySource annotation : annotations) {
            for (PropertySource<?> source : load(annotation)) {
                if (annotation.order() == Ordered.LOWEST_PRECEDENCE) {
                    // These sources are appended behind every source already present, so the
                    // application's own keys win over them; previous is left unchanged.
                    propertySources.addLast(source);
                    continue;
                }
                // If order 1 yields sources A1 and A2 and order 5 yields B, then A1 goes to the
                // front, A2 after A1 and B after A2, all ahead of the sources that were already
                // present.
                if (previous == null) {
                    propertySources.addFirst(source);
                } else {
                    propertySources.addAfter(previous, source);
                }
                // previous carries across annotations, so every source of a higher order lands
                // below all sources of a lower one.
                previous = source.getName();
            }
        }
    }

    private List<PropertySource<?>> load(FlywayPropertySource annotation) {
        // The value may use ${...} placeholders, resolved from the sources already present.
        String location = environment.resolvePlaceholders(annotation.value());
        List<String> locations = new ArrayList<>();
        if (annotation.loadActiveProfile()) {
            String[] profiles = environment.getActiveProfiles();
            // a later profile wins over an earlier one
            for (int i = profiles.length - 1; i >= 0; i--) {
                // For classpath:/probe.yml with active profiles dev and test, this adds
                // classpath:/probe-test.yml and then classpath:/probe-dev.yml.
                locations.add(StringUtils.stripFilenameExtension(location) + "-" + profiles[i] + "."
                        + StringUtils.getFilenameExtension(location));
            }
        }
        // The named file comes last, so its sources sit below every profile variant.
        locations.add(location);
        List<PropertySource<?>> sources = new ArrayList<>();
        for (String each : locations) {
            Resource resource = resourceLoader.getResource(each);
            // a profile variant is optional, the named file is not
            if (resource.exists() || each.equals(location)) {
                try {
                    // An IOException while reading stops post-processing with an
                    // IllegalStateException that names the location.
                    sources.addAll(loader.load(each, resource));
                } catch (IOException e) {
                    throw new IllegalStateException("无法加载配置文件" + each, e);
                }
            }
        }
        return sources;
    }
}
