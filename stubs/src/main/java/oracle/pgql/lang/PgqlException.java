// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang;

public class PgqlException extends Exception {

  private static final long serialVersionUID = 1L;

  public PgqlException(String message) {
    super(message);
  }

  public PgqlException(Throwable cause) {
    super(cause);
  }
}
