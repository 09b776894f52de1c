/*
 * Supplies a fallback RedisWrapper bean, registered only when the context defines no other
 * RedisWrapper. It runs the given callable directly and ignores its arguments, so no extra context
 * reaches the Redis call.
 */
package com.dortera.cloudt.context.redis;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class CloudtRedisConfiguration {

    private static final Logger logger = LogManager.getLogger(CloudtRedisConfiguration.class);

    @Bean
    @ConditionalOnMissingBean(RedisWrapper.class)
    public RedisWrapper redisWrapper() {
        // 默认实现，不携带上下文
        return (callable, args) -> {
            try {
                return callable.call();
            } catch (Exception e) {
                logger.error("redis调用失败", e);
                // Every failure, checked or unchecked, is logged and rethrown as a
                // RuntimeException that keeps the caught exception as its cause.
                throw new RuntimeException("执行redis调用失败", e);
            }
        };
    }

}
