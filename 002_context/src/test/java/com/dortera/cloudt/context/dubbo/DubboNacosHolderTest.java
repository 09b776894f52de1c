/*
 * Starts a Nacos naming stub, points the Dubbo registry at it and lets Dubbo export
 * DemoServiceImpl, then finds that provider through DubboNacosHolder and calls it over Dubbo.
 */
package com.dortera.cloudt.context.dubbo;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.nacos.api.naming.pojo.Instance;

import java.io.IOException;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.nacos.NacosNamingStub;

@SpringBootTest(properties = "dubbo.scan.base-packages=com.dortera.cloudt.context.dubbo")
class DubboNacosHolderTest {

    private static NacosNamingStub nacos;

    @DynamicPropertySource
    static void nacos(DynamicPropertyRegistry registry) throws IOException {
        // The registry address uses the port that the stub reports once it has started.
        nacos = NacosNamingStub.start(0);
        registry.add("dubbo.registry.address", () -> "nacos://127.0.0.1:" + nacos.getPort());
    }

    @Test
    void listsGroupsAndCallsTheProviderRegisteredInNacos() throws Exception {
        assertThat(DubboNacosHolder.getRegistryOfNacos()).isNotNull();
        // Built from the providers category, the interface and version 1.0.0, under which
        // DemoServiceImpl is exported.
        String serviceName = DubboNacosHolder.buildServiceName("providers", DemoService.class, "1.0.0");

        // A null group is passed, and the one exported provider must still be found.
        List<Instance> instances = DubboNacosHolder.queryNacosInstance(serviceName, null);
        assertThat(instances).hasSize(1);
        // Instances are grouped by application name, and context-test must be the only key.
        assertThat(DubboNacosHolder.queryNacosInstanceForApplication(serviceName, null))
                .containsOnlyKeys("context-test");

        // Builds a reference bound to that one instance and calls it.
        DemoService reference = DubboNacosHolder.getInstanceOfSpecial(DemoService.class, "1.0.0", instances.get(0));
        assertThat(reference.hello("nacos")).isEqualTo("hello nacos");
    }

    public interface DemoService {
        String hello(String name);
    }

    @DubboService(version = "1.0.0")
    public static class DemoServiceImpl implements DemoService {
        @Override
        public String hello(String name) {
            return "hello " + name;
        }
    }
}
