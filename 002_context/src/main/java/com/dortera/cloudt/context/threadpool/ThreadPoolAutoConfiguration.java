/*
 * Sets up the application's thread pools and is declared to run before Spring Boot's task
 * execution configuration. The constructor copies the dynamic-thread-pool enabled flag into
 * ThreadPoolHolder; bean methods are instance methods, so this happens before
 * cloudtDefaultDtpExecutor calls createThreadPool, which decides on lookup and registration from
 * that flag. The primary taskExecutor bean is a CustomTaskExecutor built from the same properties.
 */
package com.dortera.cloudt.context.threadpool;

import com.dtp.common.config.DtpProperties;
import com.dtp.core.thread.DtpExecutor;
import com.dortera.cloudt.context.threadpool.support.CustomTaskExecutor;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.task.TaskExecutor;

/**
 * 线程池自动配置<br>
 * 自定义taskExecutor、异步任务默认线程池
 *
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore(TaskExecutionAutoConfiguration.class)
public class ThreadPoolAutoConfiguration {

    private final DtpProperties dtpProperties;

    public ThreadPoolAutoConfiguration(DtpProperties dtpProperties) {
        this.dtpProperties = dtpProperties;
        ThreadPoolHolder.setDtpEnabled(dtpProperties.isEnabled());
    }

    /**
     * 动态线程池版的线程池
     */
    @Bean(value = "taskExecutor")
    @Primary
    public TaskExecutor taskExecutor() {
        return new CustomTaskExecutor(this.dtpProperties);
    }

    /**
     * 默认dtp线程池
     * @return 线程池
     */
    @Bean
    public DtpExecutor cloudtDefaultDtpExecutor() {
        // Named pool with 8 core and 64 maximum threads; the cast holds because createThreadPool
        // returns a DtpExecutor in every branch.
        return (DtpExecutor) ThreadPoolHolder.createThreadPool(
                "cloudT-dtp-default", "cloudT-tp-", 8, 64
        );
    }

}
