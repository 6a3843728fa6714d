/*
 * Builds cglib proxy subclasses, for callers that want only some methods of a class intercepted.
 */
package com.valvalio.common.utils;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.NoOp;

public class CglibUtil {

  /**
   * 创建clazz子类的代理对象：filter返回0的方法交给interceptor，返回1的方法直接调用父类
   * 
   * @param clazz
   * @param interceptor
   * @param filter
   * @return
   */
  public static Object newProxyInstance(Class<?> clazz, MethodInterceptor interceptor,
      CallbackFilter filter) {
    Enhancer enhancer = new Enhancer();
    enhancer.setSuperclass(clazz);
    // The order of this array sets the indexes that the filter returns; swapping the entries would
    // send the filtered methods to NoOp and all other methods to the interceptor.
    enhancer.setCallbacks(new Callback[] {interceptor, NoOp.INSTANCE});
    enhancer.setCallbackFilter(filter);
    // create() calls the no-argument constructor of the superclass, so clazz needs one and cannot
    // be final.
    return enhancer.create();
  }
}
