/*
 * Tests the Redis write and read operators on a live server. Every key sits under the prefix P, so
 * the @Before step can find leftovers with a pattern and delete them. Each data type gets its own
 * test, which writes, reads back and removes values, checking the counts Redis returns. The last
 * test checks that calls on a key of the wrong type return a catch value (null or -1) and that
 * both connection pools keep serving afterward. It then fills each pool to maxActive to show that
 * one more borrow waits for a returned connection.
 */
package com.valvalio.rediscomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvalio.common.utils.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The Redis write and read operators on the local Redis, on keys under the prefix backend-test:
 */
public class RedisOperatorTest {
  private static final String P = "backend-test:";

  private final WriteRedisOperator write = new WriteRedisOperator();
  private final ReadRedisOperator read = new ReadRedisOperator();

  @Before
  public void deleteTestKeys() {
    // del is skipped when nothing matches, so it is never called with an empty key array.
    Set<String> keys = read.keys(P + "*");
    if (!keys.isEmpty())
      write.del(keys.toArray(new String[0]));
  }

  @Test
  public void stringsAndKeys() {
    write.set(P + "a", "1");
    write.mset(P + "b", "2", P + "c", "3");
    assertEquals("1", read.get(P + "a"));
    // A missing key yields null in its slot, so the result keeps the order of the requested keys.
    assertEquals(Arrays.asList("2", "3", null), read.mget(P + "b", P + "c", P + "none"));
    assertTrue(read.exists(P + "b"));
    assertEquals(new HashSet<String>(Arrays.asList(P + "a", P + "b", P + "c")), read.keys(P + "*"));
    // Only keys that existed are counted: a and b give 2, while none adds nothing.
    assertEquals(2, write.del(P + "a", P + "b", P + "none"));
    assertFalse(read.exists(P + "a"));
  }

  @Test
  public void hashes() {
    Map<String, String> hash = new HashMap<String, String>();
    hash.put("f1", "v1");
    hash.put("f2", "v2");
    write.hmset(P + "h", hash);
    // A missing field gives null at its position.
    assertEquals(Arrays.asList("v1", null), read.hmget(P + "h", "f1", "none"));
    assertEquals(hash, read.hgetAll(P + "h"));
    assertTrue(read.hexists(P + "h", "f2"));
    // Only the existing field f2 is counted, so the result is 1.
    assertEquals(1, write.hdel(P + "h", "f2", "none"));
    assertFalse(read.hexists(P + "h", "f2"));
  }

  @Test
  public void lists() {
    String key = P + "l";
    assertEquals(2, write.rpush(key, "b", "c"));
    // lpush puts a and then x at the head, so the list becomes x, a, b, c with length 4.
    assertEquals(4, write.lpush(key, "a", "x"));
    assertEquals(Arrays.asList("x", "a", "b", "c"), read.lrang(key, 0, -1));
    assertEquals("b", read.lindex(key, 2));
    assertEquals("x", write.lpop(key));
    assertEquals("c", write.rpop(key));
    // After both pops the list is a, b; pushing gives a, b, a, c, a, and lrem with count 0 removes
    // every "a", leaving b, c.
    write.rpush(key, "a", "c", "a");
    write.lrem(key, 0, "a");
    assertEquals(Arrays.asList("b", "c"), read.lrang(key, 0, -1));
    // Keeping index 1 through the end drops b, leaving only c.
    write.ltrim(key, 1, -1);
    assertEquals(1, read.llen(key));
    assertEquals("c", read.lindex(key, 0));
  }

  @Test
  public void sets() {
    // The repeated "a" is added once, so 2 members are new.
    assertEquals(2, write.sadd(P + "s", "a", "b", "a"));
    assertEquals(new HashSet<String>(Arrays.asList("a", "b")), read.smembers(P + "s"));
    assertTrue(read.sismember(P + "s", "a"));
    assertEquals(1, write.srem(P + "s", "a", "none"));
    assertFalse(read.sismember(P + "s", "a"));
    assertEquals(1, read.scard(P + "s"));
  }

  @Test
  public void wrongKindGivesCatchValueAndPoolsGoOnServing() throws Exception {
    String list = P + "wrong";
    write.rpush(list, "a");
    int maxActive = Integer.parseInt(PropertiesUtil.getValue("redis.pool.maxActive"));
    // Runs maxActive + 1 times, one more than the pool limit, so a connection kept back by each
    // failing call would exhaust a pool before the loop ends.
    for (int i = 0; i <= maxActive; i++) {
      assertNull(read.get(list));
      assertEquals(-1, write.sadd(list, "m"));
    }
    write.set(P + "ok", "fine");
    assertEquals("fine", read.get(P + "ok"));
    // The failed sadd calls left the list with its single element.
    assertEquals(1, read.llen(list));
    assertFullPoolWaitsForReturn(true, maxActive);
    assertFullPoolWaitsForReturn(false, maxActive);
  }

  /** With maxActive connections out, one more borrow waits until another thread returns one. */
  private void assertFullPoolWaitsForReturn(final boolean master, int maxActive) throws Exception {
    final RedisConn conn = RedisConn.getInstance();
    List<Jedis> held = new ArrayList<Jedis>();
    for (int i = 0; i < maxActive; i++)
      held.add(master ? conn.getMasterJedis() : conn.getSlaveJedis());
    // A one-element array lets the anonymous thread hand back its result, since captured locals
    // must be final.
    final Jedis[] extra = new Jedis[1];
    Thread borrower = new Thread() {
      public void run() {
        extra[0] = master ? conn.getMasterJedis() : conn.getSlaveJedis();
      }
    };
    borrower.start();
    // If the borrower is still alive after the pause, its borrow is blocked on the full pool.
    Thread.sleep(300);
    assertTrue("borrowed beyond maxActive", borrower.isAlive());
    // Returning the held connections frees a slot, and join then waits for the borrower to get it.
    for (Jedis jedis : held)
      giveBack(conn, master, jedis);
    borrower.join();
    assertNotNull("no connection after a return", extra[0]);
    // The extra connection is returned too, so the pool is full again afterward.
    giveBack(conn, master, extra[0]);
  }

  /**
   * Each connection goes back to the pool it came from.
   */
  private void giveBack(RedisConn conn, boolean master, Jedis jedis) {
    if (master)
      conn.closeMasterJedis(jedis);
    else
      conn.closeSlaveJedis(jedis);
  }
}
