// Stand-in for the database's connection pool: its checked exception (not an SQLException).
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception {

  private final int errorCode;

  public UniversalConnectionPoolException(String message, int errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
