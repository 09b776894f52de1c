package org.flywaydb.core.internal.database;

import java.sql.SQLException;

import org.flywaydb.core.internal.util.SqlCallable;

/**
 * Default execution strategy, uses the callable in the current thread.
 */
public class DefaultExecutionStrategy implements DatabaseExecutionStrategy {
    /** {@inheritDoc} */
    @Override
    public <T> T execute(final SqlCallable<T> callable) throws SQLException {
        // Runs in the calling thread with no retry. Any SQLException propagates unchanged.
        return callable.call();
    }
}
