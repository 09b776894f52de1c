package com.melbetor.core.flyway.annotaion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.Ordered;

/**
 * Declares a property file to be loaded for the flyway configuration.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FlywayPropertySource {

	/**
	 * Indicate the resource location of the properties file to be loaded.
	 * <p>For example, {@code "classpath:/com/myco/app.yml"} or
	 * {@code "file:/path/to/file.yml"}.
	 */
	String value();

	/**
	 * Should we load active profile specific properties. For example an active
	 * profile of "dev" would mean "classpath:/com/myco/app-dev.yml" should be
	 * loaded if it exists.
	 */
	boolean loadActiveProfile() default true;

	/**
	 * The order of the loaded property source; defaults to the lowest precedence.
	 */
	int order() default Ordered.LOWEST_PRECEDENCE;

}
