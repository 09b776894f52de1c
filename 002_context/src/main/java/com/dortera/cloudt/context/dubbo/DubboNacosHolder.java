/*
 * Finds the Nacos registry among the Dubbo registries held by the registry factory, builds a
 * naming service from its URL, and uses it to list a service's instances, either flat or grouped
 * by their "application" metadata. The lookups chain: getRegistries copies the factory's
 * registries, getRegistryOfNacos picks the Nacos one, getNacosNamingServiceWrapper turns it into a
 * naming service, and queryNacosInstance queries it by service and group name.
 * getInstanceOfSpecial then takes one of those instances and builds a Dubbo proxy aimed straight
 * at its address.
 */
package com.dortera.cloudt.context.dubbo;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.dortera.cloudt.context.SpringContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.dubbo.config.bootstrap.builders.ReferenceBuilder;
import org.apache.dubbo.registry.Registry;
import org.apache.dubbo.registry.nacos.NacosNamingServiceWrapper;
import org.apache.dubbo.registry.nacos.NacosRegistry;
import org.apache.dubbo.registry.nacos.util.NacosNamingServiceUtils;
import org.apache.dubbo.registry.support.AbstractRegistryFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 * 获取<b>dubbo</b>和<b>nacos</b>上服务实例
 * </pre>
 *
 */
public abstract class DubboNacosHolder {

    private static final Logger log = LogManager.getLogger(DubboNacosHolder.class);

    public static List<Registry> getRegistries() {
        // The factory's collection is copied into a new list, so callers can iterate or change the
        // result without touching the factory.
        return new ArrayList<>(AbstractRegistryFactory.getRegistries());
    }

    public static NacosRegistry getRegistryOfNacos() {
        List<Registry> registries = getRegistries();
        // Returns null both when there are no registries and when none is a Nacos one, so every
        // caller must null-check.
        if (registries.isEmpty()) {
            return null;
        }
        for (Registry registry : registries) {
            // The first Nacos registry in iteration order wins; any further ones are ignored.
            if (registry instanceof NacosRegistry nr) {
                return nr;
            }
        }
        return null;
    }

    public static NacosNamingServiceWrapper getNacosNamingServiceWrapper() {
        NacosRegistry nr = getRegistryOfNacos();
        if (nr == null) {
            log.warn("未获取到NacosRegistry");
            return null;
        }
        // A naming service is requested from the registry URL on every call; nothing is cached in
        // this class.
        return NacosNamingServiceUtils.createNamingService(nr.getUrl());
    }

    /**
     * 构建nacos存储的service名称
     *
     * @param group          组
     * @param interfaceClass 接口类型
     * @param version        版本号
     * @return serviceName
     */
    public static String buildServiceName(String group, Class<?> interfaceClass, String version) {
        // Example: group "g1", interface com.x.Foo and a null version give "g1:com.x.Foo::". The
        // trailing colon is always added, and a blank group makes Assert.notBlank throw instead of
        // producing a name.
        return Assert.notBlank(group) + ":" + interfaceClass.getName() + ":" + CharSequenceUtil.blankToDefault(version, "") + ":";
    }

    /**
     * 查询nacos的服务实例
     *
     * @param serviceName 服务名称
     * @param groupName   组名称
     * @return List
     */
    public static List<Instance> queryNacosInstance(String serviceName, String groupName) throws NacosException {
        if (CharSequenceUtil.isBlank(groupName)) {
            // A blank group falls back to dubbo.registry.group, and to "DEFAULT_GROUP" when that
            // property is unset.
            groupName = SpringContextHolder.getProperty("dubbo.registry.group", "DEFAULT_GROUP");
        }
        NacosNamingServiceWrapper nacosNamingServiceWrapper = getNacosNamingServiceWrapper();
        if (nacosNamingServiceWrapper == null) {
            log.warn("未获取到NacosNamingServiceWrapper");
            // A missing registry yields an empty list rather than an exception; NacosException
            // comes only from the query itself.
            return Collections.emptyList();
        }
        return nacosNamingServiceWrapper.getAllInstances(serviceName, groupName);
    }

    /**
     * 查询nacos的服务实例，并分组application
     *
     * @param serviceName 服务名称
     * @param groupName   组名称
     * @return Map
     */
    public static Map<String, List<Instance>> queryNacosInstanceForApplication(String serviceName, String groupName) throws NacosException {
        List<Instance> instances = queryNacosInstance(serviceName, groupName);
        if (instances.isEmpty()) {
            return Collections.emptyMap();
        }
        // Instances without "application" metadata go under "unknown". For example, two instances
        // tagged "a" and one untagged give {a=[2 instances], unknown=[1 instance]}.
        return instances.stream()
                .collect(Collectors.groupingBy(i -> i.getMetadata().getOrDefault("application", "unknown")));
    }

    public static <T> T getInstanceOfSpecial(Class<T> interfaceClass, String version, Instance special) {
        return ReferenceBuilder.<T>newBuilder()
                .interfaceClass(interfaceClass)
                .version(version)
                .url("dubbo://" + special.getIp() + ":" + special.getPort())
                .build().get();
    }
}
