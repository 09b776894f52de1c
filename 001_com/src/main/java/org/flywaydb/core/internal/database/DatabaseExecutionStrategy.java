package org.flywaydb.core.internal.database;

import java.sql.SQLException;

import org.flywaydb.core.internal.util.SqlCallable;

/**
 * Strategy interface for executing database statements.
 */
public interface DatabaseExecutionStrategy {
    /**
     * Execute the statement.
     *
     * @param callable The statement to execute.
     * @param <T> The return type.
     * @return The result.
     */
    <T> T execute(final SqlCallable<T> callable) throws SQLException;
}
