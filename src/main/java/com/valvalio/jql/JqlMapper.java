/*
 * Holds the named SQL statements of one namespace and renders them as MyBatis mapper XML.
 * Statements are added through append and keyed by id, so a repeated key replaces the earlier SQL.
 * toXml writes the DOCTYPE header and a mapper element. For each entry, geneSqlXml picks the
 * element from the statement's leading keyword, and appendSql rewrites ":name" parameters to
 * "#{name}" inside a CDATA block.
 */
package com.valvalio.jql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JqlMapper
  {
    private static final String dtd = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">";
    /**
     * Matches a colon followed by an identifier, but not a colon that follows another colon, so a
     * cast such as "::text" is left alone.
     */
    private static final String paramPattern = "(?<!:)(:[a-zA-Z_\\$][a-zA-Z_0-9\\$]*)";
    private String namespace;
    private Map<String, String> sqlMap = new HashMap<>();

    public String getNamespace() {
        return this.namespace;
    }
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
    public Map<String, String> getSqlMap() {
        return this.sqlMap;
    }
    public void setSqlMap(Map<String, String> sqlMap) {
        this.sqlMap = sqlMap;
    }
    public void append(String key, String value) {
        this.sqlMap.put(key, value);
    }

    public String toXml()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(dtd);
        appendLine(sb);
        sb.append("<mapper namespace=\"").append(getNamespace());
        sb.append("\">");
        // Entries come out in HashMap iteration order, not in the order they were appended.
        Iterator<Map.Entry<String, String>> iter = this.sqlMap.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, String> e = iter.next();
          geneSqlXml(sb, e.getKey(), e.getValue());
        }
        appendLine(sb);
        sb.append("</mapper>");
        return sb.toString();
    }

    private void geneSqlXml(StringBuilder sb, String sqlKey, String sql)
    {
        // Only the first ten characters are checked, after lowercasing, so "SELECT" matches as
        // well as "select"; the keyword must sit at the very start.
        String preStr = sql.substring(0, Math.min(10, sql.length())).toLowerCase();
        appendLine(sb);
        // A statement starting with anything other than these four keywords produces no element at
        // all.
        if (preStr.indexOf("select") == 0) {
          sb.append("<select id=\"").append(sqlKey).append("\" parameterType=\"map\" resultType=\"hashmap\">");
          appendSql(sb, sql);
          sb.append(" </select> ");
        } else if (preStr.indexOf("update") == 0) {
          sb.append("<update id=\"").append(sqlKey).append("\" parameterType=\"hashmap\"> ");
          appendSql(sb, sql);
          sb.append(" </update> ");
        } else if (preStr.indexOf("insert") == 0) {
          sb.append("<insert id=\"").append(sqlKey).append("\" parameterType=\"hashmap\">");
          appendSql(sb, sql);
          sb.append(" </insert> ");
        } else if (preStr.indexOf("delete") == 0) {
          sb.append("<delete id=\"").append(sqlKey).append("\" parameterType=\"hashmap\">");
          appendSql(sb, sql);
          sb.append(" </delete> ");
        }
    }

    private void appendSql(StringBuilder sb, String sql)
    {
        // replace each :name placeholder with #{name}
        Pattern pattern = Pattern.compile(paramPattern);
        Matcher matcher = pattern.matcher(sql);
        // The matcher is rebuilt on each pass because sql has changed. The loop ends because
        // "#{name}" holds no colon. Example: "where id = :id and n = :name" becomes "where id =
        // #{id} and n = #{name}" after two passes.
        for (; matcher.find(); 
          matcher = pattern.matcher(sql)) {
          String key = matcher.group().substring(1);
          int start = matcher.start();
          int length = matcher.group().length();
          StringBuilder newSb = new StringBuilder();
          newSb.append(sql.substring(0, start));
          newSb.append("#{").append(key).append("}");
          newSb.append(sql.substring(start + length));
          sql = newSb.toString();
        }
        appendLine(sb);
        // CDATA keeps characters such as "<" in the SQL from being parsed as XML.
        sb.append(" <![CDATA[");
        appendLine(sb);
        sb.append(sql);
        appendLine(sb);
        sb.append("]]>");
        appendLine(sb);
    }

    private void appendLine(StringBuilder sb) {
        sb.append(System.getProperty("line.separator"));
    }
}
