/*
 * Loads every ".jql" file from a "jqls/" directory into one JqlMapper each, with the file name
 * minus its extension as the namespace. scanFile resolves the directory and lists the matching
 * files. scanJqlByFiles then reads each file line by line and collects statement text until the
 * statement closes. Each finished key and SQL pair goes to appendJql, which stores it and returns
 * a fresh buffer. A file that fails to read or parse is logged and left out, and the remaining
 * files are still loaded.
 */
package com.valvalio.jql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JqlFileLoader
  {
    private static final String BASE_DIR = "jqls/";
    private static final String fileType = ".jql";
    private static final Logger log = LoggerFactory.getLogger(JqlFileLoader.class);

    private static File[] scanFile()
    {
        // The SOP_CONFIG_PATH system property wins; when it is unset or empty, the classpath root
        // from the class loader is used instead.
        String path = System.getProperty("SOP_CONFIG_PATH");
        if ((path == null) || ("".equals(path)))
          path = JqlFileLoader.class.getClassLoader().getResource("").getPath();
        if (!path.endsWith("/")) {
          path = path + "/";
        }
        path = path + BASE_DIR;
        File dir = new File(path);
        // listFiles returns null when the directory does not exist or cannot be read, and
        // scanJqlByFiles passes that on as a null result rather than an empty list.
        File[] files = dir.listFiles(new FilenameFilter()
        {
          public boolean accept(File dir, String name) {
            return name.endsWith(fileType);
          }
        });
        return files;
    }

    public static List<JqlMapper> scanJqlByFiles()
    {
        List<JqlMapper> list = new ArrayList<>();
        File[] files = scanFile();
        if (files == null)
          return null;
        for (File f : files) {
          BufferedReader br = null;
          try {
            log.debug("加载Jql文件：{}", f.getName());
            // FileReader decodes the file with the platform default charset.
            br = new BufferedReader(new FileReader(f));
            JqlMapper jql = new JqlMapper();
            jql.setNamespace(getNs(f.getName()));
            String sqlKey = null;
            StringBuilder sb = new StringBuilder();
            // a line starting with "@" opens a statement; ";" or the next "@" closes it
            for (String line = br.readLine(); line != null; 
              line = br.readLine()) {
              line = line.trim();
              if (line.startsWith("@")) {
                // A pending statement without a closing ";" is flushed here, so its text does not
                // run into the next statement.
                if (StringUtils.isNotEmpty(sqlKey)) {
                  sb = appendJql(jql, sqlKey, sb);
                  sqlKey = null;
                }
                sqlKey = findSqlRef(line);
              } else {
                sb = appendSql(sb, line);
              }
              // Example: the lines "@findById:", "select * from user" and "where id = :id;" give
              // key "findById" and SQL "select * from user where id = :id". Each body line is
              // appended after a space, the ";" line triggers this flush, and appendJql strips the
              // trailing ";" and trims.
              if ((line.endsWith(";")) && StringUtils.isNotEmpty(sqlKey)) {
                sb = appendJql(jql, sqlKey, sb);
                sqlKey = null;
              }
            }
            // Stores the last statement of a file when it has no closing ";".
            if ((sb != null) && (sb.length() > 0) && 
              (StringUtils.isNotEmpty(sqlKey))) {
              sb = appendJql(jql, sqlKey, sb);
            }

            // The mapper is added only after the whole file has been read, so an exception partway
            // through drops all of that file's statements.
            list.add(jql);
            log.debug(jql.toXml());
          } catch (Exception e) {
            log.error("加载JQL文件失败{}", f.getName(), e);
          } finally {
            closeBufferReader(br);
          }
        }
        return list;
    }

    private static void closeBufferReader(BufferedReader br) {
        try {
          if (br != null)
            br.close();
        }
        catch (IOException e)
        {
          log.error("文件关闭出错", e);
        }
    }

    private static StringBuilder appendJql(JqlMapper jql, String sqlKey, StringBuilder sqlBuilder)
    {
        log.debug("key = {}", sqlKey);
        log.debug("sql = {}", sqlBuilder.toString());
        String sql = sqlBuilder.toString();
        if (sql.endsWith(";"))
          sql = sql.substring(0, sql.length() - 1);
        jql.append(sqlKey, sql.trim());
        // Returning a new builder lets the caller reset its buffer in the same assignment.
        return new StringBuilder();
    }

    private static StringBuilder appendSql(StringBuilder sb, String line)
    {
        if (sb == null) {
          return sb;
        }
        // Lines starting with "--" are dropped. The space added before each kept line stops words
        // from adjacent lines running together.
        if (line.startsWith("--"))
          return sb;
        sb.append(" ").append(line);
        return sb;
    }

    private static String getNs(String fileName)
    {
        // Cuts at the first ".jql", so "user.jql" becomes "user".
        return fileName.substring(0, fileName.indexOf(fileType));
    }

    private static String findSqlRef(String line)
    {
        // "@findById:" yields "findById"; a line with neither marker is returned unchanged.
        if (line.startsWith("@"))
          line = line.substring(1);
        if (line.endsWith(":"))
          line = line.substring(0, line.length() - 1);
        return line;
    }
  }
