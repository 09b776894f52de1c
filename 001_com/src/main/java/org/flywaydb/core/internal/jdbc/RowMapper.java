package org.flywaydb.core.internal.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Functional interface to create an object from a row of a SQL ResultSet.
 */
public interface RowMapper<T> {
  /**
   * Maps the specified ResultSet, returning an object.
   *
   * @param resultSet The resultSet to retrieve the data from.
   * @return The object created from the row.
   * @throws SQLException if the row could not be mapped.
   */
  T mapRow(final ResultSet resultSet) throws SQLException;
}
