/*
 * Callback through which a component gets its ComponentContext after construction, as Example does
 * for the network analyst.
 */
package com.torrerio.services.components;

public interface ComponentContextAware {

    void setComponentContext(ComponentContext context);
}
