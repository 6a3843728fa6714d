/*
 * Checks that the animal .jql file is parsed into statement SQL that keeps :name parameters. It
 * also checks that toXml turns those parameters into MyBatis #{name} placeholders inside insert,
 * update, delete or select tags. Finally it checks that the default session factory serves every
 * statement of that namespace. A second test shows that colons not starting a parameter name are
 * left untouched.
 */
package com.valvalio.jql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvalio.dbcomponent.SessionFactoryUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.ibatis.session.Configuration;
import org.junit.Test;

/**
 * jqls/animal.jql of the test classpath as a virtual mapper.
 */
public class JqlTest {

  @Test
  public void jqlFileBecomesServedMapper() throws Exception {
    JqlMapper jql = null;
    for (JqlMapper mapper : JqlFileLoader.scanJqlByFiles())
      if ("animal".equals(mapper.getNamespace()))
        jql = mapper;

    Map<String, String> sql = jql.getSqlMap();
    assertEquals(new HashSet<String>(Arrays.asList("add", "rename", "remove", "get", "byMinLegs", "countAll")),
        sql.keySet());
    assertEquals("insert into test_animal (id, name, legs) values (:id, :name, :legs)", sql.get("add"));
    assertEquals("update test_animal set name = :name where id = :id", sql.get("rename"));
    assertEquals("select id, name, legs from test_animal where legs >= :legs order by id", sql.get("byMinLegs"));

    String xml = jql.toXml();
    assertTrue(xml.contains("<mapper namespace=\"animal\">"));
    assertTrue(xml.contains("values (#{id}, #{name}, #{legs})"));
    assertFalse(xml.contains(":name"));
    // Each statement id maps to the tag of its SQL kind: add to insert, rename to update, remove
    // to delete, get to select.
    for (String tag : new String[] {"<insert id=\"add\"", "<update id=\"rename\"", "<delete id=\"remove\"",
        "<select id=\"get\""})
      assertTrue(tag, xml.contains(tag));

    Configuration served = SessionFactoryUtil.getSessionFactory().getConfiguration();
    for (String key : sql.keySet())
      assertTrue(key, served.hasStatement("animal." + key));
  }

  @Test
  public void colonsThatNameNoParameterStay() {
    JqlMapper jql = new JqlMapper();
    jql.setNamespace("times");
    // The colons inside the quoted time and the ::time cast must survive; only :id becomes #{id}.
    jql.append("at", "select * from t where at = '12:30:00'::time and id = :id");
    assertTrue(jql.toXml().contains("where at = '12:30:00'::time and id = #{id}"));
  }
}
