/*
 * Public static facade for loading service providers of a type; each method hands off to
 * ProviderInstanceHolder. The one-argument forms pass a null reload flag, which reuses the cached
 * providers when an entry exists. Lists are sorted by descending order, and the single form
 * returns the primary provider, else the first in that order, or empty when none is found.
 */
package com.dortera.cloudt.context.spi;

import com.dortera.cloudt.context.spi.support.ProviderInstanceHolder;

import java.util.List;
import java.util.Optional;

import org.springframework.lang.NonNull;

public final class ServiceProviderLoader {

    private ServiceProviderLoader() {

    }

    /**
     * 加载某种类型的实例列表，按照优先级排序
     */
    public static <T> List<T> loadProviderInstances(@NonNull Class<T> serviceType) {
        return loadProviderInstances(serviceType, null);
    }

    /**
     * 加载某种类型的实例列表，按照优先级排序
     */
    public static <T> List<T> loadProviderInstances(@NonNull Class<T> serviceType, Boolean reload) {
        // reload true rescans and replaces the cache entry; null or false reuse it.
        return ProviderInstanceHolder.loadProviderInstances(serviceType, reload);
    }

    /**
     * 加载某种实例
     */
    public static <T> Optional<T> loadProviderInstanceOne(@NonNull Class<T> serviceType) {
        return loadProviderInstanceOne(serviceType, null);
    }

    /**
     * 加载某种实例
     */
    public static <T> Optional<T> loadProviderInstanceOne(@NonNull Class<T> serviceType, Boolean reload) {
        return ProviderInstanceHolder.loadProviderInstance(serviceType, reload);
    }

}
