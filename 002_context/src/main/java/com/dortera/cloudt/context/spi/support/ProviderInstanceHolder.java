/*
 * Finds, caches and ranks service providers for a service type. loadInstances returns the cached
 * list for the type's class name unless a reload is asked for; otherwise scanProviders
 * instantiates every provider via ServiceLoader, wraps each in ProviderInstance, marks the
 * @Spi-named primary and sorts by descending order, and the result replaces the cache entry. The
 * public methods copy instances out of that list: all of them in order, or the first primary one,
 * else the first in order. The check and the put are not done under one lock, so two threads
 * missing at once each scan and the later list is kept.
 */
package com.dortera.cloudt.context.spi.support;

import com.dortera.yst.common.annotation.context.spi.Spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public final class ProviderInstanceHolder {

    private static final Logger logger = LogManager.getLogger(ProviderInstanceHolder.class);
    /**
     * 缓存，单例模式，key-实例类型的类名，value-实例列表
     */
    private static final Map<String, List<ProviderInstance<?>>> CACHE = new ConcurrentHashMap<>();

    private ProviderInstanceHolder() {

    }

    /**
     * 加载某种类型的实例列表，按照优先级排序
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> loadProviderInstances(@NonNull Class<T> serviceType, Boolean reload) {
        Assert.notNull(serviceType, "serviceType为空");
        // 加载实例列表
        List<ProviderInstance<?>> instances = loadInstances(serviceType, reload);
        if (instances.isEmpty()) {
            return Collections.emptyList();
        }
        // A new list on each call, so callers can change it without touching the cached one.
        return instances.stream().map(instance -> (T) instance.getInstance()).collect(Collectors.toList());
    }

    /**
     * 加载某种实例
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> loadProviderInstance(@NonNull Class<T> serviceType, Boolean reload) {
        Assert.notNull(serviceType, "serviceType为空");
        // 加载实例列表
        List<ProviderInstance<?>> instances = loadInstances(serviceType, reload);
        if (instances.isEmpty()) {
            return Optional.empty();
        }
        // 默认取标志为primary的，没有则取优先级最高的
        for (ProviderInstance<?> instance : instances) {
            if (instance.isPrimary()) {
                return Optional.of((T)instance.getInstance());
            }
        }
        // List.sort is stable, so among equal orders the ServiceLoader discovery order decides
        // which comes first.
        return Optional.of((T) instances.get(0).getInstance());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> List<ProviderInstance<?>> loadInstances(Class<T> serviceType, Boolean reload) {
        // 默认使用缓存
        boolean useCache = reload == null || !reload;
        String serviceName = serviceType.getName();
        if (useCache && CACHE.containsKey(serviceName)) {
            return CACHE.get(serviceName);
        }
        // 扫描实例列表
        List<ProviderInstance<?>> providerInstances = scanProviders(serviceType);
        // Put only after a full scan, so when applyPrimary throws nothing is cached and the next
        // call scans again.
        CACHE.put(serviceName, providerInstances);
        return providerInstances;
    }

    /**
     * 扫描实例，指定优先级和默认实例，并按照优先级排序
     */
    private static <T> List<ProviderInstance<?>> scanProviders(Class<T> serviceType) {
        List<ProviderInstance<?>> providerInstances = new ArrayList<>();
        // @Spi is read from the service type, not from the implementations, and the same
        // annotation is handed to every ProviderInstance.
        Spi spi = AnnotationHelper.findAnnotation(serviceType, Spi.class);
        // 利用spi机制，加载实例
        for (T instance : ServiceLoader.load(serviceType)) {
            providerInstances.add(new ProviderInstance<>(instance, spi));
        }
        // 默认实例
        applyPrimary(providerInstances, spi);
        // 按照优先级排序
        providerInstances.sort(Comparator.comparing(ProviderInstance::getOrder, Comparator.reverseOrder()));
        return providerInstances;
    }

    /**
     * 默认实例优先
     */
    private static void applyPrimary(List<ProviderInstance<?>> providerInstances, Spi spi) {
        if (spi == null || !StringUtils.hasText(spi.primary())) {
            return;
        }
        // With no providers a named primary is not checked at all, so this case never throws.
        if (providerInstances.isEmpty()) {
            return;
        }
        for (ProviderInstance<?> instance : providerInstances) {
            // Exact match on the fully qualified runtime class name; the first match ends the
            // search.
            if (instance.getType().getName().equals(spi.primary())) {
                instance.setPrimary(true);
                return;
            }
        }
        // The exception leaves the load call, so a named class that no provider matches makes
        // every load of that type fail.
        throw new IllegalStateException("未找到默认的实现类：" + spi.primary());
    }

}
