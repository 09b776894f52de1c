/*
 * Gives code outside Spring-managed beans static access to the application context.
 * CloudtContextAutoConfiguration sets the context once through the package-private setter. Every
 * bean lookup and autowireBean then checks it and throws IllegalStateException while it is unset.
 * Property reads fetch the Environment bean from the same context, so they need it too. Failed
 * argument checks throw IllegalArgumentException from Spring Assert.
 */
package com.dortera.cloudt.context;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SpringContextHolder {
    private static final Logger LOGGER = LogManager.getLogger(SpringContextHolder.class);
    /**
     * Shared by all callers and null until setApplicationContext runs.
     */
    private static ApplicationContext applicationContext;

    private SpringContextHolder() {
    }

    /**
     * 通过类创建或获取bean
     *
     * @param beanType bean类型
     * @return bean
     */
    public static <T> T getBean(final Class<T> beanType) {
        // The context check runs before the argument check, so a missing context is reported
        // first.
        assertContextInitialized();
        Assert.notNull(beanType, "bean类型为空");

        return applicationContext.getBean(beanType);
    }

    /**
     * 通过名称创建或获取bean
     *
     * @param beanName bean名称
     * @return bean
     */
    public static Object getBean(final String beanName) {
        assertContextInitialized();
        Assert.hasText(beanName, "bean名称为空");

        return applicationContext.getBean(beanName);
    }

    /**
     * 通过名称与类创建或获取bean
     *
     * @param beanName bean名称
     * @param beanType bean类型
     * @return bean
     */
    public static <T> T getBean(final String beanName, final Class<T> beanType) {
        assertContextInitialized();
        Assert.hasText(beanName, "bean名称为空");
        Assert.notNull(beanType, "bean类型为空");

        return applicationContext.getBean(beanName, beanType);
    }

    /**
     * 通过类获取所有bean
     *
     * @param beanType bean类型
     * @return bean名称与bean的映射
     */
    public static <T> Map<String, T> getBeans(final Class<T> beanType) {
        assertContextInitialized();
        Assert.notNull(beanType, "bean类型为空");

        // Keys are bean names. When no bean matches, the map is empty rather than null.
        return applicationContext.getBeansOfType(beanType);
    }

    /**
     * 通过类获取bean的ObjectProvider
     *
     * @param beanType bean类型
     * @return ObjectProvider
     */
    public static <T> ObjectProvider<T> getObjectProvider(final Class<T> beanType) {
        assertContextInitialized();
        Assert.notNull(beanType, "bean类型为空");

        return applicationContext.getBeanProvider(beanType);
    }

    /**
     * 通过key获取属性值
     *
     * @param key Environment中的key
     * @return String
     */
    public static String getProperty(final String key) {
        // With no default, an unset key yields null.
        return getProperty(key, String.class, null);
    }

    /**
     * 通过key获取属性值
     *
     * @param key          Environment中的key
     * @param defaultValue 默认值
     * @return String
     */
    public static String getProperty(final String key, final String defaultValue) {
        return getProperty(key, String.class, defaultValue);
    }

    /**
     * 通过key获取属性值
     *
     * @param key       Environment中的key
     * @param valueType 值类型
     * @return 属性值
     */
    public static <T> T getProperty(final String key, final Class<T> valueType) {
        return getProperty(key, valueType, null);
    }

    /**
     * 通过key获取属性值
     *
     * @param key          Environment中的key
     * @param valueType    值类型
     * @param defaultValue 默认值
     * @return 属性值
     */
    public static <T> T getProperty(final String key, final Class<T> valueType, final T defaultValue) {
        Assert.hasText(key, "key为空");
        Assert.notNull(valueType, "值类型为空");
        // Fetching the Environment through getBean also performs the context check.
        final Environment environment = getBean(Environment.class);
        T result;
        if (defaultValue == null) {
            // Without a default the raw value is returned, so a key set to "" yields "".
            result = environment.getProperty(key, valueType);
        } else {
            result = environment.getProperty(key, valueType);
            // With a default, both an unset key and a blank string fall back. For example, "" or "
            // " with default "x" returns "x".
            if (result == null) {
                return defaultValue;
            }
            // Only String results are checked for blank text. Other types fall back only on null.
            if (result instanceof String resultString) {
                if (!StringUtils.hasText(resultString)) {
                    return defaultValue;
                }
            }
        }
        return result;
    }

    /**
     * 为对象注入依赖
     *
     * @param bean 对象
     */
    public static void autowireBean(final Object bean) {
        // Unlike the getBean methods, the argument is checked before the context.
        Assert.notNull(bean, "对象为空");
        assertContextInitialized();

        // Injects dependencies into an existing object without registering it as a bean.
        applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
    }

    static void setApplicationContext(final ApplicationContext applicationContext) {
        SpringContextHolder.applicationContext = applicationContext;
    }

    private static void assertContextInitialized() {
        if (applicationContext == null) {
            throw new IllegalStateException("请先设置applicationContext.");
        }
    }
}
