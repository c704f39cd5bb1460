package oracle.pg.rdbms.sqlpgq.exception;

/**
 * Unchecked wrapper for SQL and I/O failures while a SQL/PGQ result is prepared for visualization.
 */
public class SqlPgqVisualizationException extends RuntimeException {
  /**
   * Keeps the original failure as the cause; callers look at getCause to find the SQLException.
   */
  public SqlPgqVisualizationException(Throwable cause) {
    super(cause);
  }
}
