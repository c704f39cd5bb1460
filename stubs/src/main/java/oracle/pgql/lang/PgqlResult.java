// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang;

import oracle.pgql.lang.ir.PgqlStatement;

/** The outcome of a parse: the statement, or (when not valid) the error messages. */
public class PgqlResult {

  private final boolean queryValid;
  private final String errorMessages;
  private final PgqlStatement pgqlStatement;

  public PgqlResult(boolean queryValid, String errorMessages, PgqlStatement pgqlStatement) {
    this.queryValid = queryValid;
    this.errorMessages = errorMessages;
    this.pgqlStatement = pgqlStatement;
  }

  public boolean isQueryValid() {
    return queryValid;
  }

  /** null when the query is valid. */
  public String getErrorMessages() {
    return errorMessages;
  }

  /** null when the query is not valid. */
  public PgqlStatement getPgqlStatement() {
    return pgqlStatement;
  }
}
