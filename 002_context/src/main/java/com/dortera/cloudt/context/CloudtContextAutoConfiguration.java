/*
 * Publishes the Spring application context into the static SpringContextHolder and imports two
 * nested configurations, one that tunes the Jackson ObjectMapper builder and one that enables
 * @Async with an injected executor. Spring calls setApplicationContext during this bean's
 * initialization, and only after that do SpringContextHolder's lookups stop throwing
 * IllegalStateException. The two nested classes share no state. Each contributes beans or async
 * settings on its own.
 */
package com.dortera.cloudt.context;

import com.dortera.cloudt.context.util.DatetimeUtil;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.task.TaskExecutor;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration(proxyBeanMethods = false)
@Import({
        CloudtContextAutoConfiguration.JacksonConfig.class,
        CloudtContextAutoConfiguration.AsyncConfig.class
})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CloudtContextAutoConfiguration
        implements ApplicationContextAware {
    private static final Logger LOGGER = LogManager.getLogger(CloudtContextAutoConfiguration.class);

    @Override
    public void setApplicationContext(final @NonNull ApplicationContext applicationContext) throws BeansException {
        // Any later call replaces the held context, because the holder keeps a single static
        // reference.
        setContextHolder(applicationContext);
    }

    private void setContextHolder(final ApplicationContext applicationContext) {
        SpringContextHolder.setApplicationContext(applicationContext);
    }

    @Configuration(proxyBeanMethods = false)
    static class JacksonConfig {
        @Bean
        public Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderCustomizer() {
            // Unknown JSON fields are ignored and empty beans serialize as {} rather than raising
            // errors. Long and long values are written as JSON strings through toString, so
            // 9007199254740993L becomes "9007199254740993" and clients that parse numbers as
            // doubles still get every digit. LocalDateTime and LocalDate use the DatetimeUtil
            // formatters in both directions, so a value written by this mapper parses back with
            // the same pattern.
            return jacksonObjectMapperBuilder -> jacksonObjectMapperBuilder
                    .failOnUnknownProperties(false)
                    .failOnEmptyBeans(false)
                    .serializerByType(Long.class, ToStringSerializer.instance)
                    .serializerByType(Long.TYPE, ToStringSerializer.instance)
                    .serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(DatetimeUtil.FORMATTER_DATETIME))
                    .deserializerByType(LocalDateTime.class, new LocalDateTimeDeserializer(DatetimeUtil.FORMATTER_DATETIME))
                    .serializerByType(LocalDate.class, new LocalDateSerializer(DatetimeUtil.FORMATTER_DATE))
                    .deserializerByType(LocalDate.class, new LocalDateDeserializer(DatetimeUtil.FORMATTER_DATE));
        }

        /**
         * Standalone serializer and deserializer beans built with the same datetime formatter as
         * the customizer, for components that inject them directly.
         */
        @Bean
        public LocalDateTimeSerializer localDateTimeSerializer() {
            return new LocalDateTimeSerializer(DatetimeUtil.FORMATTER_DATETIME);
        }

        @Bean
        public LocalDateTimeDeserializer localDateTimeDeserializer() {
            return new LocalDateTimeDeserializer(DatetimeUtil.FORMATTER_DATETIME);
        }
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAsync
    static class AsyncConfig implements AsyncConfigurer {
        private static final Logger LOGGER = LogManager.getLogger(AsyncConfig.class);

        private final TaskExecutor taskExecutor;

        public AsyncConfig(final TaskExecutor taskExecutor) {
            this.taskExecutor = taskExecutor;
        }

        @Override
        public Executor getAsyncExecutor() {
            return this.taskExecutor;
        }

        @Override
        public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
            // Called only for exceptions thrown by @Async methods that return void. It logs the
            // declaring class and method name as Class.method together with the stack trace.
            return (ex, method, params) ->
                    LOGGER.error("异步线程【" + method.getDeclaringClass().getName() + "." + method.getName() + "】执行异常：", ex);
        }
    }
}
