/*
 * Wraps write commands against the master Redis server, and every method follows one pattern. It
 * borrows a connection from the shared RedisConn master pool, runs a single Jedis command, and
 * returns the connection in the finally block. A JedisException hands the connection back as
 * broken, nulls the local reference so it is not returned a second time, and logs the error. On
 * failure, methods returning a count give -1, methods returning a string give null, and void
 * methods return normally, so callers of set, mset, hmset or lrem cannot see that a write failed.
 */
package com.valvalio.rediscomponent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * @Description: REDIS主库操作
 */
public class WriteRedisOperator
{
    private static Logger logger = LoggerFactory.getLogger(WriteRedisOperator.class);

    private RedisConn redisConn = RedisConn.getInstance();
    
    /**
     * @todo 插入与更新一个简单的K-V数据对
     * @param key
     * @param value
     */
    public void set(String key, String value)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
            // SET replaces any existing value of the key, whatever its type.
            jedis.set(key, value);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 一次删除任意个key以及它们对应的数据集
     * @param keys
     * @return
     */
    public long del(String ... keys)
    {
    	Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Returns how many of the keys existed and were removed, so deleting a single missing
        	// key gives 0, while -1 means the call failed.
        	return jedis.del(keys);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return -1;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 批量设置多个K-V关系对
     * @param keysvalues "key1","value1","key2","value2"...
     */
    public void mset(String ... keysvalues)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Arguments alternate key and value. An odd count draws an error reply from Redis,
        	// which Jedis raises as a JedisException that is only logged here.
        	jedis.mset(keysvalues);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 批量设置一个hash数据集中的多个field
     * @param key 整个hash数据集的名称
     * @param value field与值的映射
     */
    public void hmset(String key, Map<String, String> value)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// All fields in the map are written in one command; fields of the hash that are not in
        	// the map are left as they are.
        	jedis.hmset(key, value);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 用于删除一个hash数据集结构中的多个field
     * @param key
     * @param fields
     */
    public long hdel(String key, String... fields)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Returns how many fields were removed; fields that did not exist are not counted.
        	return jedis.hdel(key, fields);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return -1;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 依次从队列左侧添加多个成员
     * @param key 列表名
     * @param values
     */
    public long lpush(String key, String ... values)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Values are pushed one at a time at the head, so lpush("q", "a", "b") on an empty
        	// list leaves "b" before "a" and returns the new length, 2.
        	return jedis.lpush(key, values);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return -1;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 依次从队列右侧添加多个成员
     * @param key 列表名
     * @param values
     */
    public long rpush(String key, String ... values)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Values are appended in argument order, so rpush("q", "a", "b") on an empty list
        	// leaves "a" before "b" and returns 2.
        	return jedis.rpush(key, values);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return -1;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 返回并删除队列中右侧的弹出成员
     * @param key 列表名
     * @return
     */
    public String rpop(String key)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Also null when the list is empty or missing, so null does not by itself mean the
        	// call failed.
        	return jedis.rpop(key);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 返回并删除队列中左侧的弹出成员
     * @param key 列表名
     * @return
     */
    public String lpop(String key)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	return jedis.lpop(key);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 用于对一个已存在的列表，进行自定义起始和结束位置的修剪
     * @param key 列表名
     * @param start
     * @param end
     * @return
     */
    public String ltrim(String key, long start, long end)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Jedis returns the status reply, "OK" on success, so null is seen only on the failure
        	// path.
        	return jedis.ltrim(key, start, end);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 从前向后（count>0）,从后向前（count<0）移除count个指定的value元素;（0：全部移除）
     * @param key 列表名
     * @param count
     * @param value
     */
    public void lrem(String key, long count, String value)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// The number of removed elements is not passed back to the caller.
        	jedis.lrem(key, count, value);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 向一个集合名里添加一个或多个元素
     * @param key 集合名
     * @param members
     * @return
     */
    public long sadd(String key, String... members)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Counts only members that were newly added, so adding "a" twice in one call, or
        	// adding an existing member, counts once or not at all.
        	return jedis.sadd(key, members);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return -1;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
    
    /**
     * @todo 删除一个集合名里面的一个或多个元素
     * @param key 集合名
     * @param members
     * @return
     */
    public long srem(String key, String... members)
    {
        Jedis jedis = redisConn.getMasterJedis();
        try
        {
        	// Counts only members that were present and removed; unknown members add nothing.
        	return jedis.srem(key, members);
        }
        catch (JedisException e)
        {
        	redisConn.closeMasterBrokenJedis(jedis);
        	jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return -1;
        }
        finally
        {
            redisConn.closeMasterJedis(jedis);
        }
    }
}
