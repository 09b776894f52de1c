package org.flywaydb.core.internal.database.oracle.pro;

import java.util.List;

import org.flywaydb.core.internal.line.Line;
import org.flywaydb.core.internal.sqlscript.AbstractSqlStatement;
import org.flywaydb.core.internal.sqlscript.Delimiter;

abstract class AbstractSQLPlusSqlStatement extends AbstractSqlStatement {
    AbstractSQLPlusSqlStatement(List<Line> lines) {
        // Let us handle SQL*Plus statements ending with a semicolon ;
        super(lines, Delimiter.SEMICOLON);
    }

    /**
     * Get the delimiter associated to the statement.
     *
     * @return The delimiter.
     */
    @Override
    public String getDelimiter() {
        // SQL*Plus statements have no delimiter
        return "";
    }
    
    @Override
    protected String getLine(Line line) {
        // SQL*Plus continues a line with a trailing dash; joining here turns "a -\nb" into "a  b"
        // before the statement text is put together.
        return super.getLine(line).replace("-\n", " ");
    }
}
