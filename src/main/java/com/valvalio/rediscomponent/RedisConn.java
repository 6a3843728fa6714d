/*
 * Builds two Jedis connection pools, one for a master and one for a slave Redis server, from
 * properties read once when the class is initialised. A single shared RedisConn hands out and
 * takes back connections from these pools. Both pools use one pool configuration, timeout and
 * password, and differ only in host and port. A borrowed connection goes back through the normal
 * close method, or through the broken variant after a failure so that the pool discards it.
 */
package com.valvalio.rediscomponent;

import com.valvalio.common.utils.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * @Description: REDIS连接池
 */
public class RedisConn
{
    private static Logger logger = LoggerFactory.getLogger(RedisConn.class);

    private static String MaxActive = null;
    private static String MaxIdle = null;
    private static String MaxWait = null;
    private static String TestOnBorrow = null;
    private static String TestOnReturn = null;
    private static String MasterIp = null;
    private static String SlaveIp = null;
    private static String MasterPort = null;
    private static String SlavePort = null;
    private static String Timeout = null;
    private static String Password = null;

    /**
     * Static, so each pool exists once per class loader however often getInstance is called.
     */
    private static JedisPool masterJedisPool = null;
    private static JedisPool slaveJedisPool = null;

    private static RedisConn instance = null;

    /**
     * Integers are read with Integer.parseInt, so a missing or non-numeric property throws during
     * class initialisation and the class becomes unusable. A missing boolean property reads as
     * false.
     */
    static
    {
        MaxActive = PropertiesUtil.getValue("redis.pool.maxActive");
        MaxIdle = PropertiesUtil.getValue("redis.pool.maxIdle");
        MaxWait = PropertiesUtil.getValue("redis.pool.maxWait");
        TestOnBorrow = PropertiesUtil.getValue("redis.pool.testOnBorrow");
        TestOnReturn = PropertiesUtil.getValue("redis.pool.testOnReturn");

        MasterIp = PropertiesUtil.getValue("redis.master.ip");
        MasterPort = PropertiesUtil.getValue("redis.master.port");

        SlaveIp = PropertiesUtil.getValue("redis.slave.ip");
        SlavePort = PropertiesUtil.getValue("redis.slave.port");

        Timeout = PropertiesUtil.getValue("redis.timeout");
        Password = PropertiesUtil.getValue("redis.password");

        JedisPoolConfig jpc = new JedisPoolConfig();
        // 最大可用连接数
        jpc.setMaxActive(Integer.parseInt(MaxActive));
        // 最大闲置连接数
        jpc.setMaxIdle(Integer.parseInt(MaxIdle));
        // 最大等待时间
        jpc.setMaxWait(Integer.parseInt(MaxWait));
        // 在borrow一个事例时是否提前进行validate操作
        jpc.setTestOnBorrow(Boolean.parseBoolean(TestOnBorrow));
        jpc.setTestOnReturn(Boolean.parseBoolean(TestOnReturn));

        masterJedisPool = new JedisPool(jpc,
                MasterIp,
                Integer.parseInt(MasterPort),
                Integer.parseInt(Timeout),
                Password);
        slaveJedisPool = new JedisPool(jpc,
                SlaveIp,
                Integer.parseInt(SlavePort),
                Integer.parseInt(Timeout),
                Password);

    }

    private RedisConn(){}

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public synchronized static RedisConn getInstance()
    {
        if(instance == null)
        {
            instance = new RedisConn();
        }
        return instance;
    }

    public Jedis getMasterJedis()
    {
        // Borrowing follows the pool configuration: MaxActive caps the open connections and
        // MaxWait limits how long to wait when all of them are in use.
        Jedis jedis = masterJedisPool.getResource();
		logger.debug("获取一个主jedis实例" + jedis);
		return jedis;
    }

    public Jedis getSlaveJedis()
    {
        Jedis jedis = slaveJedisPool.getResource();
		logger.debug("获取一个从jedis实例" + jedis);
		return jedis;
    }

    public synchronized void closeMasterJedis(Jedis jedis)
    {
        // A null argument is ignored. The operator classes pass null here after the connection has
        // already been handed back as broken.
        if (jedis == null)
        {
            return;
        }
        masterJedisPool.returnResource(jedis);
        logger.debug("返还一个主jedis实例" + jedis);
    }

    public synchronized void closeSlaveJedis(Jedis jedis)
    {
        if (jedis == null)
        {
            return;
        }
        slaveJedisPool.returnResource(jedis);
        logger.debug("返还一个从jedis实例" + jedis);
    }

    public synchronized void closeMasterBrokenJedis(Jedis jedis)
    {
        // Handing the connection back as broken makes the pool drop it instead of lending it out
        // again.
        masterJedisPool.returnBrokenResource(jedis);
        logger.debug("返还一个异常中断的主jedis实例" + jedis);
    }

    public synchronized void closeSlaveBrokenJedis(Jedis jedis)
    {
        slaveJedisPool.returnBrokenResource(jedis);
        logger.debug("返还一个异常中断的从jedis实例" + jedis);
    }
}
