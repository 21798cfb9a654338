package com.torrerio.services.components;

import java.util.List;

import com.torrerio.services.components.spi.ProviderSelector;

/**
 * 组件上下文，由容器提供组件的配置和服务提供者。
 */
public interface ComponentContext {

    <T> T getConfig(Class<T> type);

    <T> List<T> getProviders(Class<T> type);

    /**
     * 返回所有选择器都接受的第一个该类型的服务提供者。
     */
    <T> T getProvider(Class<T> type, List<ProviderSelector> selectors);
}
