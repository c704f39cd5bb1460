// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.unnest;

/** How many rows a path match yields. */
public abstract class RowsPerMatch {

  public abstract RowsPerMatchType getRowsPerMatchType();
}
