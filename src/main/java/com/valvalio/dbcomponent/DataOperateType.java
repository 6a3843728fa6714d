/*
 * Names one read operation and three write operations.
 */
package com.valvalio.dbcomponent;

/**
 * DataOperCommand的操作类型
 */
public enum DataOperateType {
  SELECT, INSERT, UPDATE, DELETE
}
