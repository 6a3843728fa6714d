/*
 * Runs MyBatis statements with one short-lived SqlSession per call, taken from the held
 * SqlSessionFactory and closed in a finally block. Select helpers only read; insert, update and
 * delete helpers commit before closing. The command methods send DataOperCommand objects through a
 * private switch, so a list of commands shares one session and one commit.
 */
package com.valvalio.dbcomponent;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class EasySession {

  /**
   * Replacing it with the setter affects only sessions opened afterwards, since every helper calls
   * getOpenSession at use time.
   */
  private SqlSessionFactory sqlSessionFactory;

  public EasySession(SqlSessionFactory factory) {
    this.sqlSessionFactory = factory;
  }

  public SqlSessionFactory getSqlSessionFactory() {
    return sqlSessionFactory;
  }

  public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
    this.sqlSessionFactory = sqlSessionFactory;
  }

  /**
   * 获取一个新的SqlSession
   * 
   * @return
   */
  public SqlSession getOpenSession() {
    // Each call yields a new session; callers that use it directly must close it.
    return sqlSessionFactory.openSession();
  }

  /**
   * 执行select，自动打开、关闭SqlSession
   * 
   * @param selectKey
   * @return
   */
  public <T> T selectOneAutoClose(String selectKey) {
    T obj = null;
    SqlSession oneSession = getOpenSession();
    try {
      // MyBatis selectOne throws if the statement returns more than one row; the session is still
      // closed.
      obj = oneSession.selectOne(selectKey);
    } finally {
      oneSession.close();
    }
    return obj;
  }

  /**
   * 执行select，自动打开、关闭SqlSession
   * 
   * @param selectKey
   * @param map
   * @return
   */
  public <T> T selectOneAutoClose(String selectKey, Object map) {
    T obj = null;
    SqlSession oneSession = getOpenSession();
    try {
      obj = oneSession.selectOne(selectKey, map);
    } finally {
      oneSession.close();
    }
    return obj;
  }

  /**
   * 执行select，自动打开、关闭SqlSession
   * 
   * @param selectKey
   * @return
   */
  public <E> List<E> selectAutoClose(String selectKey) {
    List<E> list = null;
    SqlSession oneSession = getOpenSession();
    try {
      list = oneSession.selectList(selectKey);
    } finally {
      oneSession.close();
    }
    return list;
  }

  /**
   * 执行select，自动打开、关闭SqlSession
   * 
   * @param selectKey
   * @param map
   * @return
   */
  public <E> List<E> selectAutoClose(String selectKey, Object map) {
    List<E> list = null;
    SqlSession oneSession = getOpenSession();
    try {
      list = oneSession.selectList(selectKey, map);
    } finally {
      oneSession.close();
    }
    return list;
  }

  /**
   * 执行insert语句，并自动提交、关闭SqlSession
   * 
   * @param insertKey
   * @param map
   * @return
   */
  public int insertAutoCommit(String insertKey, Object map) {
    int count = 0;
    SqlSession oneSession = getOpenSession();
    try {
      count = oneSession.insert(insertKey, map);
      // Commit runs only if the insert returned normally; on an exception the session is closed
      // without it and the exception propagates.
      oneSession.commit();
    } finally {
      oneSession.close();
    }
    return count;
  }

  /**
   * 执行PL/SQL，并自动提交、关闭SqlSession
   * 
   * @param updateKey
   * @param map
   */
  public int updateAutoCommit(String updateKey, Object map) {
    int count = 0;
    SqlSession oneSession = getOpenSession();
    try {
      count = oneSession.update(updateKey, map);
      oneSession.commit();
    } finally {
      oneSession.close();
    }
    return count;
  }

  /**
   * 执行PL/SQL，并自动提交、关闭SqlSession
   * 
   * @param deleteKey
   * @param map
   */
  public int deleteAutoCommit(String deleteKey, Object map) {
    int count = 0;
    SqlSession oneSession = getOpenSession();
    try {
      count = oneSession.delete(deleteKey, map);
      oneSession.commit();
    } finally {
      oneSession.close();
    }
    return count;
  }

  /**
   * 执行多个新增/修改/删除/查询 操作
   * 
   * @param commandList
   */
  public void execDataOperCommand(List<DataOperCommand> commandList) {
    // All commands run in this one session and are committed together once at the end; if any
    // command throws, the commit is skipped and the close still runs. An empty list opens, commits
    // and closes without executing anything.
    SqlSession session = this.getOpenSession();
    try {
      for (DataOperCommand command : commandList)
        execDataOperCommand(session, command);
      session.commit();
    } finally {
      session.close();
    }

  }

  /**
   * 执行单个新增/修改/删除/查询 操作
   * 
   * @param command
   */
  public void execDataOperCommand(DataOperCommand command) {
    SqlSession session = this.getOpenSession();
    try {
      execDataOperCommand(session, command);
      session.commit();
    } finally {
      session.close();
    }
  }

  /**
   * 执行单个新增/修改/删除/查询 操作 (内部使用,依赖于外部提交事件)
   * 
   * @param session
   * @param command
   */
  private void execDataOperCommand(SqlSession session, DataOperCommand command) {
    // A command never prepared has a null type, and switching on a null enum throws
    // NullPointerException.
    switch (command.getDataOperateType()) {
      case INSERT:
        session.insert(command.getSqlRef(), command.getParams());
        break;
      case UPDATE:
        session.update(command.getSqlRef(), command.getParams());
        break;
      case DELETE:
        session.delete(command.getSqlRef(), command.getParams());
        break;
      case SELECT:
        // The selected rows are discarded; a SELECT command only runs the query inside the shared
        // session.
        session.selectList(command.getSqlRef(), command.getParams());
        break;
      default:
        break;
    }
  }
}
