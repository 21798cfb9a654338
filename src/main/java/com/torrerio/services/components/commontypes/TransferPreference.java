/*
 * Four constants for the preferred kind of vehicle, or none.
 */
package com.torrerio.services.components.commontypes;

/**
 * 公交换乘的乘车偏好。
 */
public enum TransferPreference {
    NONE, BUS, SUBWAY, NO_SUBWAY
}
