package com.torrerio.services.stubs;

import java.util.ArrayList;
import java.util.List;

import com.torrerio.services.components.ComponentContext;
import com.torrerio.services.components.spi.ProviderContext;
import com.torrerio.services.components.spi.ProviderSelector;

/**
 * Stand-in for the service container that loads components and providers (a host that is not rebuilt here):
 * it holds the configs and providers handed to it and serves them as the ComponentContext of a component and
 * the ProviderContext of a provider.
 */
public class StubContainer implements ComponentContext, ProviderContext {

    private final List<Object> configs = new ArrayList<Object>();
    private final List<Object> providers = new ArrayList<Object>();

    public StubContainer config(Object config) {
        configs.add(config);
        return this;
    }

    public StubContainer provider(Object provider) {
        providers.add(provider);
        return this;
    }

    @Override
    public <T> T getConfig(Class<T> type) {
        for (Object config : configs) {
            if (type.isInstance(config)) {
                return type.cast(config);
            }
        }
        return null;
    }

    @Override
    public <T> List<T> getProviders(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Object provider : providers) {
            if (type.isInstance(provider)) {
                result.add(type.cast(provider));
            }
        }
        return result;
    }

    @Override
    public <T> T getProvider(Class<T> type, List<ProviderSelector> selectors) {
        for (T provider : getProviders(type)) {
            boolean accepted = true;
            for (ProviderSelector selector : selectors == null ? new ArrayList<ProviderSelector>() : selectors) {
                accepted &= selector.select(provider);
            }
            if (accepted) {
                return provider;
            }
        }
        return null;
    }
}
