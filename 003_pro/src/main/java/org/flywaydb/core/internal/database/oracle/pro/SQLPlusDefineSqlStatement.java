/*
 * Handles a SQL*Plus DEFINE command while the statement is built, not when it runs. After the DEF
 * or DEFINE keyword is stripped, a "name = value" form is stored at once in the shared placeholder
 * replacer, so later statements can use it. Any other form records variables to show. Executing
 * sends no SQL; it only logs what was recorded.
 */
package org.flywaydb.core.internal.database.oracle.pro;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.jdbc.Results;
import org.flywaydb.core.internal.line.Line;
import org.flywaydb.core.internal.sqlscript.SqlScriptExecutor;
import org.flywaydb.core.internal.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLPlusDefineSqlStatement extends AbstractSQLPlusSqlStatement {
    private final static Logger LOGGER = LoggerFactory.getLogger(SQLPlusDefineSqlStatement.class);
    
    /**
     * Names to log, sorted by TreeMap order; a null value marks a name with no value.
     */
    private final Map<String, String> varsToPrint = new TreeMap<>();
    
    public SQLPlusDefineSqlStatement(List<Line> lines, SQLPlusPlaceholderReplacer sqlPlusPlaceholderReplacer) {
        super(lines);
        
        String sql = getSql();
        
        // remove DEFINE
        sql = sql.replaceFirst("(?i)(DEF(INE)?)[ ]?", "");
        
        // join lines continued with a trailing dash
        sql = sql.replace("-\n", " ");
        
        // For "DEFINE x = 'a b'" the text is "x = 'a b'", so idx is 2, the name is "x" and the
        // value is "a b".
        int idx = sql.indexOf("=");
        if (idx > 0) {
            String varName = sql.substring(0, idx).trim();
            String varValue = sql.substring(idx + 1).trim();
            // remove surrounding quotes
            if (varValue.startsWith("'") && varValue.endsWith("'")) {
                varValue = varValue.substring(1, varValue.length()-1);
            }
            sqlPlusPlaceholderReplacer.define(varName, varValue);
        }
        else {
            String varName = sql.trim();
            if (StringUtils.hasLength(varName)) {
                // print only the variable specified
                varsToPrint.put(varName, sqlPlusPlaceholderReplacer.getPlaceholderReplacements().get(varName)); 
            }
            else {
                // print all variables
                varsToPrint.putAll(sqlPlusPlaceholderReplacer.getPlaceholderReplacements());
            }
        }
    }

    @Override
    public Results execute(JdbcTemplate jdbcTemplate, SqlScriptExecutor sqlScriptExecutor) {
        for(Map.Entry<String, String> entry : varsToPrint.entrySet()) {
            // Null here means the lookup found no such name.
            if (entry.getValue() == null) {
                LOGGER.warn("SP2-0135: symbol " + entry.getKey() + " is UNDEFINED");
            }
            else {
                // A define var is always reported as CHAR
                LOGGER.info("DEFINE " + entry.getKey() + " = \"" + entry.getValue() + "\" (CHAR)");
            }
        }
        
        return new Results();
    }
}
