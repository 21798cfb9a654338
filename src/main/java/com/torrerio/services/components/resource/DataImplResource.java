/*
 * Bare keys with no fields of their own, so each message's text lives in the resource bundle.
 */
package com.torrerio.services.components.resource;

/**
 * 数据组件的资源键，资源包为 com.torrerio.services.components.DataImplResource。
 */
public enum DataImplResource {
    CONSTRUCT_CONTEXT_NULL,
    NOTSUPPORTBATCHEDIT,
    DISPOSE_EXCEPTION,
    NOTEDITABLE,
    GETPROVIDER_NULL
}
