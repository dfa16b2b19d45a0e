/*
 * Spring calls setApplicationContext once the bean is made, and the static methods then read beans
 * and environment properties from that shared field. This lets code that Spring does not create
 * reach them. Before the context arrives, getBeans returns an empty list and getProperty returns
 * the caller's default. The conversion service does not depend on the context, so converters can
 * join it at any time.
 */
package com.company.core;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Static access to the Spring context: beans, the conversion service that the converters join,
 * and properties from Spring's environment, where a system property overrides a file value.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    /**
     * Made when the class loads, so converters can add themselves whether or not a context exists
     * yet.
     */
    private static final DefaultConversionService CONVERSION_SERVICE = new DefaultConversionService();
    /**
     * Volatile so that the context set on Spring's thread is seen by every thread that calls the
     * static methods.
     */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static <T> Collection<T> getBeans(Class<T> type) {
        // Only the bean instances are returned and their names are dropped.
        return context == null ? List.of() : context.getBeansOfType(type).values();
    }

    public static ConversionService getConversionService() {
        return CONVERSION_SERVICE;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        // The environment is asked for the wrapper class because a primitive class cannot stand
        // for a missing value. For example, getIntProperty("x", 5) asks for Integer, gets null
        // when "x" is unset, and returns 5.
        T value = (T) context.getEnvironment().getProperty(key, ClassUtils.resolvePrimitiveIfNecessary(type));
        return value != null ? value : defaultValue;
    }

    public static int getIntProperty(String key, int defaultValue) {
        // int.class is boxed to Integer inside getProperty, and the result unboxes back to int.
        return getProperty(key, int.class, defaultValue);
    }

    public static long getLongEnvironmentProperty(String key, long defaultValue) {
        return getProperty(key, long.class, defaultValue);
    }
}
