// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang;

import oracle.pgql.lang.metadata.AbstractMetadataProvider;

/** Entry point: parses PGQL text into the IR. */
public class Pgql {

  public Pgql() throws PgqlException {
  }

  /** Parses the statement; a syntax error gives a result with isQueryValid() false, not an exception. */
  public PgqlResult parse(String queryString, AbstractMetadataProvider metadataProvider) throws PgqlException {
    return new PgqlParser(queryString).parseStatement();
  }
}
