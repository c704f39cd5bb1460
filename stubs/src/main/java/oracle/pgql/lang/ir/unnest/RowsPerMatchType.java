// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.unnest;

public enum RowsPerMatchType {
  ONE_ROW_PER_MATCH, ONE_ROW_PER_STEP
}
