/*
 * Exercises the SQL*Plus SET, DEFINE and PROMPT statements and the substitution done by
 * SQLPlusPlaceholderReplacer. Each statement is built from a single Line made by lines and run
 * through execute on a JdbcTemplate over an in-memory H2 connection. The effect is checked in one
 * of three places: the shared replacer's state, the toString of the returned results, or the log
 * text that logged captures by swapping System.err.
 */
package org.flywaydb.core.internal.database.oracle.pro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.line.DefaultLine;
import org.flywaydb.core.internal.line.Line;
import org.flywaydb.core.internal.placeholder.NoopPlaceholderReplacer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SQLPlusStatementsTest {

    private static JdbcTemplate jdbcTemplate;

    /**
     * An instance field, so under JUnit's default per-method lifecycle each test gets a fresh
     * replacer. The ESCAPE # set in one test therefore does not affect the backslash escapes in
     * another. "SCOTT" is what _USER and &_user yield below.
     */
    private final SQLPlusPlaceholderReplacer replacer =
            new SQLPlusPlaceholderReplacer(NoopPlaceholderReplacer.INSTANCE, true, "SCOTT", "ORCL", "1900000000", "19");

    @BeforeAll
    static void database() throws SQLException {
        // Opened once for the whole class, because every statement needs a JdbcTemplate to
        // execute.
        jdbcTemplate = new JdbcTemplate(DriverManager.getConnection("jdbc:h2:mem:sqlplus", "sa", ""));
    }

    @Test
    void setChangesThePlaceholderReplacerOrTheReturnedResults() {
        set("SET DEFINE OFF");
        assertThat(replacer.isDefineOn()).isFalse();
        set("SET DEFINE ^");
        assertThat(replacer.isDefineOn()).isTrue();
        assertThat(replacer.getDefineChar()).isEqualTo('^');
        set("SET ESCAPE #");
        assertThat(replacer.getEscapeChar()).isEqualTo('#');
        set("SET VERIFY OFF");
        assertThat(replacer.isVerifyOn()).isFalse();

        assertThat(set("SET LINESIZE 120")).contains("lineSize=120");
        // FEEDBACK ON is stored as the number 1.
        assertThat(set("SET FEEDBACK ON")).contains("feedback=1");
        assertThat(set("SET HEADING OFF")).contains("heading=false");
        assertThat(set("SET NULL (none)")).contains("nullText=(none)");
        assertThat(set("SET SERVEROUTPUT ON SIZE 20000 FORMAT WRA"))
                .contains("serverOutput=true, serverOutputSize=20000, serverOutputFormat=WRAPPED");
        // The abbreviations SI and FOR are accepted, and TRU resolves through
        // ServerOutputFormat.fromText, which needs at least three letters.
        assertThat(set("SET SERVEROUTPUT ON SI 5000 FOR TRU"))
                .contains("serverOutput=true, serverOutputSize=5000, serverOutputFormat=TRUNCATED");
        assertThat(set("SET SERVEROUTPUT OFF")).contains("serverOutput=false");
    }

    @Test
    void setRejectsBadArgumentsAndOnlyWarnsOfUnknownOptions() {
        assertThatThrownBy(() -> set("SET")).hasMessageContaining("SP2-0545");
        // The accepted bounds are 1 to 32767 for LINESIZE and 0 to 50000 for FEEDBACK.
        assertThatThrownBy(() -> set("SET LINESIZE 40000")).hasMessageContaining("out of range (1 through 32767)");
        assertThatThrownBy(() -> set("SET FEEDBACK 60000")).hasMessageContaining("out of range (0 through 50000)");
        assertThatThrownBy(() -> set("SET ESCAPE x")).hasMessage("Missing argument for SET ESCAPE");
        // An unknown option does not throw; it only logs SP2-0158.
        assertThat(logged(() -> set("SET APPINFO"))).contains("SP2-0158: unknown SET option \"APPINFO\"");
    }

    @Test
    void defineDefinesAndListsVariablesWhateverTheCaseWritten() {
        // The statement is constructed without calling execute, yet the variable is then defined,
        // so defining happens in the constructor. The name is written as myvar and referenced as
        // &MyVar.
        new SQLPlusDefineSqlStatement(lines("DEFINE myvar = 'x y'"), replacer);
        assertThat(replacer.replacePlaceholders("SELECT '&MyVar'")).isEqualTo("SELECT 'x y'");

        assertThat(logged(() -> define("DEFINE MYVAR"))).contains("DEFINE MYVAR = \"x y\" (CHAR)");
        assertThat(logged(() -> define("DEFINE nothing"))).contains("SP2-0135: symbol nothing is UNDEFINED");
        // A bare DEFINE lists built-in variables such as _USER along with user-defined ones.
        assertThat(logged(() -> define("DEFINE"))).contains("DEFINE _USER = \"SCOTT\" (CHAR)", "DEFINE myvar = \"x y\" (CHAR)");
    }

    @Test
    void promptLogsItsText() {
        assertThat(logged(() -> new SQLPlusPromptSqlStatement(lines("PROMPT Hello world")).execute(jdbcTemplate, null)))
                .contains("Hello world");
        // The PROMPT keyword is recognised in lower case too.
        assertThat(logged(() -> new SQLPlusPromptSqlStatement(lines("prompt lower case")).execute(jdbcTemplate, null)))
                .contains("lower case");
    }

    @Test
    void substitutionReplacesDefinedAndBuiltInNamesKeepsEscapedOnesAndFailsOnUndefined() {
        replacer.define("owner", "demo");
        // The expected &_DATE value is today's date as a two-digit day, an upper-cased English
        // three-letter month and a two-digit year.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH)).toUpperCase(Locale.ENGLISH);
        assertThat(replacer.replacePlaceholders("SELECT '&owner', '&_DATE', '&_user' FROM dual"))
                .isEqualTo("SELECT 'demo', '" + today + "', 'SCOTT' FROM dual");
        // The Java literal is R\&D in SQL: the backslash is removed and the & is kept without
        // substitution.
        assertThat(replacer.replacePlaceholders("SELECT 'R\\&D' FROM dual")).isEqualTo("SELECT 'R&D' FROM dual");
        replacer.define("owner_id", "7");
        // &owner_id yields 7 and not demo_id, so the whole name after & is read rather than its
        // defined prefix owner.
        assertThat(replacer.replacePlaceholders("SELECT '&owner', '\\&owner', &owner_id FROM dual"))
                .isEqualTo("SELECT 'demo', '&owner', 7 FROM dual");
        // An undefined name fails instead of being left in the SQL.
        assertThatThrownBy(() -> replacer.replacePlaceholders("SELECT '&missing' FROM dual"))
                .hasMessageContaining("No value provided for placeholder expressions: '&missing");
    }

    private String set(String sql) {
        // Returns the results' toString so that the SET tests can assert on its text.
        return new SQLPlusSetSqlStatement(lines(sql), replacer).execute(jdbcTemplate, null).toString();
    }

    private void define(String sql) {
        new SQLPlusDefineSqlStatement(lines(sql), replacer).execute(jdbcTemplate, null);
    }

    private static List<Line> lines(String sql) {
        return List.of(new DefaultLine(1, sql));
    }

    /** slf4j-simple writes to the System.err of the moment. */
    private static String logged(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, and the same UTF-8 charset is used here and when reading back, so
        // logged text reaches the buffer intact.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally so that an action that throws does not leave later tests writing
            // into this buffer.
            System.setErr(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
