package com.valvalio.dbcomponent;

import java.util.Map;

/**
 * Every getter returns a new, independent command. The single-argument overloads leave params
 * null.
 */
public class DataOperCmdFactory {

  /**
   * 获取一个select的命令
   * 
   * @param sqlRef
   * @return
   */
  public static DataOperCommand getSelectCmd(String sqlRef) {
    // A null map means the statement is run with no parameter object.
    return getSelectCmd(sqlRef, null);
  }

  /**
   * 获取一个select的命令
   * 
   * @param sqlRef
   * @param param
   * @return
   */
  public static DataOperCommand getSelectCmd(String sqlRef, Map<String, Object> param) {
    DataOperCommand cmd = new DataOperCommand();
    cmd.prepareSelect(sqlRef, param);
    return cmd;
  }

  /**
   * 获取一个insert的命令
   * 
   * @param sqlRef
   * @return
   */
  public static DataOperCommand getInsertCmd(String sqlRef) {
    return getInsertCmd(sqlRef, null);
  }

  /**
   * 获取一个insert的命令
   * 
   * @param sqlRef
   * @param param
   * @return
   */
  public static DataOperCommand getInsertCmd(String sqlRef, Map<String, Object> param) {
    DataOperCommand cmd = new DataOperCommand();
    cmd.prepareInsert(sqlRef, param);
    return cmd;
  }

  /**
   * 获取一个update的命令
   * 
   * @param sqlRef
   * @return
   */
  public static DataOperCommand getUpdateCmd(String sqlRef) {
    return getUpdateCmd(sqlRef, null);
  }

  /**
   * 获取一个update的命令
   * 
   * @param sqlRef
   * @param param
   * @return
   */
  public static DataOperCommand getUpdateCmd(String sqlRef, Map<String, Object> param) {
    DataOperCommand cmd = new DataOperCommand();
    cmd.prepareUpdate(sqlRef, param);
    return cmd;
  }

  /**
   * 获取一个delete的命令
   * 
   * @param sqlRef
   * @return
   */
  public static DataOperCommand getDeleteCmd(String sqlRef) {
    return getDeleteCmd(sqlRef, null);
  }

  /**
   * 获取一个delete的命令
   * 
   * @param sqlRef
   * @param param
   * @return
   */
  public static DataOperCommand getDeleteCmd(String sqlRef, Map<String, Object> param) {
    DataOperCommand cmd = new DataOperCommand();
    cmd.prepareDelete(sqlRef, param);
    return cmd;
  }
}
