/*
 * main reads the script line by line, statements cuts those lines into statements, command takes
 * each statement's first word to choose how it runs, and describe turns the returned Results into
 * one printed line. The single SQLPlusPlaceholderReplacer is handed to every SET and DEFINE
 * statement and is also applied to plain SQL. All statements run through one JdbcTemplate over the
 * single H2 connection.
 */
package example;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.flywaydb.core.internal.database.oracle.OracleResults;
import org.flywaydb.core.internal.database.oracle.pro.SQLPlusDefineSqlStatement;
import org.flywaydb.core.internal.database.oracle.pro.SQLPlusPlaceholderReplacer;
import org.flywaydb.core.internal.database.oracle.pro.SQLPlusPromptSqlStatement;
import org.flywaydb.core.internal.database.oracle.pro.SQLPlusSetSqlStatement;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.jdbc.Result;
import org.flywaydb.core.internal.jdbc.Results;
import org.flywaydb.core.internal.line.DefaultLineReader;
import org.flywaydb.core.internal.line.Line;
import org.flywaydb.core.internal.placeholder.NoopPlaceholderReplacer;
import org.flywaydb.core.internal.sqlscript.NoopSqlScriptExecutor;

/**
 * Does the Flyway host's part for the SQL*Plus statements: reads a script (the file given, or the
 * sample beside this class), makes each statement by its first word, runs it on an in-memory H2
 * database standing in for Oracle and prints what it returns.
 */
public final class SQLPlusExample {

    public static void main(String[] args) throws Exception {
        // A path argument is read as UTF-8 from the file system; without one, the sample is read
        // from the classpath.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example", "sa", "");
             Reader reader = args.length > 0 ? new FileReader(args[0], StandardCharsets.UTF_8)
                     : new InputStreamReader(SQLPlusExample.class.getResourceAsStream("/example/sqlplus-sample.sql"), StandardCharsets.UTF_8)) {
            DatabaseMetaData metaData = connection.getMetaData();
            // The replacer is given the user name, product version and product name read from H2's
            // metadata.
            SQLPlusPlaceholderReplacer replacer = new SQLPlusPlaceholderReplacer(NoopPlaceholderReplacer.INSTANCE, true,
                    metaData.getUserName(), "example", metaData.getDatabaseProductVersion(), metaData.getDatabaseProductName());
            JdbcTemplate jdbcTemplate = new JdbcTemplate(connection);
            for (List<Line> lines : statements(new DefaultLineReader(reader))) {
                String sql = join(lines);
                String command = command(lines);
                Results results;
                // SET must match exactly, DEF and DEFINE share one branch, and the prompt commands
                // use the pattern that SQLPlusPromptSqlStatement publishes; anything else runs as
                // ordinary SQL.
                if (command.equals("SET")) {
                    results = new SQLPlusSetSqlStatement(lines, replacer).execute(jdbcTemplate, NoopSqlScriptExecutor.INSTANCE);
                } else if (command.matches("DEF(INE)?")) {
                    results = new SQLPlusDefineSqlStatement(lines, replacer).execute(jdbcTemplate, NoopSqlScriptExecutor.INSTANCE);
                } else if (command.matches(SQLPlusPromptSqlStatement.PROMPT_COMMANDS)) {
                    results = new SQLPlusPromptSqlStatement(lines).execute(jdbcTemplate, NoopSqlScriptExecutor.INSTANCE);
                } else {
                    // The trailing semicolon and any whitespace after it are cut before
                    // placeholders are replaced, so "SELECT 1;  " runs as "SELECT 1".
                    results = jdbcTemplate.executeStatement(replacer.replacePlaceholders(sql.replaceAll(";\\s*$", "")));
                }
                System.out.println(sql + "\n  -> " + describe(results));
            }
        }
    }

    /** A SQL*Plus command is one line, continued by a trailing dash; other SQL ends with a semicolon. */
    private static List<List<Line>> statements(DefaultLineReader reader) {
        List<List<Line>> statements = new ArrayList<>();
        List<Line> current = new ArrayList<>();
        // Blank and comment lines are skipped only between statements; once a statement has begun,
        // they are kept in it.
        for (Line line = reader.readLine(); line != null; line = reader.readLine()) {
            String text = line.getLine().trim();
            if (current.isEmpty() && (text.isEmpty() || text.startsWith("--"))) {
                continue;
            }
            current.add(line);
            boolean sqlPlus = command(current).matches("SET|DEF(INE)?|" + SQLPlusPromptSqlStatement.PROMPT_COMMANDS);
            // A SQL*Plus command ends on the first line that does not end in a dash, so "PROMPT a
            // -" followed by "b" makes one statement; other SQL ends on a line ending with a
            // semicolon.
            if (sqlPlus ? !text.endsWith("-") : text.endsWith(";")) {
                statements.add(current);
                current = new ArrayList<>();
            }
        }
        return statements;
    }

    private static String command(List<Line> lines) {
        // Takes the first word upper-cased with the English locale, so "define x = 1" gives DEFINE
        // whatever the default locale is.
        return lines.get(0).getLine().trim().split("\\s+")[0].toUpperCase(Locale.ENGLISH);
    }

    private static String join(List<Line> lines) {
        StringBuilder sql = new StringBuilder();
        // Lines are appended as they are, with nothing inserted between them.
        lines.forEach(line -> sql.append(line.getLine()));
        return sql.toString().trim();
    }

    private static String describe(Results results) {
        // Oracle results print through their own toString; any other Results lists one update
        // count per result, plus the exception message if there is one.
        if (results instanceof OracleResults) {
            return results.toString();
        }
        List<Long> updateCounts = new ArrayList<>();
        for (Result result : results.getResults()) {
            updateCounts.add(result.getUpdateCount());
        }
        return "updateCounts=" + updateCounts + (results.getException() == null ? "" : ", error=" + results.getException().getMessage());
    }
}
