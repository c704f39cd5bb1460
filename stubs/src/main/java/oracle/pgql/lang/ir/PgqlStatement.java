// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

/** A parsed PGQL statement. */
public interface PgqlStatement {

  StatementType getStatementType();
}
