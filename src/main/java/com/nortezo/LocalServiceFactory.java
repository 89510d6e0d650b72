/*
 * Creates service implementations inside the current JVM by reflection and keeps one per service
 * name in a concurrent map. Lookup of a definition by its id scans the public fields of Services.
 */
package com.nortezo;

import com.nortezo.services.Services;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地服务工厂：在服务器中创建服务的实现，每个服务只创建一次
 */
public class LocalServiceFactory implements ServiceFactory {
    private static final LocalServiceFactory instance = new LocalServiceFactory();

    private Map<ServiceDefinition, Object> services = new ConcurrentHashMap<ServiceDefinition, Object>();

    public static LocalServiceFactory getInstance() {
        return instance;
    }

    public Object getServiceInstance(ServiceDefinition serviceDefinition) {
        // computeIfAbsent runs the creation at most once per key, even under concurrent calls.
        // Keys compare by service name only, so two definitions with the same name share one
        // instance. If the constructor throws, nothing is stored and the next call tries again.
        return services.computeIfAbsent(serviceDefinition, sd -> {
            try {
                return sd.getImplementationClass().getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("无法创建服务 " + sd.getName(), e);
            }
        });
    }

    /**
     * @param name 服务Id
     * @return Services 中该Id的服务定义，没有时为 null
     */
    public static ServiceDefinition getServiceDefinition(String name) {
        for (Field field : Services.class.getFields()) {
            try {
                Object value = field.get(null);
                if (value instanceof ServiceDefinition && ((ServiceDefinition) value).getName().equals(name)) {
                    return (ServiceDefinition) value;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
