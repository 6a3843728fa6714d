/*
 * Wraps one MyBatis SqlSession at a time, opened from the injected factory, and forwards calls to
 * it by statement id. setSqlSessionFactory must run before openSession, and openSession must run
 * before any data method; otherwise the null field causes a NullPointerException.
 */
package com.valvalio.dbcomponent;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * 由 AutoSessionMethodInterceptor 代理的Session： 每次insert/update/delete/select*调用前打开SqlSession，
 * 之后自动提交（insert/update/delete）并关闭
 */
public class AutoSession {

  private SqlSessionFactory sqlSessionFactory;
  private SqlSession sqlSession;

  public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
    this.sqlSessionFactory = sqlSessionFactory;
  }

  public void openSession() {
    // The no-argument openSession gives a session without auto-commit, so writes last only after
    // commit().
    sqlSession = sqlSessionFactory.openSession();
  }

  public void commit() {
    sqlSession.commit();
  }

  public void close() {
    // The null check lets close be called twice; clearing the field makes data calls fail until
    // openSession runs again.
    if (sqlSession != null) {
      sqlSession.close();
      sqlSession = null;
    }
  }

  public int insert(String statement, Object parameter) {
    return sqlSession.insert(statement, parameter);
  }

  public int update(String statement, Object parameter) {
    return sqlSession.update(statement, parameter);
  }

  public int delete(String statement, Object parameter) {
    return sqlSession.delete(statement, parameter);
  }

  public <T> T selectOne(String statement, Object parameter) {
    // MyBatis throws if the statement returns more than one row.
    return sqlSession.selectOne(statement, parameter);
  }

  public <E> List<E> selectList(String statement, Object parameter) {
    return sqlSession.selectList(statement, parameter);
  }
}
