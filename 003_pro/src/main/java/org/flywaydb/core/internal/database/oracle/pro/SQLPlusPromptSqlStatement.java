package org.flywaydb.core.internal.database.oracle.pro;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.jdbc.Results;
import org.flywaydb.core.internal.line.Line;
import org.flywaydb.core.internal.sqlscript.SqlScriptExecutor;

/**
 * PROMPT
 * 
 * Sends the specified message or a blank line to the user's screen
 * 
 * PROMPT [text | recmdblk]
 * 
 * Summary table of commands:
 * 
 * Command: PRO[MPT]
 * Required Privileges: None
 * Functional Summary: Sends the specified message to the screen
 */
public class SQLPlusPromptSqlStatement extends AbstractSQLPlusSqlStatement {
    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog(SQLPlusPromptSqlStatement.class);
    
    /**
     * PRO or PROMPT at the very start of the text, matched whatever its case.
     */
    public static final String PROMPT_COMMANDS = "PRO(MPT)?";

    /**
     * (?s) = Used to let the . match any character
     */
    private static final Pattern PROMPT_ARGS_REGEX = Pattern.compile( "^(" + PROMPT_COMMANDS + ")\\s?(?s)(.*)", Pattern.CASE_INSENSITIVE);
    
    /**
     * Creates a new sqlplus statement.
     *
     * @param lines The lines making up this statement.
     */
    public SQLPlusPromptSqlStatement(List<Line> lines) {
        super(lines);
    }

    @Override
    public Results execute(JdbcTemplate jdbcTemplate, SqlScriptExecutor sqlScriptExecutor) {
        // Only logs the message; nothing is sent to the database.
        LOG.info(transformSql());
        return new Results();
    }
    
    /**
     * @return the message that is logged
     */
    String transformSql() {
        Matcher matcher = PROMPT_ARGS_REGEX.matcher(getSql());
        matcher.find();
        
        // Group 3 is everything after the command and at most one whitespace character, so "PROMPT
        // Hi" logs " Hi" and a bare "PRO" logs an empty line.
        return matcher.group(3);
    }
}
