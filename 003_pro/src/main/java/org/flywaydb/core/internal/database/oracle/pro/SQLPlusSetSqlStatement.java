package org.flywaydb.core.internal.database.oracle.pro;

import java.util.List;
import java.util.Locale;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.database.oracle.OracleResults;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.jdbc.Results;
import org.flywaydb.core.internal.line.Line;
import org.flywaydb.core.internal.sqlscript.SqlScriptExecutor;
import org.flywaydb.core.internal.util.StringUtils;

/**
 * Parses one SQL*Plus SET statement. DEFINE, ESCAPE, SCAN, VERIFY, SUFFIX and LINESIZE changes go
 * to the placeholder replacer while parsing; the rest is kept in fields and applied by execute.
 */
public class SQLPlusSetSqlStatement extends AbstractSQLPlusSqlStatement {
    private static final Log LOG = LogFactory.getLog(SQLPlusSetSqlStatement.class);

    private Boolean heading;
    private Boolean serverOutput;
    String serverOutputSize;
    /**
     * OracleResults#setServerOutputFormat
     */
    private ServerOutputFormat serverOutputFormat;
    /**
     * The FLAGGER level, applied with "ALTER SESSION SET FLAGGER=".
     */
    private String flagger;
    private Integer feedback;
    private Integer lineSize;
    String nullText;
    /** if unknown this command will only set a log message on the Warning channel */
    private String unknown;

    /**
     * Creates a new sqlplus statement.
     * 
     * @param lines
     *            The lines making up this statement.
     */
    public SQLPlusSetSqlStatement(List<Line> lines, SQLPlusPlaceholderReplacer sqlPlusPlaceholderReplacer) {
        super(lines);

        // split the statement into its tokens
        String sql = getSql();
        // Tokens are split on spaces, with double quotes grouping text, and token 0 is the SET
        // keyword itself.
        List<String> allTokens = StringUtils.tokenizeToStringCollection(sql, ' ', '"');

        // A bare SET is rejected before any option is read.
        if (allTokens.size() == 1) {
            throw new FlywayException("SP2-0545: SET command requires an argument.");
        } else {
            // skip SET command
            for (int pos = 1; pos < allTokens.size(); pos++) {
                if (tokenMatches(allTokens, pos, "SERVEROUT(PUT)?")) {
                    /* SET SERVEROUT[PUT] {ON | OFF} [SI[ZE] n] [FOR[MAT] {WRA[PPED] | WOR[D_WRAPPED] | TRU[NCATED]}] */
                    // SERVEROUT[PUT] {ON | OFF}
                    pos++;
                    // Any token other than ON, including a missing one, is treated as OFF.
                    serverOutput = tokenEquals(allTokens, pos, "ON");
                    if (serverOutput) {
                        // SERVEROUT[PUT] ON
                        if (tokenMatches(allTokens, pos + 1, "SI(ZE)?")) {
                            // [SI[ZE] n]
                            pos++;
                            pos++;
                            // The size token is stored as written and execute decides whether it
                            // is usable.
                            serverOutputSize = getToken(allTokens, pos);
                        }
                        if (tokenMatches(allTokens, pos + 1, "FOR(MAT)?") && tokenMatches(allTokens, pos + 2, "(WRA(PPED)?)|(WOR(D_WRAPPED)?)|(TRU(NCATED)?)")) {
                            // [FOR[MAT] {WRA[PPED] | WOR[D_WRAPPED] | TRU[NCATED]}]
                            pos++;
                            pos++;
                            serverOutputFormat = ServerOutputFormat.fromText(getToken(allTokens, pos));
                        }
                    } else {
                        // SERVEROUT[PUT] OFF
                        serverOutputSize = "UNLIMITED";
                        serverOutputFormat = ServerOutputFormat.WORD_WRAPPED;
                    }

                } else if (tokenEquals(allTokens, pos, "NULL")) {
                    /*
                     * SET NULL <text>
                     * 
                     * Defines the text to be printed for null values in query results.
                     */
                    pos++;
                    // A missing argument leaves nullText null, so nothing is applied.
                    nullText = getToken(allTokens, pos);
                } else if (tokenMatches(allTokens, pos, "DEF(INE)?")) {
                    // DEF[INE]
                    pos++;
                    if (tokenEquals(allTokens, pos, "ON")) {
                        // DEF[INE] ON
                        sqlPlusPlaceholderReplacer.setDefineOn(true);
                        // DEFINE ON also restores '&' as the define char.
                        sqlPlusPlaceholderReplacer.setDefineChar(SQLPlusPlaceholderReplacer.DEFAULT_DEFINE_CHAR);
                    } else if (tokenEquals(allTokens, pos, "OFF")) {
                        // DEF[INE] OFF
                        sqlPlusPlaceholderReplacer.setDefineOn(false);
                    } else if (tokenMatches(allTokens, pos, "[^A-Z0-9 ]")) {
                        // DEF[INE] <c>
                        sqlPlusPlaceholderReplacer.setDefineOn(true);
                        // Reached only for a one-character token that is not a letter, digit or
                        // space once upper-cased, so a letter such as x is rejected.
                        sqlPlusPlaceholderReplacer.setDefineChar(allTokens.get(pos).charAt(0));
                    } else {
                        throw new FlywayException("Missing argument for SET DEFINE");
                    }
                } else if (tokenMatches(allTokens, pos, "ESC(APE)?")) {
                    /*
                     * ESC[APE] {\ | <c> | ON | OFF}
                     * 
                     * Defines escape character to '\' or <c>. ON or OFF defines availability of escape character.
                     */
                    pos++;
                    if (tokenEquals(allTokens, pos, "ON")) {
                        // ESC[APE] ON
                        sqlPlusPlaceholderReplacer.setEscapeOn(true);
                    } else if (tokenEquals(allTokens, pos, "OFF")) {
                        // ESC[APE] OFF
                        sqlPlusPlaceholderReplacer.setEscapeOn(false);
                    } else if (tokenMatches(allTokens, pos, "[^A-Z0-9 ]")) {
                        // ESC[APE] <c>
                        sqlPlusPlaceholderReplacer.setEscapeChar(allTokens.get(pos).charAt(0));
                    } else {
                        throw new FlywayException("Missing argument for SET ESCAPE");
                    }
                } else if (tokenMatches(allTokens, pos, "FEED(BACK)?")) {
                    /*
                     * SET FEED[BACK] {6 | n | ON | OFF}
                     * 
                     * Displays the number of records returned by a script when a query is executed. If ON is set, the number of records should be displayed only when the query returns at least n records. OFF suppresses the display.
                     */
                    pos++;
                    if (tokenEquals(allTokens, pos, "ON")) {
                        feedback = 1;
                    } else if (tokenEquals(allTokens, pos, "OFF")) {
                        feedback = 0;
                    } else if (tokenMatches(allTokens, pos, "[0-9]{1,5}")) {
                        // At most five digits keeps parseInt from overflowing; the 0 to 50000
                        // range is checked in execute.
                        feedback = Integer.parseInt(allTokens.get(pos));
                    } else {
                        throw new FlywayException("SP2-0267: feedback option " + getToken(allTokens, pos) + " out of range (0 through 50000)");
                    }
                } else if (tokenEquals(allTokens, pos, "FLAGGER")) {
                    /*
                     * SET FLAGGER {OFF | ENTRY | INTERMED[IATE] | FULL }
                     * 
                     * Specifies if a warning message is to be displayed when non-standard SQL syntax is issued, based on the option specified:
                     *  -- OFF suppresses warning messages.
                     *  -- ENTRY uses the ANSI/ISO Entry level.
                     *  -- INTERMED uses the ANSI/ISO Intermediate level.
                     *  -- FULL uses the ANSI/ISO Full level.
                     */
                    pos++;
                    if (tokenMatches(allTokens, pos, "OFF|ENTRY|INTERMED(IATE)?|FULL")) {
                        // The keyword is matched case-insensitively but stored as typed, and is
                        // later concatenated into ALTER SESSION.
                        flagger = getToken(allTokens, pos);
                    } else {
                        throw new FlywayException("Missing argument for SET FLAGGER");
                    }
                } else if (tokenEquals(allTokens, pos, "SCAN")) {
                    /*
                     * SET SCAN {ON | OFF}
                     * 
                     * When ON (default), recognises substitution variables in a script. If OFF, no recognition occurs.
                     */
                    pos++;
                    if (tokenEquals(allTokens, pos, "ON")) {
                        // SCAN shares the define switch but, unlike DEFINE ON, keeps the current
                        // define char.
                        sqlPlusPlaceholderReplacer.setDefineOn(true);
                    } else if (tokenEquals(allTokens, pos, "OFF")) {
                        sqlPlusPlaceholderReplacer.setDefineOn(false);
                    } else {
                        throw new FlywayException("SP2-0265: scan must be set ON or OFF");
                    }
                } else if (tokenMatches(allTokens, pos, "HEA(DING)?")) {
                    /*
                     * SET HEA[DING] {ON | OFF}
                     * 
                     * Specifies if column headings are printed in a report.
                     */
                    pos++;
                    if (tokenEquals(allTokens, pos, "ON")) {
                        heading = true;
                    } else if (tokenEquals(allTokens, pos, "OFF")) {
                        heading = false;
                    } else {
                        throw new FlywayException("SP2-0265: heading must be set ON or OFF");
                    }
                } else if (tokenMatches(allTokens, pos, "SUF(FIX)?")) {
                    /*
                     * SET SUF[FIX] <suffix>
                     * 
                     * Sets the default file suffix to use in SQL*Plus commands. The default is sql.
                     */
                    pos++;
                    sqlPlusPlaceholderReplacer.setSuffix(getToken(allTokens, pos));
                } else if (tokenMatches(allTokens, pos, "LIN(ESIZE)?")) {
                    /*
                     * SET LIN[ESIZE] {80 | n}
                     * 
                     * Sets the total number of characters that SQL*Plus displays on one line before beginning a new line.
                     */
                    pos++;
                    if (tokenMatches(allTokens, pos, "[0-9]{1,5}")) {
                        // Up to five digits keeps parseInt in range; the replacer gets the value
                        // now, while the 1 to 32767 check happens only in execute.
                        lineSize = Integer.parseInt(allTokens.get(pos));
                        sqlPlusPlaceholderReplacer.setLineSize(lineSize);
                    } else {
                        throw new FlywayException("SP2-0268: linesize option not a valid number");
                    }
                } else if (tokenMatches(allTokens, pos, "VER(IFY)?")) {
                    /*
                     * SET VER[IFY] {ON | OFF}
                     * 
                     * Lists a command text before and after replacing substitution variables with values.
                     */
                    pos++;
                    if (tokenEquals(allTokens, pos, "ON")) {
                        sqlPlusPlaceholderReplacer.setVerifyOn(true);
                    } else if (tokenEquals(allTokens, pos, "OFF")) {
                        sqlPlusPlaceholderReplacer.setVerifyOn(false);
                    } else {
                        throw new FlywayException("SP2-0265: verify must be set ON or OFF");
                    }
                } else {
                    // Each unrecognised token overwrites the previous one, so only the last is
                    // reported.
                    unknown = getToken(allTokens, pos);
                }
            }
        }
    }

    /**
     * Positions past the end yield null instead of throwing, so a missing argument reaches the
     * caller's own checks.
     */
    private String getToken(List<String> allTokens, int pos) {
        if (pos >= allTokens.size()) {
            return null;
        } else {
            return allTokens.get(pos);
        }
    }

    private boolean tokenMatches(List<String> allTokens, int pos, String regex) {
        if (pos >= allTokens.size()) {
            return false;
        } else {
            // Upper-cased with a fixed locale so keyword matching does not depend on the default
            // locale.
            return allTokens.get(pos).toUpperCase(Locale.ENGLISH).matches(regex);
        }
    }

    private boolean tokenEquals(List<String> allTokens, int pos, String text) {
        if (pos >= allTokens.size()) {
            return false;
        } else {
            return allTokens.get(pos).toUpperCase(Locale.ENGLISH).equals(text);
        }
    }

    /**
     * Only the first setting found in this order is applied: SERVEROUTPUT, NULL, FLAGGER, HEADING,
     * LINESIZE, FEEDBACK, then the unknown-option warning. Options written later in the same SET
     * are not applied here.
     */
    @Override
    public Results execute(JdbcTemplate jdbcTemplate, SqlScriptExecutor sqlScriptExecutor) {
        if (Boolean.TRUE.equals(serverOutput)) {
            // Only a four- to seven-digit size is passed to DBMS_OUTPUT.ENABLE; UNLIMITED, any
            // other value or no size passes a NULL buffer size. For example, SIZE 20000 gives
            // ENABLE(20000).
            OracleResults oracleResults = new OracleResults(jdbcTemplate.executeStatement("BEGIN\nDBMS_OUTPUT.ENABLE("
                    + (serverOutputSize != null && serverOutputSize.matches("[0-9]{4,7}") ? serverOutputSize : "buffer_size => NULL") + ");\nEND;"));
            oracleResults.setServerOutput(true);
            if (serverOutputSize != null) {
                oracleResults.setServerOutputSize(serverOutputSize);
            }
            if (serverOutputFormat != null) {
                oracleResults.setServerOutputFormat(serverOutputFormat);
            }
            return oracleResults;
        } else if (Boolean.FALSE.equals(serverOutput)) {
            // OFF disables DBMS_OUTPUT for the session.
            OracleResults oracleResults = new OracleResults(jdbcTemplate.executeStatement("BEGIN\nDBMS_OUTPUT.DISABLE;\nEND;"));
            oracleResults.setServerOutput(false);
            return oracleResults;
        } else if (nullText != null) {
            OracleResults oracleResults = new OracleResults();
            oracleResults.setNullText(nullText);
            return oracleResults;
        } else if (flagger != null) {
            return jdbcTemplate.executeStatement("ALTER SESSION SET FLAGGER=" + flagger);
        } else if (heading != null) {
            OracleResults oracleResults = new OracleResults();
            oracleResults.setHeading(heading);
            return oracleResults;
        } else if (lineSize != null) {
            // The range is checked here rather than while parsing; the replacer already holds the
            // parsed value.
            if (lineSize < 1 || lineSize > 32767) {
                throw new FlywayException("SP2-0267: linesize option " + lineSize + " out of range (1 through 32767)");
            } else {
                OracleResults oracleResults = new OracleResults();
                oracleResults.setLineSize(lineSize);
                return oracleResults;
            }
        } else if (feedback != null) {
            // Values above 50000 get past the five-digit parse and are rejected here.
            if (feedback < 0 || feedback > 50000) {
                throw new FlywayException("SP2-0267: feedback option " + feedback + " out of range (0 through 50000)");
            } else {
                OracleResults oracleResults = new OracleResults();
                oracleResults.setFeedback(feedback);
                return oracleResults;
            }
        } else if (unknown != null) {
            // unknown SET options are only reported, execution continues
            LOG.warn("SP2-0158: unknown SET option " + "\"" + unknown + "\"");
        }
        // Returned when nothing applies, including after an unknown-option warning.
        return new OracleResults();
    }
}
