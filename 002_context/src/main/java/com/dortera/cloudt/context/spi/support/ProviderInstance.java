/*
 * Wraps one provider object loaded through ServiceLoader and works out, once in the constructor,
 * the metadata the holder sorts and picks by. Location comes from the URL of the provider's class
 * file, order from the order annotation or Ordered and otherwise from location, and the primary
 * flag from @Primary unless the service's @Spi names a primary class, in which case the holder
 * sets it. Spring dependencies are then injected into the instance, and a failure there is logged
 * without stopping construction. Here a larger order means higher priority.
 */
package com.dortera.cloudt.context.spi.support;

import com.dortera.cloudt.context.SpringContextHolder;
import com.dortera.yst.common.annotation.context.spi.Spi;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.OrderUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

class ProviderInstance<T> {

    private static final Logger logger = LogManager.getLogger(ProviderInstance.class);
    /**
     * spi实例
     */
    private final T instance;
    /**
     * spi注解
     */
    private final Spi spi;
    /**
     * spi实例类型
     */
    private final Class<?> type;
    /**
     * spi实例所在位置
     */
    private ClassLocation location = ClassLocation.LIB;
    /**
     * 优先级，数字越大，优先级越高
     */
    private int order = 0;
    /**
     * 首选的
     */
    private boolean primary = false;

    ProviderInstance(@NonNull T instance, Spi spi) {
        this.instance = instance;
        this.spi = spi;
        this.type = instance.getClass();
        init();
    }

    /**
     * detectClassesLocation must run before initOrder, because the fallback order of 1 reads the
     * location it sets; autowire comes last.
     */
    private void init() {
        // 检测spi实现类所在的位置
        detectClassesLocation();
        // 计算spi实现类的优先级(数字越大，优先级越高)
        initOrder();
        // 初始化首选的
        initPrimary();
        // 装配SpringBean
        autowire();
    }

    /**
     * 检测spi实现类所在的位置
     */
    private void detectClassesLocation() {
        // The URL of the provider's own class file: one under a /classes/ folder, or under the
        // classes of a repackaged jar (/classes!/), means CLASSES; anything else, such as a
        // dependency jar, stays LIB.
        String classesPath = Objects.requireNonNull(type.getResource(ClassUtils.getClassFileName(type))).toString();
        if (classesPath.contains("/classes/") || classesPath.contains("/classes!/")) {
            this.location = ClassLocation.CLASSES;
        }
    }

    /**
     * 计算spi实现类的优先级(数字越大，优先级越高)
     */
    private void initOrder() {
        // 优先使用@order注解指定的优先级
        Integer order = resolveOrder();
        // Any resolved value, including 0 or a negative one, wins over location: an @Order(-5)
        // provider in the classes directory gets -5 and sorts after a jar provider left at 0.
        if (order != null) {
            this.order = order;
            return;
        }
        // 同jar包中的spi实现类，为同一种优先级，最高的
        if (location == ClassLocation.CLASSES) {
            // Jar providers keep 0, so with no explicit orders the application's own providers (1)
            // sort ahead of dependency ones.
            this.order = 1;
        }
    }

    private void initPrimary() {
        // When @Spi names a primary by class name, @Primary is not read and the flag stays false;
        // ProviderInstanceHolder.applyPrimary then marks the named class.
        if (spi != null && StringUtils.hasText(spi.primary())) {
            return;
        }
        primary = AnnotationHelper.findAnnotation(type, Primary.class) != null;
    }

    @SuppressWarnings("unchecked")
    private void autowire() {
        try {
            // Any exception is caught and logged as a warning, so the provider is still kept,
            // possibly without its dependencies.
            SpringContextHolder.autowireBean(instance);
        } catch (Exception e) {
            logger.warn("装配bean【" + type.getName() + "】依赖失败：", e);
        }
    }

    private Integer resolveOrder() {
        // OrderUtils reads the order annotation on the class and gives null when there is none;
        // only then is Ordered.getOrder on the instance consulted.
        Integer order = OrderUtils.getOrder(type);
        if (order != null) {
            return order;
        }
        if (Ordered.class.isAssignableFrom(type)) {
            return ((Ordered) instance).getOrder();
        }
        return null;
    }

    public Object getInstance() {
        return instance;
    }

    public Class<?> getType() {
        return type;
    }

    public ClassLocation getLocation() {
        return location;
    }

    public int getOrder() {
        return order;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
