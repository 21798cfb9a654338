package com.torrerio.services.components.spi;

/**
 * 服务提供者上下文，由容器提供服务提供者的配置。
 */
public interface ProviderContext {

    <T> T getConfig(Class<T> type);
}
