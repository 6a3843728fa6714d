/*
 * Holds one data operation to run later: a statement reference, an operation type and a parameter
 * map. Each prepare method sets the type and then stores the reference and map, overwriting
 * whatever an earlier prepare call left. The one-argument overloads pass a null map. EasySession
 * reads the three fields back and switches on the type, so a command built with the bare
 * constructor and never prepared has a null type.
 */
package com.valvalio.dbcomponent;

import java.io.Serializable;
import java.util.Map;

public class DataOperCommand implements Serializable {

  private static final long serialVersionUID = 9096977102295347345L;

  /**
   * Statement id passed unchanged to the SqlSession call that the type selects.
   */
  private String sqlRef;
  private DataOperateType dataOperateType;
  private Map<String, Object> params;

  public DataOperCommand() {
    // empty construct
  }

  /**
   * Shared tail of every prepare method; the map is stored as the same reference, so later changes
   * by the caller show up in the command.
   */
  private void prepareParams(String sqlRef, Map<String, Object> params) {
    setSqlRef(sqlRef);
    setParams(params);
  }

  /**
   * 准备一个select操作的参数
   * 
   * @param sqlRef
   */
  public void prepareSelect(String sqlRef) {
    this.prepareSelect(sqlRef, null);
  }

  /**
   * 准备一个select操作的参数
   * 
   * @param sqlRef
   * @param params
   */
  public void prepareSelect(String sqlRef, Map<String, Object> params) {
    setDataOperateType(DataOperateType.SELECT);
    this.prepareParams(sqlRef, params);
  }

  /**
   * 准备一个update操作的参数
   * 
   * @param sqlRef
   */
  public void prepareUpdate(String sqlRef) {
    this.prepareUpdate(sqlRef, null);
  }

  /**
   * 准备一个update操作的参数
   * 
   * @param sqlRef
   * @param params
   */
  public void prepareUpdate(String sqlRef, Map<String, Object> params) {
    setDataOperateType(DataOperateType.UPDATE);
    this.prepareParams(sqlRef, params);
  }

  /**
   * 准备一个insert操作的参数
   * 
   * @param sqlRef
   */
  public void prepareInsert(String sqlRef) {
    this.prepareInsert(sqlRef, null);
  }

  /**
   * 准备一个insert操作的参数
   * 
   * @param sqlRef
   * @param params
   */
  public void prepareInsert(String sqlRef, Map<String, Object> params) {
    setDataOperateType(DataOperateType.INSERT);
    this.prepareParams(sqlRef, params);
  }

  /**
   * 准备一个delete操作的参数
   * 
   * @param sqlRef
   */
  public void prepareDelete(String sqlRef) {
    this.prepareDelete(sqlRef, null);
  }

  /**
   * 准备一个delete操作的参数
   * 
   * @param sqlRef
   * @param params
   */
  public void prepareDelete(String sqlRef, Map<String, Object> params) {
    setDataOperateType(DataOperateType.DELETE);
    this.prepareParams(sqlRef, params);
  }

  public String getSqlRef() {
    return sqlRef;
  }

  public void setSqlRef(String sqlRef) {
    this.sqlRef = sqlRef;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  public void setParams(Map<String, Object> params) {
    this.params = params;
  }

  public DataOperateType getDataOperateType() {
    return dataOperateType;
  }

  public void setDataOperateType(DataOperateType dataOperateType) {
    this.dataOperateType = dataOperateType;
  }

}
