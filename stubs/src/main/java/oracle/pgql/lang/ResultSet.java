// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang;

/** A result set: a cursor over rows, each read through {@link ResultAccess}. */
public interface ResultSet<T extends ResultAccess> extends ResultAccess, Iterable<T>, AutoCloseable {

  ResultSetMetaData getMetaData() throws PgqlException;

  boolean next() throws PgqlException;

  boolean previous() throws PgqlException;

  boolean first() throws PgqlException;

  boolean last() throws PgqlException;

  void beforeFirst() throws PgqlException;

  void afterLast() throws PgqlException;

  boolean absolute(long row) throws PgqlException;

  boolean relative(long rows) throws PgqlException;

  @Override
  void close() throws PgqlException;
}
