package com.torrerio.services.components.commontypes;

/**
 * 要素删除方式：按 ID 或按 SQL 查询参数。
 */
public enum DeleteMode {
    IDS,
    SQL
}
