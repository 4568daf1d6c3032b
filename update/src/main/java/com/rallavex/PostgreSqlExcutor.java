/*
 * Runs lists of SQL statements against a PostgreSQL database over plain JDBC, checks whether a
 * database exists, and creates one. excuteSql runs each statement once, skipping DROP statements
 * and accepting "already exists" errors, then retries the remaining failures for at most three
 * rounds and can ask on the console whether to drop a statement that keeps failing. dbIsExist and
 * createDatabase connect to the postgres database, since the target database may not exist yet.
 * Statements, result sets and connections are released through shutdown helpers of the superclass.
 */
package com.rallavex;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * 升级服务器工具PostgreSQL 执行sql
 */
public class PostgreSqlExcutor extends AbstractExcutor {

    // JDBC driver name and database URL
    public static final String JDBC_DRIVER = "org.postgresql.Driver";
    /**
     * The placeholders are host, port and database; currentSchema=public makes unqualified table
     * names resolve to the public schema.
     */
    public static final String PG_URL = "jdbc:postgresql://%s:%s/%s?currentSchema=public"; //连接数据库模板
    /**
     * The postgres database lets the tool connect before the target database exists.
     */
    public static final String PG_DATASOURCE_URL = "jdbc:postgresql://%s:%s/postgres"; //连接数据库模板

    public static final String QUERY_DATABASE = "select 1 from pg_database where datname = '%s';"; // 模板查询语句

    /**
     * The name is put into the SQL text without quoting, so it must be a valid identifier;
     * template0 is needed because PostgreSQL allows a locale different from the template's only
     * when copying from template0.
     */
    public static final String CREATE_DATABASE = "CREATE DATABASE %s WITH ENCODING='UTF8' LC_COLLATE='en_US.utf8' LC_CTYPE='en_US.utf8' TEMPLATE=template0;";

    /**
     * secondConfirm is true here, so a statement that still fails in a retry round prompts on the
     * console.
     */
    public static void main(String[] args) {

        File updateFile = new File("./decompress/anymetrics_postgres.sql");
        List<String> sqls = readSqlFile(updateFile.getPath());
        // 地址取自与Update相同的db.*配置，未配置时使用原值
        excuteSql(System.getProperty(Update.DB_HOST, "203.0.113.10"), System.getProperty(Update.DB_PORT, "5432"),
                "anymetrics_1023", System.getProperty(Update.DB_USERNAME, "dbuser"), System.getProperty(Update.DB_PASSWORD, "<password>"),
                sqls,true);
    }

    /**
     * An empty or null list returns without connecting; one connection and one Statement serve all
     * statements, in list order.
     */
    public static void excuteSql(String ip, String port, String dbName, String username, String password, List<String> sqls,Boolean secondConfirm) {

        if (CollectionUtil.isEmpty(sqls))
            return;
        // Open a connection
        Connection dbConn = null;
        Statement dbStmt = null;
        List<String> failedSqls = Lists.newArrayList();
        try {
            Class.forName(JDBC_DRIVER);
            dbConn = DriverManager.getConnection(String.format(PG_URL, ip, port, dbName), username, password);
            dbStmt = dbConn.createStatement();
            for (String sql: sqls) {
                // The check ignores case and leading spaces, so "drop ..." and " DROP ..." are skipped too.
                if(StrUtil.startWithIgnoreCase(sql.trim(), "DROP")){
                    System.out.println("DROP语句不需要执行，sql:"+sql);
                    continue;
                }
                try {
                    System.out.println("开始执行sql:" + sql);
                    // Only a lowercase or uppercase select prefix with no leading space goes to
                    // executeQuery; everything else, including "Select", goes to executeUpdate.
                    if (sql.startsWith("select") || sql.startsWith("SELECT"))
                        dbStmt.executeQuery(sql);
                    else
                        dbStmt.executeUpdate(sql);
                    System.out.println("sql执行完成!");
                } catch (Exception e) {
                    // A failure whose message contains "already exists" counts as done and is
                    // never retried; any other failure is queued for the retry rounds.
                    if (e.getMessage().contains("already exists")) {
                        System.out.println("数据已存在!sql:" + sql);
                    } else {
                        failedSqls.add(sql);
                    }
                }
            }
            // 失败的sql最多重试count轮
            int count = 3;
            // i counts completed retry rounds against count.
            int i = 0;
            // Each round retries every remaining statement in order and removes those that
            // succeed, so a statement that depended on one later in the list can pass on a later
            // round. Statements still failing after three rounds are only printed, and the method
            // returns normally.
            while (CollectionUtil.isNotEmpty(failedSqls)) {
                Iterator<String> iterator = failedSqls.iterator();
                while(iterator.hasNext()){
                    String sql = iterator.next();
                    try {
                        System.out.println("开始执行sql:" + sql);
                        if (sql.startsWith("select") || sql.startsWith("SELECT"))
                            dbStmt.executeQuery(sql);
                        else
                            dbStmt.executeUpdate(sql);
                        System.out.println("sql执行完成:"+sql);
                        iterator.remove();
                    } catch (Exception e) {
                        System.out.println("sql执行失败!sql:" + sql);
                        System.out.println("失败原因:" + e.getMessage());
                        // Answering y drops the statement from later rounds; any other answer
                        // keeps it for the next round. A new Scanner over System.in is made for
                        // each failure.
                        if (secondConfirm) {
                            System.out.println("输入y确认继续");
                            Scanner scanner = new Scanner(System.in);
                            String in = scanner.next();
                            if (StrUtil.equalsIgnoreCase(in, "y"))
                                iterator.remove();
                        }
                    }
                }
                // Ends after the third round even if some statements still fail.
                if (++i == count) break;
            }
        } catch (Exception e) {
            // Driver loading, connection and Statement failures end here and are rethrown with
            // their message only.
            throw new RuntimeException(e.getMessage());
        } finally {
            shutdownStatement(dbStmt);
            shutdownConnection(dbConn);
        }
    }

    /**
     * Any exception, including an unreachable server, yields false, just like a database that does
     * not exist.
     */
    public static Boolean dbIsExist(String ip, String port, String dbName, String username, String password) {
        boolean dbIsExist = false;
        Connection dbConn = null;
        PreparedStatement dbStmt = null;
        ResultSet resultSet = null;
        try {
            Class.forName(JDBC_DRIVER);
            dbConn = DriverManager.getConnection(String.format(PG_DATASOURCE_URL, ip, port), username, password);
            dbStmt = dbConn.prepareStatement("select 1 from pg_database where datname = ?");
            dbStmt.setString(1, dbName);
            resultSet = dbStmt.executeQuery();
            // The query returns one row when the name exists, so next() alone gives the answer.
            dbIsExist = resultSet.next();
        } catch (Exception e) {
            // 连接或查询失败时视为不存在
        } finally {
            shutdownResultSet(resultSet);
            shutdownStatement(dbStmt);
            shutdownConnection(dbConn);
        }
        return dbIsExist;
    }

    /**
     * The connection loop has no delay and no limit: it retries until a connection succeeds,
     * printing each failure.
     */
    public static void createDatabase(String ip, String port, String dbName, String username, String password) {
        Connection conn = null;
        while (conn == null) {
            try {
                Class.forName(JDBC_DRIVER);
                System.out.println("ip:" + String.format(PG_DATASOURCE_URL, ip, port));
                System.out.println("username:" + username);
                System.out.println("password:******");
                // Open a connection
                conn = DriverManager.getConnection(String.format(PG_DATASOURCE_URL, ip, port), username, password);
            } catch (Exception e) {
                System.out.println("连接数据库失败，" + e.getMessage());
            }
        }
        Statement stmt = null;
        try {
            // A new JDBC connection runs in auto-commit mode, which CREATE DATABASE needs because
            // it cannot run inside a transaction block.
            stmt = conn.createStatement();
            stmt.executeUpdate(String.format(CREATE_DATABASE, dbName));
        } catch (Exception e) {
            // The error message includes the full CREATE statement so the failing database name is
            // visible.
            throw new RuntimeException("创建数据库[" + dbName + "]失败:sql:" + String.format(CREATE_DATABASE, dbName), e);
        } finally {
            shutdownStatement(stmt);
            shutdownConnection(conn);
        }
    }
}
