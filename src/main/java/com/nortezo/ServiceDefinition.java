/*
 * Names a service and the class names of its interface and implementation, and loads those classes
 * only when asked. A definition can therefore exist without the classes on the classpath; each
 * getter throws ClassNotFoundException if its class is absent. Equality and hash use the name
 * alone, which makes the name the key in LocalServiceFactory's map.
 */
package com.nortezo;

/**
 * 服务定义：服务Id、服务接口及其实现类
 */
public class ServiceDefinition {
    private String name;
    private String interfaceClassName;
    private String implementationClassName;

    public ServiceDefinition(String name, String interfaceClassName, String implementationClassName) {
        this.name = name;
        this.interfaceClassName = interfaceClassName;
        this.implementationClassName = implementationClassName;
    }

    public String getName() {
        return name;
    }

    public Class<?> getInterfaceServiceClass() throws ClassNotFoundException {
        return Class.forName(interfaceClassName);
    }

    public Class<?> getImplementationClass() throws ClassNotFoundException {
        return Class.forName(implementationClassName);
    }

    public boolean equals(Object obj) {
        return obj instanceof ServiceDefinition && name.equals(((ServiceDefinition) obj).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
