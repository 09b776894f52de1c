/*
 * Shared bean name generator that names annotated components by their fully qualified class name,
 * so equal simple names in different packages do not clash.
 */
package com.dortera.cloudt.context.configuration;

import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

public class CloudtBeanNameGenerator extends FullyQualifiedAnnotationBeanNameGenerator {
    public static final CloudtBeanNameGenerator INSTANCE = new CloudtBeanNameGenerator();
}
