/*
 * Runs a demo of the back end: it gets an EasySession, then calls mapped statements by id to
 * create a table, clear the pets, add two pets and list them, and finally writes one Redis key and
 * reads it back.
 */
import com.valvalio.dbcomponent.EasySession;
import com.valvalio.dbcomponent.SessionFactoryUtil;
import com.valvalio.rediscomponent.ReadRedisOperator;
import com.valvalio.rediscomponent.WriteRedisOperator;

import java.util.HashMap;
import java.util.Map;

/**
 * Back end's example: two rows through EasySession and one Redis key. The run command is in README.md.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    EasySession session = SessionFactoryUtil.getEasySession();
    session.updateAutoCommit("example_table.create", null);
    session.deleteAutoCommit("pet.clear", null);
    session.insertAutoCommit("pet.add", pet("Tom", "cat"));
    session.insertAutoCommit("pet.add", pet("Rex", "dog"));
    for (Object row : session.selectAutoClose("pet.list"))
      System.out.println("row: " + row);

    new WriteRedisOperator().set("example:greeting", "hello from Back end");
    System.out.println("redis example:greeting = " + new ReadRedisOperator().get("example:greeting"));
  }

  /**
   * Builds the parameter map for the pet.add statement, so the statement sees the two values under
   * the keys name and kind.
   */
  private static Map<String, Object> pet(String name, String kind) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("name", name);
    map.put("kind", kind);
    return map;
  }
}
