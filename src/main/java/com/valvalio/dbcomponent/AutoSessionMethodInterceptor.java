/*
 * Wraps each routed call on an AutoSession proxy in its own session cycle: it opens a session,
 * runs the superclass method, commits only after exact insert, update or delete, and closes in
 * finally. newProxyInstance pairs this interceptor with AutoSessionMethodFilter, which chooses the
 * callback index by method name.
 */
package com.valvalio.dbcomponent;

import com.valvalio.common.utils.CglibUtil;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSessionMethodInterceptor implements MethodInterceptor {

  private Logger logger = LoggerFactory.getLogger(AutoSessionMethodInterceptor.class);

  public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
      throws Throwable {
    Object rspObj = null;

    AutoSession autoSession = (AutoSession) obj;
    try {
      autoSession.openSession();
      rspObj = proxy.invokeSuper(obj, args);
      String methodName = method.getName();
      // Select-prefixed methods reach here too, but they are only opened and closed, never
      // committed.
      if ("update".equals(methodName) || "insert".equals(methodName) || "delete".equals(methodName)) {
        logger.debug("自动提交，方法名：" + methodName);
        autoSession.commit();
      }
    } catch (Exception ex) {
      logger.error("AutoSession执行失败", ex);
    } finally {
      autoSession.close();
    }

    return rspObj;
  }

  public static <T> T newProxyInstance(Class<T> clazz) {
    return (T) CglibUtil.newProxyInstance(clazz, new AutoSessionMethodInterceptor(),
        new AutoSessionMethodFilter());
  }
}
