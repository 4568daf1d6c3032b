/*
 * Gives SQL executors shared helpers. readSqlFile splits a script file into single statements, and
 * clearDbname rewrites the schema prefix of the table name in INSERT, CREATE TABLE, CREATE INDEX
 * and ALTER TABLE statements to a target database. The shutdown methods close JDBC objects without
 * throwing. Subclasses such as MysqlExcutor pass each statement through clearDbname, execute it,
 * and close resources in finally blocks.
 */
package com.rallavex;

import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbstractExcutor {

    /**
     * Group 1 is the table name between INTO and an optional column list or VALUES; for "INSERT
     * INTO public.t_user (id) VALUES (1)" it captures "public.t_user", and the leading (?i) makes
     * VALUES case-insensitive too.
     */
    public static final String INSERT_MATCH = "(?i)insert\\s+(?i)into\\s+(.+?)\\s*(?:\\((.*)\\))?\\s+VALUES\\s+\\(([\\s\\S]*)\\)";

    /**
     * 匹配create语句中表名
     */
    public static final String CREATE_MATCH = "(?i)create\\s(?i)table\\s(?:if\\s+not\\s+exists\\s+)?(.*?)\\([^;]+";

    /**
     * 匹配create index语句中表名
     */
    public static final String CREATE_INDEX_MATCH = "(?i)create\\s(?i)index\\s.*?\\s(?i)on\\s(.*?)\\s(?i)using\\s(.*?)\\([^;]+";

    /**
     * 匹配alter table语句中表名
     */
    public static final String ALTER_TABLE_MATCH = "(?i)alter\\s(?i)table\\s(?:if\\s+exists\\s+)?(?:only\\s+)?(.*?)\\s.*?";

    public static final String POINT_SEPARATOR = ".";

    /**
     * 将insert、create、alter语句中表名的schema替换为dbName
     */
    protected static String clearDbname(String dbName, String sql) {
        // Stays null when the trimmed statement starts with none of insert, create or alter, so
        // such statements are returned unchanged.
        Matcher matcher = null;

        if (StrUtil.startWithIgnoreCase(sql.trim(), "insert")) {
            matcher = Pattern.compile(INSERT_MATCH).matcher(sql);
            if (!matcher.find()) {
                return sql;
            }
        }

        if (StrUtil.startWithIgnoreCase(sql.trim(), "create")) {
            matcher = Pattern.compile(CREATE_MATCH).matcher(sql);
            if (!matcher.find()) {
                // CREATE_MATCH needs the word TABLE, so CREATE INDEX falls back here and group 1
                // becomes the table after ON; CREATE UNIQUE INDEX fits neither pattern and is
                // returned as is.
                matcher = Pattern.compile(CREATE_INDEX_MATCH).matcher(sql);
                if (!matcher.find()) {
                    return sql;
                }
            }
        }

        if (StrUtil.startWithIgnoreCase(sql.trim(), "alter")) {
            matcher = Pattern.compile(ALTER_TABLE_MATCH).matcher(sql);
            if (!matcher.find()) {
                return sql;
            }
        }

        if (null != matcher) {
            String tableName = matcher.group(1).trim();
            // A schema-qualified name keeps its second part; a bare "t_user" keeps itself, so with
            // dbName "db1" it still becomes "db1.t_user".
            String[] split = tableName.split("\\.");

            // replaceFirst treats tableName as a regex, so a dot in it matches any character;
            // "public.t_user" in schema "db1" becomes "db1.t_user".
            // The search starts at the captured name, so a keyword before it that holds the same text
            // is left alone.
            String head = sql.substring(0, matcher.start(1));
            return head + sql.substring(head.length()).replaceFirst(tableName, dbName.concat(POINT_SEPARATOR).concat(split.length == 2 ?
                    split[1] : split[0]));
        }
        return sql;
    }

    /**
     * Each shutdown helper ignores null and prints instead of rethrowing SQLException, so a call
     * from a finally block cannot replace the try block's exception or result.
     */
    protected static void shutdownStatement(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            System.out.println("close statement failed!");
        }
    }

    protected static void shutdownConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            System.out.println("close connection failed!");
        }
    }

    protected static void shutdownResultSet(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            System.out.println("close resultSet failed!");
        }
    }

    public static void main(String[] args) {
        readSqlFile("./decompress/jscip_postgres.sql");
        System.out.println();
    }

    /**
     * Returns statements in file order, each with its lines joined by newlines. A missing file
     * gives an empty list, an IOException is printed and the statements gathered so far are
     * returned, and lines after the last completed statement are dropped.
     */
    public static List<String> readSqlFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return Lists.newArrayList();
        }
        List<String> sqls = new ArrayList<>();
        FileReader fr = null;
        BufferedReader bf = null;
        try {
            // 读取sql
            fr = new FileReader(path);
            bf = new BufferedReader(fr);
            String str;
            boolean isComment = false;

            // 拼接函数
            boolean isFunction = false;
            // Set when the closing $function$ line lacks a semicolon, so one more kept line is
            // appended before the function is emitted.
            boolean isNewLine = false;

            StringBuilder sb = new StringBuilder();

            while ((str = bf.readLine()) != null) {
                // 跳过单行注释、块注释和空行
                if (!str.trim().startsWith("--") && !isComment && !(isComment = str.trim().startsWith("/*"))
                        && !str.trim().endsWith("*/") && str.trim().length() != 0) {

                    // 一次只能处理遇到第一个CREATE OR REPLACE FUNCTION，同时选取可用的$function$进行划分
                    if (str.trim().startsWith("CREATE OR REPLACE FUNCTION")) {
                        // Matched case-sensitively after trimming, so a lowercase header follows
                        // the ordinary semicolon rule.
                        sb.append(str).append("\n");
                        isFunction = true;
                    } else if (isFunction) {
                        sb.append(str).append("\n");

                        // 有的sql语句中$function$后面紧跟;或其余字符导致截取失效
                        if (str.trim().startsWith("$function$")) {
                            if (!str.endsWith(";")) {
                                isNewLine = true;
                                continue;
                            }
                            isFunction = false;
                            sqls.add(sb.toString());
                            sb.setLength(0);
                        }

                        if (isNewLine) {
                            isNewLine = false;
                            isFunction = false;
                            sqls.add(sb.toString());
                            sb.setLength(0);
                        }
                    } else {
                        sb.append(str).append("\n");
                        // Outside functions a statement ends at a line whose trimmed text ends
                        // with a semicolon; a semicolon mid-line does not split it.
                        if (str.trim().endsWith(";")) {
                            sqls.add(sb.toString());
                            sb.setLength(0);
                        }
                    }
                } else {
                    // 块注释结束
                    if (str.trim().endsWith("*/")) {
                        isComment = false;
                        continue;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sqls;
    }
}
