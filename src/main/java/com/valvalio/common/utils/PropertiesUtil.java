/*
 * Loads config.properties from the classpath once, when the class is initialized, and answers
 * every lookup from that one shared Properties.
 */
package com.valvalio.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取类路径下的 config.properties
 */
public class PropertiesUtil {
  private static final Logger logger = LoggerFactory.getLogger(PropertiesUtil.class);

  private static final String resource = "config.properties";
  private static final Properties properties = new Properties();

  static {
    try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(resource)) {
      properties.load(in);
    } catch (IOException e) {
      // The failure is only logged, so a key that did not load makes getValue return null.
      logger.error("加载配置文件失败：" + resource, e);
    }
  }

  public static String getValue(String key) {
    return properties.getProperty(key);
  }
}
