/*
 * Builds and caches one MyBatis SqlSessionFactory per environment key and hands out session
 * wrappers built on it. A null or empty key means the sop environment. Building reads
 * SysSqlMapConfig.xml, selects the environment by key, then loads JQL mappers and XML mapper files
 * into the new configuration. getAutoSession and getEasySession both call getSessionFactory first
 * and wrap its result.
 */
package com.valvalio.dbcomponent;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionFactoryUtil {
  private static Logger logger = LoggerFactory.getLogger(SessionFactoryUtil.class);

  /**
   * Filled only by init and only outside DEV mode; no entry is ever removed.
   */
  private static final ConcurrentHashMap<String, SqlSessionFactory> factoryMaps =
      new ConcurrentHashMap<String, SqlSessionFactory>();

  private static final String sysResource = "SysSqlMapConfig.xml";
  private static final String dbName = "sop";
  /**
   * Held across both lookup and init, so outside DEV mode concurrent first calls for a key build
   * its factory only once.
   */
  private static final ReentrantLock lock = new ReentrantLock(false);
  private static final String KEY_MYBATIS_WORK_MODE = "MYBATIS_WORK_MODE";
  private static final String VAL_MYBATIS_WORK_MODE_DEV = "DEV";

  /**
   * 获取DB所有的Session
   * 
   * @return
   * @throws Exception
   */
  public static SqlSessionFactory getSessionFactory() throws Exception {
    return getSessionFactory(dbName);
  }

  /**
   * 获取DB相应的 集群的Session
   * 
   * @param key
   * @return
   * @throws Exception
   */
  public static SqlSessionFactory getSessionFactory(String key) throws Exception {
    lock.lock();
    try {
      SqlSessionFactory factory = null;
      if (key == null || "".equals(key))
        key = dbName;
      // With MYBATIS_WORK_MODE=DEV nothing is cached, so every call rebuilds the factory and
      // rereads all mappers.
      if (!factoryMaps.containsKey(key)) {
        factory = init(key);
      } else {
        factory = factoryMaps.get(key);
      }
      return factory;
    } finally {
      lock.unlock();
    }
  }

  /**
   * 获取默认动态实现的 SqlSession 类型
   * 
   * @return
   * @throws Exception
   */
  public static AutoSession getAutoSession() throws Exception {
    return getAutoSession(null);
  }

  /**
   * 获取相应DB的 SqlSession动态代理类
   * 
   * @param key
   * @return
   * @throws Exception
   */
  public static AutoSession getAutoSession(String key) throws Exception {
    SqlSessionFactory factory = getSessionFactory(key);
    // The proxy comes from AutoSessionMethodInterceptor; the factory is set right after creation,
    // before any proxied call.
    AutoSession session = AutoSessionMethodInterceptor.newProxyInstance(AutoSession.class);
    session.setSqlSessionFactory(factory);
    return session;
  }

  /**
   * 获取默认的自定义的easySession
   * 
   * @return
   * @throws Exception
   */
  public static EasySession getEasySession() throws Exception {
    return getEasySession(null);
  }

  /**
   * 获取相应DB的 自定义的easySession
   * 
   * @param key
   * @return
   * @throws Exception
   */
  public static EasySession getEasySession(String key) throws Exception {
    SqlSessionFactory factory = getSessionFactory(key);
    EasySession easySession = new EasySession(factory);
    return easySession;
  }

  /**
   * 配置初始化，创建SqlSessionFactory
   */
  private static SqlSessionFactory init(String key) throws Exception {
    SqlSessionFactory factory = null;
    InputStream in = null;
    try {
      in = getDefaultClassLoader().getResourceAsStream(sysResource);
      // The key doubles as the MyBatis environment id, so key sop picks the environment with id
      // sop in the config file.
      factory = new SqlSessionFactoryBuilder().build(in, key);
      MapperBuilder.JqlMapperBuild(factory.getConfiguration());
      MapperBuilder.XmlMapperBuild(factory.getConfiguration());
      // The comparison ignores case, so dev and Dev also skip caching.
      if (VAL_MYBATIS_WORK_MODE_DEV.equalsIgnoreCase(System.getProperty(KEY_MYBATIS_WORK_MODE))) {
        // 如果是开发模式，将不缓存 SessionFactory
        logger.info("开发模式，不缓存SessionFactory");
      } else {
        factoryMaps.put(key, factory);

      }
    } finally {
      if (in != null) {
        in.close();
      }
    }

    return factory;
  }

  /**
   * 提供类加载器
   * 
   * @return
   */
  public static ClassLoader getDefaultClassLoader() {
    ClassLoader cl = null;
    try {
      // The context loader is tried first; a null result or an exception falls back to the loader
      // that loaded this class.
      cl = Thread.currentThread().getContextClassLoader();
    } catch (Exception ex) {
      logger.error("", ex);
    }
    if (cl == null) {
      // No thread context class loader -> use class loader of this class.
      cl = SessionFactoryUtil.class.getClassLoader();
    }
    return cl;
  }
}
