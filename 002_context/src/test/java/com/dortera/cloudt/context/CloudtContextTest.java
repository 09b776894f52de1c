/*
 * Boots TestApplication and checks what the context module adds to it: lookups through
 * SpringContextHolder, Jackson output, the async executor and its error log, default properties,
 * bean naming and the way RedisWrapper handles exceptions.
 */
package com.dortera.cloudt.context;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.dortera.cloudt.context.redis.RedisWrapper;
import com.dortera.cloudt.context.threadpool.support.CustomTaskExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class CloudtContextTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private TestApplication.AsyncBean asyncBean;

    @Autowired
    private RedisWrapper<Object, Object> redisWrapper;

    @Test
    void contextHolderGivesBeansPropertiesAndAutowiring() {
        assertThat(SpringContextHolder.getBean(ObjectMapper.class)).isSameAs(objectMapper);
        // getBeans returns a map, and the context's RedisWrapper must be one of its values.
        assertThat(SpringContextHolder.getBeans(RedisWrapper.class)).containsValue(redisWrapper);
        assertThat(SpringContextHolder.getProperty("dubbo.application.name")).isEqualTo("context-test");
        // A missing key gives back the supplied default.
        assertThat(SpringContextHolder.getProperty("no.such.key", "fallback")).isEqualTo("fallback");
        Holder holder = new Holder();
        // Holder is not a bean, yet autowireBean still fills its @Autowired field.
        SpringContextHolder.autowireBean(holder);
        assertThat(holder.environment).isNotNull();
    }

    @Test
    void jacksonWritesLongsAsStringsAndDatesInTheBackEndsFormats() throws IOException {
        Dated dated = new Dated();
        // This is 2^53 + 1, past the integers a JavaScript number holds exactly; the JSON below
        // must carry it as a string.
        dated.id = 9007199254740993L;
        dated.at = LocalDateTime.of(2026, 12, 17, 8, 5, 9);
        dated.day = LocalDate.of(2026, 1, 2);
        String json = objectMapper.writeValueAsString(dated);
        // Times use yyyy-MM-dd HH:mm:ss with zero padding, so 8:05:09 is written 08:05:09; dates
        // use yyyy-MM-dd.
        assertThat(json).isEqualTo("{\"id\":\"9007199254740993\",\"at\":\"2026-12-17 08:05:09\",\"day\":\"2026-01-02\"}");

        // An unknown field is placed first in the JSON, and reading must still succeed.
        Dated read = objectMapper.readValue(json.replace("{", "{\"unknown\":1,"), Dated.class);
        assertThat(read.at).isEqualTo(dated.at);
        assertThat(read.day).isEqualTo(dated.day);
    }

    @Test
    void asyncRunsOnTheTaskExecutorAndItsFailureIsLogged(CapturedOutput output) throws Exception {
        // A name starting with the executor's prefix shows that @Async ran on CustomTaskExecutor's
        // pool.
        assertThat(asyncBean.threadName().get()).startsWith(CustomTaskExecutor.THREAD_PREFIX);
        asyncBean.fail();
        // fail returns void, so its exception never reaches the caller; the test waits instead for
        // a log line naming AsyncBean's class and the fail method.
        await().until(() -> output.getOut().contains("异步线程【" + TestApplication.AsyncBean.class.getName() + ".fail】执行异常"));
        assertThat(output.getOut()).contains("async failure");
    }

    @Test
    void defaultsArePresentAndTheApplicationsValueWins() {
        Environment environment = context.getEnvironment();
        assertThat(environment.getProperty("spring.main.allow-circular-references")).isEqualTo("true");
        assertThat(environment.getProperty("spring.main.allow-bean-definition-overriding")).isEqualTo("true");
        // This test sets none of these keys; each must come out at the listed value after startup.
        assertThat(environment.getProperty("spring.flyway.enabled")).isEqualTo("false");
        assertThat(environment.getProperty("spring.cloud.stream.function.autodetect")).isEqualTo("true");
    }

    @Test
    void scannedBeansGetFullyQualifiedNames() {
        // The scanned bean is named by its fully qualified class name, not by Spring's usual
        // short, decapitalized name.
        assertThat(context.getBeanNamesForType(TestApplication.AsyncBean.class))
                .containsExactly(TestApplication.AsyncBean.class.getName());
    }

    @Test
    void redisWrapperReturnsTheResultAndRethrowsUnchecked() {
        assertThat(redisWrapper.apply(() -> "value", null)).isEqualTo("value");
        // The checked IOException comes back wrapped in a RuntimeException that keeps it as the
        // root cause.
        assertThatThrownBy(() -> redisWrapper.apply(() -> {
            throw new IOException("down");
        }, null)).isInstanceOf(RuntimeException.class).hasRootCauseMessage("down");
    }

    static class Holder {
        @Autowired
        Environment environment;
    }

    /**
     * The fields are public, so Jackson reads and writes them without accessors.
     */
    public static class Dated {
        public Long id;
        public LocalDateTime at;
        public LocalDate day;
    }
}
