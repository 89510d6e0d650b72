/*
 * Maps a service definition to an object that implements that service's interface.
 */
package com.nortezo;

/**
 * 服务工厂：根据服务定义取得服务实例
 */
public interface ServiceFactory {

    Object getServiceInstance(ServiceDefinition serviceDefinition);
}
