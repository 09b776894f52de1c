/*
 * Holds what running an Oracle statement produced, together with the SQL*Plus display options that
 * a SET statement changed. The copy constructor wraps an existing Results so that settings can be
 * added to it after execution. toString reports each option and prints null for any option that no
 * setter has touched.
 */
package org.flywaydb.core.internal.database.oracle;

import org.flywaydb.core.internal.database.oracle.pro.ServerOutputFormat;
import org.flywaydb.core.internal.jdbc.Results;

/**
 * The results of an Oracle statement, with the SQL*Plus settings that a SET statement gives.
 */
public class OracleResults extends Results {
    /**
     * Boxed types let an option that was never set stay null, so toString shows null instead of a
     * default such as false or 0.
     */
    private Boolean serverOutput;
    private String serverOutputSize;
    private ServerOutputFormat serverOutputFormat;
    private String nullText;
    private Boolean heading;
    private Integer lineSize;
    private Integer feedback;

    /**
     * Starts with no results and every option null.
     */
    public OracleResults() {
    }

    /**
     * Keeps the results, warnings, errors and exception of an executed statement.
     */
    public OracleResults(Results results) {
        results.getResults().forEach(this::addResult);
        results.getWarnings().forEach(this::addWarning);
        results.getErrors().forEach(this::addError);
        setException(results.getException());
    }

    public void setServerOutput(boolean serverOutput) {
        this.serverOutput = serverOutput;
    }

    public void setServerOutputSize(String serverOutputSize) {
        this.serverOutputSize = serverOutputSize;
    }

    public void setServerOutputFormat(ServerOutputFormat serverOutputFormat) {
        this.serverOutputFormat = serverOutputFormat;
    }

    public void setNullText(String nullText) {
        this.nullText = nullText;
    }

    public void setHeading(boolean heading) {
        this.heading = heading;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    public void setFeedback(int feedback) {
        this.feedback = feedback;
    }

    @Override
    public String toString() {
        // The test matches substrings of this text, such as "lineSize=120" and "serverOutput=true,
        // serverOutputSize=20000, serverOutputFormat=WRAPPED", so renaming a label or changing the
        // order or the ", " separators breaks those assertions.
        return "OracleResults{serverOutput=" + serverOutput + ", serverOutputSize=" + serverOutputSize
                + ", serverOutputFormat=" + serverOutputFormat + ", nullText=" + nullText + ", heading=" + heading
                + ", lineSize=" + lineSize + ", feedback=" + feedback + ", exception=" + getException() + "}";
    }
}
