/*
 * One method, dispose, for releasing what an object holds.
 */
package com.torrerio.services.components.spi;

public interface Disposable {

    void dispose();
}
