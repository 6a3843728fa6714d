/*
 * Tests the MyBatis-based database layer against a live table. Before each test the table is
 * created and emptied through a shared EasySession. Small helpers build parameter maps and read
 * names and row counts back. Each test then writes through one access style (EasySession, command
 * lists, AutoSession) and checks the rows through those helpers. The factory test sets a system
 * property and clears it in a finally block so other tests never run in DEV mode.
 */
package com.valvalio.dbcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Session factories, EasySession, command batches, AutoSession and mapper files on the local MariaDB,
 * with jqls/animal.jql and mappers/animal_table.xml of the test classpath.
 */
public class DbComponentTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private EasySession session;

  @Before
  public void emptyTable() throws Exception {
    session = SessionFactoryUtil.getEasySession();
    // Create runs before clear because the clear statement needs the table to exist; both commit
    // on their own, so each test starts from an empty table.
    session.updateAutoCommit("animal_table.create", null);
    session.deleteAutoCommit("animal_table.clear", null);
  }

  /**
   * Statements that only need an id get a null name and 0 legs.
   */
  private static Map<String, Object> animal(int id, String name, int legs) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("id", id);
    map.put("name", name);
    map.put("legs", legs);
    return map;
  }

  /**
   * Returns null when no row matches, which lets tests assert deletions and rollbacks.
   */
  private Object nameOf(int id) {
    Map<String, Object> row = session.selectOneAutoClose("animal.get", animal(id, null, 0));
    return row == null ? null : row.get("name");
  }

  private long count() {
    Map<String, Object> row = session.selectOneAutoClose("animal.countAll");
    // Cast through Number so any numeric type the driver returns for the count converts to long.
    return ((Number) row.get("n")).longValue();
  }

  @Test
  public void factoriesAreCachedPerKeyExceptInDevMode() throws Exception {
    SqlSessionFactory factory = SessionFactoryUtil.getSessionFactory();
    // The default factory uses the "sop" environment, and the null, empty and "sop" keys all
    // return that same cached instance.
    assertEquals("sop", factory.getConfiguration().getEnvironment().getId());
    assertSame(factory, SessionFactoryUtil.getSessionFactory(null));
    assertSame(factory, SessionFactoryUtil.getSessionFactory(""));
    assertSame(factory, SessionFactoryUtil.getSessionFactory("sop"));

    System.setProperty("MYBATIS_WORK_MODE", "DEV");
    try {
      SqlSessionFactory dev = SessionFactoryUtil.getSessionFactory("dev");
      assertNotSame(dev, SessionFactoryUtil.getSessionFactory("dev"));
      assertTrue(dev.getConfiguration().hasStatement("animal.get"));
      assertSame(factory, SessionFactoryUtil.getSessionFactory());
    } finally {
      // Cleared in finally so a failed assertion cannot leave DEV mode on for later tests.
      System.clearProperty("MYBATIS_WORK_MODE");
    }
    // Once DEV mode is off, "dev" is cached like any other key.
    assertSame(SessionFactoryUtil.getSessionFactory("dev"), SessionFactoryUtil.getSessionFactory("dev"));
  }

  @Test
  public void easySessionCommitsEachWrite() {
    assertEquals(1, session.insertAutoCommit("animal.add", animal(1, "cat", 4)));
    assertEquals(1, session.insertAutoCommit("animal.add", animal(2, "bird", 2)));
    assertEquals(1, session.updateAutoCommit("animal.rename", animal(1, "tiger", 4)));
    assertEquals(1, session.deleteAutoCommit("animal.remove", animal(2, null, 0)));

    assertEquals("tiger", nameOf(1));
    // A minimum of 0 legs matches every remaining row, and only the tiger is left.
    List<Map<String, Object>> rows = session.selectAutoClose("animal.byMinLegs", animal(0, null, 0));
    assertEquals(1, rows.size());
    assertEquals(1L, count());
  }

  @Test
  public void commandsCommitTogetherOrNotAtAll() {
    // The select sits in the same list as the writes; all four run in one call and commit
    // together, leaving 2 rows with id 2 renamed to wolf.
    session.execDataOperCommand(Arrays.asList(
        DataOperCmdFactory.getInsertCmd("animal.add", animal(1, "cat", 4)),
        DataOperCmdFactory.getInsertCmd("animal.add", animal(2, "dog", 4)),
        DataOperCmdFactory.getUpdateCmd("animal.rename", animal(2, "wolf", 4)),
        DataOperCmdFactory.getSelectCmd("animal.countAll")));
    assertEquals(2L, count());
    assertEquals("wolf", nameOf(2));

    try {
      session.execDataOperCommand(Arrays.asList(
          DataOperCmdFactory.getDeleteCmd("animal.remove", animal(1, null, 0)),
          DataOperCmdFactory.getInsertCmd("animal.add", animal(3, "ant", 6)),
          DataOperCmdFactory.getInsertCmd("animal.add", animal(2, "twin", 4))));
      fail("a duplicate key must reach the caller");
    } catch (PersistenceException expected) {
      // the whole list is rolled back
    }
    assertEquals("cat", nameOf(1));
    assertNull(nameOf(3));

    // Single-command overload: removing cat leaves only wolf, so the count is 1.
    session.execDataOperCommand(DataOperCmdFactory.getDeleteCmd("animal.remove", animal(1, null, 0)));
    assertEquals(1L, count());
  }

  @Test
  public void autoSessionCommitsWritesAndSwallowsFailures() throws Exception {
    // AutoSession commits each write by itself, so nameOf on the shared EasySession sees the
    // change at once.
    AutoSession auto = SessionFactoryUtil.getAutoSession();
    assertEquals(1, auto.insert("animal.add", animal(1, "cat", 4)));
    assertEquals(1, auto.update("animal.rename", animal(1, "lion", 4)));
    assertEquals("lion", nameOf(1));
    Map<String, Object> row = auto.selectOne("animal.get", animal(1, null, 0));
    assertEquals("lion", row.get("name"));
    // A minimum of 4 legs still matches the lion.
    assertEquals(1, auto.selectList("animal.byMinLegs", animal(0, null, 4)).size());
    assertEquals(1, auto.delete("animal.remove", animal(1, null, 0)));
    assertEquals(0L, count());

    // An unknown statement id gives 0 for a write and null for selectOne instead of throwing, and
    // nothing is written.
    assertEquals(0, auto.insert("animal.missing", animal(1, "cat", 4)));
    assertNull(auto.selectOne("animal.missing", null));
    assertEquals(0L, count());
  }

  @Test
  public void mapperFilesLoadFromClasspathAndFromAnyFolder() throws Exception {
    // The table mapper from the classpath is already registered in the default factory.
    assertTrue(SessionFactoryUtil.getSessionFactory().getConfiguration().hasStatement("animal_table.clear"));

    File file = new File(folder.newFolder("elsewhere"), "outside.xml");
    Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
        + "<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">"
        + "<mapper namespace=\"outside\"><select id=\"one\" resultType=\"int\">select 1</select></mapper>")
        .getBytes(StandardCharsets.UTF_8));
    Configuration configuration = new Configuration();
    // Loads a mapper file that lies outside the classpath into a fresh Configuration.
    MapperBuilder.XmlMapperBuild(configuration, file);
    assertTrue(configuration.hasStatement("outside.one"));
  }
}
