/*
 * With no context and no Nacos registry configured, a Nacos instance query returns an empty list
 * instead of failing.
 */
package com.dortera.cloudt.context.dubbo;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class DubboNacosHolderNoRegistryTest {

    @Test
    void withoutNacosRegistryTheListIsEmpty() throws Exception {
        assertThat(DubboNacosHolder.queryNacosInstance("providers:demo::", "DEFAULT_GROUP")).isEmpty();
    }
}
