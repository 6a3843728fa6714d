/*
 * Picks a callback index per method name: 0 for exactly insert, update or delete or any
 * select-prefixed name (selectById), else 1 (updateAll).
 */
package com.valvalio.dbcomponent;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.CallbackFilter;

class AutoSessionMethodFilter implements CallbackFilter {

  public int accept(Method method) {
    String methodName = method.getName();

    boolean needsSession =
        (methodName.equals("update") || methodName.equals("delete") || methodName.equals("insert") || methodName
            .indexOf("select") == 0);

    return (needsSession) ? 0 : 1;
  }

}
