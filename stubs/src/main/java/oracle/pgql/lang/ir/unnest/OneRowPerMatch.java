// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.unnest;

/** The default: one row per path match. */
public class OneRowPerMatch extends RowsPerMatch {

  @Override
  public RowsPerMatchType getRowsPerMatchType() {
    return RowsPerMatchType.ONE_ROW_PER_MATCH;
  }

  @Override
  public String toString() {
    return "";
  }
}
