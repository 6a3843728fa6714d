/*
 * Wraps read-only Redis commands against the slave server. Each method borrows a connection from
 * the shared RedisConn slave pool, runs one Jedis command and returns its result, and the finally
 * block gives the connection back. On a JedisException the connection is handed back as broken and
 * the local reference is nulled, so the finally block skips the normal return. The error is then
 * logged and a fallback value is returned instead of throwing. Other exception types are not
 * caught, but they still pass through the finally block.
 */
package com.valvalio.rediscomponent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * @Description: REDIS从库读操作
 */
public class ReadRedisOperator
{
    private static Logger logger = LoggerFactory.getLogger(ReadRedisOperator.class);

    /**
     * Every operator instance shares the same singleton and therefore the same pools.
     */
    private RedisConn redisConn = RedisConn.getInstance();
    
    public boolean exists(String key){
    	Jedis jedis = redisConn.getSlaveJedis();
    	try{
    		return jedis.exists(key);
    	}catch (JedisException e) {
    		// Marking the connection broken makes the pool discard it instead of giving a failed
    		// socket to the next caller.
    		redisConn.closeSlaveBrokenJedis(jedis);
    		// Without this, the finally block would also return the same connection as healthy.
    		jedis = null;
    		e.printStackTrace();
    		logger.error(e.getMessage());
    		// On failure this gives false, the same answer as for a key that does not exist.
    		return false;
    	}finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }

    public Set<String> keys(String pattern){
    	Jedis jedis = redisConn.getSlaveJedis();
    	try{
    		// KEYS matches the pattern against the whole keyspace on the server in a single call.
    		return jedis.keys(pattern);
    	}catch (JedisException e) {
    		redisConn.closeSlaveBrokenJedis(jedis);
    		jedis = null;
    		e.printStackTrace();
    		logger.error(e.getMessage());
    		// null on failure lets callers tell an error apart from an empty result set.
    		return null;
    	}finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    /**
     * @todo 获取一个普通的K-V对数据
     * @param key
     * @return
     */
    public String get(String key)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            // Jedis returns null for a missing key, so null here means either a missing key or a
            // failed call.
            return jedis.get(key);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo 批量一次获取多个K-V的value值
     * @param keys
     * @return
     */
    public List<String> mget(String ... keys)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            // The list holds one entry per key in argument order, with null for each missing key.
            return jedis.mget(keys);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo hash数据集中，判断给出的field是否存在
     * @param key 整个hash数据集的名称
     * @param field
     * @return
     */
    public boolean hexists(String key, String field)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            // false covers both a missing field and a failed call.
            return jedis.hexists(key, field);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return false;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    public Map<String,String> hgetAll(String key)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            // A missing key gives an empty map, while a failure gives null.
            return jedis.hgetAll(key);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo 批量一次获取一个hash结构中的多个field
     * @param key 整个hash数据集的名称
     * @param fields
     * @return
     */
    public List<String> hmget(String key, String ... fields)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            // Values come back in the order of the fields argument, with null for each field that
            // is absent.
            return jedis.hmget(key, fields);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo 获取一定范围内的列表数据
     * @param key 列表名
     * @param start
     * @param stop
     * @return
     */
    public List<String> lrang(String key, long start, long stop)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            // start and stop are inclusive, and negative values count from the end, so 0 and -1
            // read the whole list.
            return jedis.lrange(key, start, stop);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo 获取列表指定下标位置的值
     * @param key 列表名
     * @param index 下标位置
     * @return
     */
    public String lindex(String key, long index)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            // A negative index counts from the end, so -1 reads the last element; an index out of
            // range gives null, just like a failure.
            return jedis.lindex(key, index);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo 返回列表的长度
     * @param key 列表名
     * @return
     */
    public long llen(String key)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            return jedis.llen(key);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            // A length is never negative, so -1 tells a failure apart from an empty or missing
            // list, which gives 0.
            return -1;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo 返回某个集合名的所有成员
     * @param key 集合名
     * @return
     */
    public Set<String> smembers(String key)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            // A missing key gives an empty set, while a failure gives null.
            return jedis.smembers(key);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            return null;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo 判断一个成员元素是否是指定集合里面的一个成员
     * @param key 集合名
     * @param member 判定元素
     * @return
     */
    public boolean sismember(String key, String member)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            return jedis.sismember(key, member);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            // false covers both a non-member and a failed call.
            return false;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
    
    /**
     * @todo 获取集合的个数
     * @param key 集合名
     * @return
     */
    public long scard(String key)
    {
        Jedis jedis = redisConn.getSlaveJedis();
        try
        {
            return jedis.scard(key);
        }
        catch (JedisException e)
        {
            redisConn.closeSlaveBrokenJedis(jedis);
            jedis = null;
            e.printStackTrace();
            logger.error(e.getMessage());
            // Here a failure returns 0, the same value as for a missing or empty set.
            return 0;
        }
        finally
        {
            redisConn.closeSlaveJedis(jedis);
        }
    }
}
