/*
 * Registers mapper definitions into a MyBatis Configuration from two sources: JqlMapper objects
 * rendered to XML text, and .xml files in a mappers directory. Both paths end in parse, which runs
 * XMLMapperBuilder against the shared configuration. Failures are caught per mapper, so one bad
 * definition does not stop the others from loading.
 */
package com.valvalio.dbcomponent;

import com.valvalio.jql.JqlFileLoader;
import com.valvalio.jql.JqlMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.List;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载虚拟Mapper
 * 
 */
public class MapperBuilder {
  private static final String BASE_DIR = "mappers/";
  private static final String fileType = ".xml";

  private static final Logger log = LoggerFactory.getLogger(MapperBuilder.class);

  /**
   * 通过mapper文件加载虚拟Mapper
   * 
   * @param configuration
   */
  public static void JqlMapperBuild(final Configuration configuration) {
    List<JqlMapper> list = JqlFileLoader.scanJqlByFiles();
    if (list == null)
      return;
    for (JqlMapper jql : list)
      JqlMapperBuild(configuration, jql);
  }

  /**
   * 通过Mapper类型加载虚拟Mapper
   * 
   * @param configuration
   * @param jql
   */
  public static void JqlMapperBuild(final Configuration configuration, final JqlMapper jql) {
    try {
      String resource = jql.getNamespace();
      // The JqlMapper namespace becomes the resource name, and its XML text is encoded as UTF-8
      // bytes for the parser.
      InputStream inputStream = new ByteArrayInputStream(jql.toXml().getBytes("UTF-8"));
      parse(inputStream, configuration, resource);
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * 解析虚拟Mapper文件
   * 
   * @param inputStream
   * @param configuration
   * @param resource
   */
  public static void parse(InputStream inputStream, final Configuration configuration,
      String resource) {
    // Passing the configuration's SQL fragment map lets includes resolve against fragments
    // registered by other mappers.
    XMLMapperBuilder mapperParser =
        new XMLMapperBuilder(inputStream, configuration, resource, configuration.getSqlFragments());
    mapperParser.parse();
  }

  public static void XmlMapperBuild(final Configuration configuration) {
    File[] files = scanFile();
    // scanFile returns null when the mappers directory is absent or cannot be listed, which ends
    // the load quietly.
    if (files == null)
      return;
    for (File f : files) {
      try {
        String resource = f.getName();
        log.debug("加载Mapper文件：{}", resource);
        InputStream inputStream = new FileInputStream(f);
        parse(inputStream, configuration, resource);
      } catch (Exception x) {
        log.error("加载Mapper文件失败：{}", f.getAbsolutePath(), x);
      }
    }
  }

  public static void XmlMapperBuild(final Configuration configuration, final File f) {
    try {
      String resource = f.getName();
      InputStream inputStream = new FileInputStream(f);
      parse(inputStream, configuration, resource);
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * 扫描配置文件路径下虚拟mapper配置文件
   * 
   * @return
   */
  private static File[] scanFile() { // 扫描配置文件路径下虚拟mapper
    // SOP_CONFIG_PATH=/opt/conf gives /opt/conf/mappers/; without the property, the class-path
    // root from the class loader is used instead.
    String path = System.getProperty("SOP_CONFIG_PATH");
    if (path == null || "".equals(path))
      path = MapperBuilder.class.getClassLoader().getResource("").getPath();
    if (!path.endsWith("/"))
      path = path + "/";
    path = path + BASE_DIR;

    log.debug("class loader path :" + path);
    File[] files = new File(path).listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        // Only names ending in .xml are kept; the match is case-sensitive, so X.XML is skipped.
        return name.endsWith(fileType);
      }
    });

    return files;
  }
}
