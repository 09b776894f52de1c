/*
 * Checks how ServiceProviderLoader orders providers, picks a primary one, caches instances and
 * ranks a provider found in a classes folder.
 */
package com.dortera.cloudt.context.spi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortera.cloudt.context.configuration.CloudtBeanNameGenerator;
import com.dortera.yst.common.annotation.context.spi.Spi;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanNameGenerator;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * Providers are listed in META-INF/services among the test resources.
 */
class ServiceProviderLoaderTest {

    @Test
    void providersAreOrderedHighestFirstAndPrimaryIsPreferred() {
        List<Greeter> greeters = ServiceProviderLoader.loadProviderInstances(Greeter.class);
        // OrderedGreeter's order 7 comes before AnnotatedGreeter's @Order(3), and PrimaryGreeter,
        // which has no order, comes last.
        assertThat(greeters).extracting(Object::getClass).containsExactly(OrderedGreeter.class, AnnotatedGreeter.class, PrimaryGreeter.class);
        // The single instance returned is the @Primary one, even though it is last in the list.
        assertThat(ServiceProviderLoader.loadProviderInstanceOne(Greeter.class)).containsInstanceOf(PrimaryGreeter.class);
    }

    @Test
    void spiPrimaryWinsOverPrimaryAnnotationAndMustMatchAProvider() {
        // The name given in @Spi primary wins over NamedByAnnotation's @Primary.
        assertThat(ServiceProviderLoader.loadProviderInstanceOne(Named.class)).containsInstanceOf(NamedByName.class);
        // When the named primary matches no listed provider, even loading the whole list fails,
        // and the message names the missing class.
        assertThatThrownBy(() -> ServiceProviderLoader.loadProviderInstances(Unmatched.class))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("no.such.Provider");
    }

    @Test
    void providersAreCachedUnlessReloaded() {
        Greeter first = ServiceProviderLoader.loadProviderInstances(Greeter.class).get(0);
        assertThat(ServiceProviderLoader.loadProviderInstances(Greeter.class).get(0)).isSameAs(first);
        // Passing true reloads and gives new instances.
        assertThat(ServiceProviderLoader.loadProviderInstances(Greeter.class, true).get(0)).isNotSameAs(first);
    }

    @Test
    void aProviderInAClassesFolderRanksAboveOneInAJar() {
        // CloudtBeanNameGenerator must rank first among the BeanNameGenerator providers.
        assertThat(ServiceProviderLoader.loadProviderInstances(BeanNameGenerator.class))
                .extracting(Object::getClass).first().isEqualTo(CloudtBeanNameGenerator.class);
    }

    public interface Greeter {
    }

    @Order(3)
    public static class AnnotatedGreeter implements Greeter {
    }

    public static class OrderedGreeter implements Greeter, Ordered {
        @Override
        public int getOrder() {
            return 7;
        }
    }

    @Primary
    public static class PrimaryGreeter implements Greeter {
    }

    /**
     * Written with $, the form that Class.getName gives a nested class.
     */
    @Spi(primary = "com.dortera.cloudt.context.spi.ServiceProviderLoaderTest$NamedByName")
    public interface Named {
    }

    @Primary
    public static class NamedByAnnotation implements Named {
    }

    public static class NamedByName implements Named {
    }

    @Spi(primary = "no.such.Provider")
    public interface Unmatched {
    }

    public static class UnmatchedProvider implements Unmatched {
    }
}
