/*
 * Runs SQL statements against a MySQL database over JDBC and prepares that database. excuteSql
 * connects to the named database, skips DROP statements, and rewrites each schema with
 * clearDbname. It treats "already exists" errors as done and retries other failures for up to
 * three more passes. dbIsExist and createDatabase connect without a database in the URL, so they
 * work before the target exists. Every method closes its JDBC objects in finally through the
 * inherited helpers.
 */
package com.rallavex;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class MysqlExcutor extends AbstractExcutor {

    public static final String JDBC_DRIVER = "com.mysql.cj.jdbc.Driver";

    public static final String MYSQL_URL = "jdbc:mysql://%s:%s/%s?useUnicode=true&characterEncoding=utf-8&useSSL=true&serverTimezone=Asia/Shanghai";

    /**
     * Server-level URL with no database segment, used for the existence check and for CREATE
     * DATABASE.
     */
    public static final String MYSQL_DATASOURCE_URL = "jdbc:mysql://%s:%s/";

    public static final String QUERY_DATABASE = "SELECT * FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = '%s';";

    /**
     * IF NOT EXISTS makes creating an existing database a no-op rather than an error.
     */
    public static final String CREATE_DATABASE = "CREATE DATABASE IF NOT EXISTS %s;";

    public static void excuteSql(String ip, String port, String dbName, String username, String password,
                                 List<String> sqls, Boolean secondConfirm) {
        // A null or empty list returns before any connection is opened.
        if (CollectionUtil.isEmpty(sqls)) {
            return;
        }

        // 数据库连接对象
        Connection dbConn = null;

        // 数据库执行对象
        Statement dbStmt = null;

        // 执行异常list
        List<String> failedSqls = Lists.newArrayList();

        try {
            // 注册JDBC驱动
            Class.forName(JDBC_DRIVER);
            dbConn = DriverManager.getConnection(String.format(MYSQL_URL, ip, port, dbName), username, password);
            // 获取数据库执行对象
            dbStmt = dbConn.createStatement();

            for (String sql : sqls) {
                // 忽略DROP语句
                if (StrUtil.startWithIgnoreCase(sql.trim(), "DROP")) {
                    System.out.println("DROP语句不需要执行，sql:" + sql);
                    continue;
                }

                // 将sql语句中的schema替换为dbName
                sql = clearDbname(dbName, sql);

                try {
                    System.out.println("开始执行sql:" + sql);
                    // 执行SQL
                    dbStmt.executeUpdate(sql);
                    System.out.println("sql执行完成:" + sql);
                } catch (Exception e) {
                    // An "already exists" error counts as done, so rerunning a script over
                    // existing tables does not queue those statements for retry.
                    if (e.getMessage().contains("already exists")) {
                        System.out.println("数据已存在!sql:" + sql);
                        continue;
                    }
                    // 执行失败，记录下来稍后重试
                    failedSqls.add(sql);
                }
            }

            // 执行失败的数据处理
            // 尝试次数
            int count = 3;

            // Each pass retries every remaining statement in order and removes those that succeed.
            // After the third pass the method returns without an exception even if some still
            // fail, so a statement that always fails is tried four times in all.
            int i = 0;
            while (CollectionUtil.isNotEmpty(failedSqls)) {
                Iterator<String> iterator = failedSqls.iterator();
                while (iterator.hasNext()) {
                    String sql = iterator.next();
                    try {
                        System.out.println("开始执行sql:" + sql);
                        // 执行SQL
                        dbStmt.executeUpdate(sql);
                        System.out.println("sql执行完成:" + sql);
                        iterator.remove();
                    } catch (Exception e) {
                        System.out.println("sql执行失败!sql:" + sql);
                        System.out.println("失败原因:" + e.getMessage());
                        // secondConfirm must be non-null once a retry fails, since it is unboxed
                        // here; answering y drops the statement, any other answer keeps it for the
                        // next pass.
                        if (secondConfirm) {
                            System.out.println("输入y确认继续");
                            Scanner scanner = new Scanner(System.in);
                            String in = scanner.next();
                            if (StrUtil.equalsIgnoreCase(in, "y")) {
                                iterator.remove();
                            }
                        }
                    }
                }

                if (++i == count) {
                    return;
                }
            }
        } catch (Exception e) {
            // Driver, connection and statement-creation errors are rethrown unchecked with only
            // their message. The finally block still closes the statement and connection, also
            // after the early return.
            throw new RuntimeException(e.getMessage());
        } finally {
            // 完成后关闭对象
            shutdownStatement(dbStmt);
            shutdownConnection(dbConn);
        }
    }

    /**
     * Returns true when information_schema.SCHEMATA has a row for dbName, bound as a parameter;
     * any failure, including an unreachable server, yields false.
     */
    public static Boolean dbIsExist(String ip, String port, String dbName, String username, String password) {
        boolean dbIsExist = false;
        // 数据库连接对象
        Connection dbConn = null;
        // 数据库执行对象
        PreparedStatement dbStmt = null;
        ResultSet resultSet = null;
        try {
            // 注册JDBC驱动
            Class.forName(JDBC_DRIVER);
            dbConn = DriverManager.getConnection(String.format(MYSQL_DATASOURCE_URL, ip, port),
                    username, password);
            // 获取数据库执行对象
            dbStmt = dbConn.prepareStatement("SELECT * FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?");
            dbStmt.setString(1, dbName);
            resultSet = dbStmt.executeQuery();
            dbIsExist = resultSet.next();
        } catch (Exception e) {
            return dbIsExist;
        } finally {
            // 完成后关闭对象
            shutdownResultSet(resultSet);
            shutdownStatement(dbStmt);
            shutdownConnection(dbConn);
        }
        return dbIsExist;
    }

    /**
     * 创建数据库，连接失败时持续重试
     */
    public static void createDatabase(String ip, String port, String dbName, String username, String password) {
        Connection conn = null;
        // Retries the connection with no delay or limit until it succeeds, so an unreachable
        // server keeps the caller in this loop.
        while (conn == null) {
            try {
                // 注册JDBC驱动
                Class.forName(JDBC_DRIVER);
                conn = DriverManager.getConnection(String.format(MYSQL_DATASOURCE_URL, ip, port), username, password);
            } catch (Exception e) {
                System.out.println("连接数据库失败，" + e.getMessage());
            }
        }

        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate(String.format(CREATE_DATABASE, dbName));
        } catch (Exception e) {
            // A failed CREATE DATABASE is rethrown with its cause attached; the statement and
            // connection are closed either way.
            throw new RuntimeException("创建数据库" + dbName + "失败", e);
        } finally {
            shutdownStatement(stmt);
            shutdownConnection(conn);
        }
    }
}
