/*
 * Runs the SQL side of the tool against live PostgreSQL and MariaDB: Update.main in db mode on a
 * patch folder, PostgreSqlExcutor.main on a file under decompress/, and AbstractExcutor's
 * statement splitting and schema rewriting. Each database test drops its target first so a rerun
 * starts clean, and checks results with plain JDBC through execute and query.
 */
package com.rallavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SQL jobs against the PostgreSQL (5432) and MariaDB (3306) that .ci/run starts, user patch.
 */
class SqlTest {

    static final String HOST = "127.0.0.1";
    static final String USER = "patch";
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    static final String MY = "jdbc:mysql://127.0.0.1:3306/";

    /**
     * The leading line and block comments must be dropped. The asserts expect t_later's row 1
     * although its INSERT comes before its CREATE, and expect t_keep to still hold 2, so the final
     * DROP TABLE must not take effect.
     */
    static final String SCRIPT = "-- the later table is created after its insert\n"
            + "/* block\n   comment */\n"
            + "INSERT INTO t_later (id) VALUES (1);\n"
            + "CREATE TABLE t_keep (id int);\n"
            + "CREATE TABLE t_later (id int);\n"
            + "INSERT INTO t_keep (id)\nVALUES (2);\n"
            + "DROP TABLE t_keep;\n";

    /**
     * Dollar-quoted body with inner semicolons, which must stay one statement.
     */
    static final String FUNCTION = "CREATE OR REPLACE FUNCTION f_two() RETURNS int AS $function$\n"
            + "BEGIN\n  RETURN 2;\nEND;\n$function$ LANGUAGE plpgsql;\n";

    @TempDir
    Path dir;

    @Test
    void updateRunsPostgresScriptIntoNewDatabase() throws SQLException {
        // Connects through the postgres database, since PostgreSQL cannot drop the database a
        // session is connected to.
        execute(PG + "postgres", "DROP DATABASE IF EXISTS patchpg");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures stdout so the log can be checked for the password; finally restores it even if
        // Update throws.
        System.setOut(new PrintStream(log, true));
        try {
            runUpdate("5432", "patchpg_postgres.sql", SCRIPT + FUNCTION);
        } finally {
            System.setOut(out);
        }
        // The missing database is reported without its password.
        assertFalse(log.toString().contains("密码:" + USER));
        assertEquals("2", query(PG + "patchpg", "SELECT id FROM t_keep"));
        assertEquals("1", query(PG + "patchpg", "SELECT id FROM t_later"));
        assertEquals("2", query(PG + "patchpg", "SELECT f_two()"));
    }

    @Test
    void updateRunsMysqlScriptIntoNewDatabase() throws SQLException {
        execute(MY, "DROP DATABASE IF EXISTS patchmy");
        runUpdate("3306", "patchmy_mysql.sql", SCRIPT);
        assertEquals("2", query(MY + "patchmy", "SELECT id FROM t_keep"));
        assertEquals("1", query(MY + "patchmy", "SELECT id FROM t_later"));
    }

    @Test
    void postgresMainRunsItsFileAtTheDbSettings() throws Exception {
        execute(PG + "postgres", "DROP DATABASE IF EXISTS anymetrics_1023");
        // main gets no arguments, so the database anymetrics_1023 and the file
        // decompress/anymetrics_postgres.sql under the working directory must be what it uses,
        // with host and user from system properties.
        PostgreSqlExcutor.createDatabase(HOST, "5432", "anymetrics_1023", USER, USER);
        File file = new File("decompress/anymetrics_postgres.sql");
        // Path.resolve returns an absolute path unchanged, so this writes into the working
        // directory, not the temp dir.
        new Patch(dir).write(file.getAbsolutePath(), "CREATE TABLE t_main (id int);\nINSERT INTO t_main (id) VALUES (3);\n");
        System.setProperty(Update.DB_HOST, HOST);
        System.setProperty(Update.DB_USERNAME, USER);
        System.setProperty(Update.DB_PASSWORD, USER);
        try {
            PostgreSqlExcutor.main(new String[0]);
        } finally {
            // The folder delete does nothing if decompress/ still holds other files.
            file.delete();
            file.getParentFile().delete();
        }
        assertEquals("3", query(PG + "anymetrics_1023", "SELECT id FROM t_main"));
    }

    @Test
    void readSqlFileSkipsCommentsAndKeepsFunctionWhole() {
        new Patch(dir).write("a.sql", SCRIPT + FUNCTION + "SELECT 1");
        List<String> sqls = AbstractExcutor.readSqlFile(dir.resolve("a.sql").toString());
        // SCRIPT's five statements plus the function make 6. The trailing SELECT 1 has no
        // semicolon and is not returned, and each statement keeps its inner line breaks and its
        // ";\n" ending.
        assertEquals(6, sqls.size());
        assertEquals("INSERT INTO t_later (id) VALUES (1);\n", sqls.get(0));
        assertEquals("INSERT INTO t_keep (id)\nVALUES (2);\n", sqls.get(3));
        assertEquals(FUNCTION, sqls.get(5));
        assertTrue(AbstractExcutor.readSqlFile(dir.resolve("missing.sql").toString()).isEmpty());
    }

    @Test
    void clearDbnamePutsDatabaseInPlaceOfSchema() {
        // Table names after INSERT INTO, CREATE TABLE [IF NOT EXISTS] and ALTER TABLE [ONLY] get
        // db1 in place of any schema, bare or qualified; UPDATE is left as it is.
        assertEquals("INSERT INTO db1.t_user (id) VALUES (1);", AbstractExcutor.clearDbname("db1", "INSERT INTO public.t_user (id) VALUES (1);"));
        assertEquals("CREATE TABLE db1.t_user (id int);", AbstractExcutor.clearDbname("db1", "CREATE TABLE t_user (id int);"));
        assertEquals("ALTER TABLE db1.t_user ADD c int;", AbstractExcutor.clearDbname("db1", "ALTER TABLE other.t_user ADD c int;"));
        assertEquals("UPDATE t_user SET c = 1;", AbstractExcutor.clearDbname("db1", "UPDATE t_user SET c = 1;"));
        assertEquals("INSERT INTO db1.t_user VALUES (1);", AbstractExcutor.clearDbname("db1", "INSERT INTO public.t_user VALUES (1);"));
        assertEquals("CREATE TABLE IF NOT EXISTS db1.t_user (id int);", AbstractExcutor.clearDbname("db1", "CREATE TABLE IF NOT EXISTS t_user (id int);"));
        assertEquals("ALTER TABLE ONLY db1.t_user ADD c int;", AbstractExcutor.clearDbname("db1", "ALTER TABLE ONLY t_user ADD c int;"));
    }

    @Test
    void dbIsExistOnBothServers() {
        assertTrue(PostgreSqlExcutor.dbIsExist(HOST, "5432", "postgres", USER, USER));
        assertFalse(PostgreSqlExcutor.dbIsExist(HOST, "5432", "no_such_db", USER, USER));
        assertTrue(MysqlExcutor.dbIsExist(HOST, "3306", "mysql", USER, USER));
        assertFalse(MysqlExcutor.dbIsExist(HOST, "3306", "no_such_db", USER, USER));
    }

    private void runUpdate(String port, String file, String script) {
        // The database name is the file name up to its first underscore, e.g. patchpg_postgres.sql
        // gives patchpg, and it heads the update file's first line.
        String db = file.substring(0, file.indexOf('_'));
        new Patch(dir).write("patch/update", db + ": 1.0 -> 1.1\nany-metrics: 5.0 -> 5.1\n").write("patch/" + file, script);
        // Update's settings are static; Patch's constructor resets writeType but not host, port or
        // credentials, so these carry into later tests.
        Update.writeType = "db";
        Update.host = HOST;
        Update.port = port;
        Update.username = USER;
        Update.password = USER;
        Update.main(new String[0]);
    }

    static void execute(String url, String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url, USER, USER); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    static String query(String url, String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url, USER, USER); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
