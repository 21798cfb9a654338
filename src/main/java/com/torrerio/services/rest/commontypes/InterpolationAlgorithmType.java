/*
 * The constant names are sent as they stand, so renaming one changes the value sent.
 */
package com.torrerio.services.rest.commontypes;

/**
 * 克吕金插值的算法类型，以名称传给 REST 服务。
 */
public enum InterpolationAlgorithmType {
    SimpleKriging, UniversalKriging, KRIGING
}
