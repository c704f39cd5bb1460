package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryVariable;

/**
 * A reachability path read from a recursive WITH element (see {@link #withElement}): the fewest-hop
 * path from the translated source to the translated destination with at least minHops steps.
 * patternTranslation is the name of the WITH element.
 */
public class RecursivePathProjection extends PathProjection {

  // The search ran from the destination, so START$ is the destination
  private final boolean reversed;
  // Restriction of the search's end vertex (pushed end filter), or null
  private final String endFilter;
  // Whether the WITH element carries the expanded path
  private final boolean expPath;

  public RecursivePathProjection(QueryVariable alias, String srcTranslation, String dstTranslation,
      String tmpName, long minHops, long maxHops, boolean expPath, boolean expPathClob, boolean reversed,
      String endFilter) {

    // No k value (-1) and no row numbering: only one path is read.
    super(alias, srcTranslation, dstTranslation, tmpName, -1, minHops, maxHops, false, expPathClob);
    this.reversed = reversed;
    this.endFilter = endFilter;
    this.expPath = expPath;
    // Lateral, so that the subquery can read the source and destination of the enclosing row.
    isSubquery = true;
    isLateral = true;
  }

  /**
   * The recursive WITH element: (START$, END$, HOPS$[, EXP_PATH]) for every walk from a vertex of
   * startFilter (a query of ID$) over the steps (a query of SRC$, DST$, STEP$), without repeating a
   * vertex, of at most maxHops steps (-1 unbounded). Reversed, the steps are walked backwards.
   */
  public static String withElement(String tmpName, String startFilter, String steps, long maxHops,
      boolean reversed, boolean expPath, boolean expPathClob) {

    // Reversed, each step is followed from DST$ to SRC$.
    String from = reversed ? "\"DST$\"" : "\"SRC$\"";
    String to = reversed ? "\"SRC$\"" : "\"DST$\"";
    // Base rows: every start vertex as its own end at 0 hops. CYCLE ends a walk that comes back to
    // an END$ already on it.
    return tmpName + " (\"START$\", \"END$\", \"HOPS$\"" + (expPath ? ", \"EXP_PATH\"" : "") + ") AS (\n"
        + "SELECT \"ID$\", \"ID$\", 0"
        + (expPath ? ", CAST(NULL AS " + (expPathClob ? "CLOB" : "VARCHAR2(4000)") + ")" : "")
        + " FROM (" + startFilter + ")\nUNION ALL\n"
        + "SELECT t.\"START$\", s." + to + ", t.\"HOPS$\" + 1" + (expPath ? ", t.\"EXP_PATH\" || s.\"STEP$\"" : "")
        + "\nFROM " + tmpName + " t, (" + steps + ") s\nWHERE s." + from + " = t.\"END$\""
        + (maxHops < 0 ? "" : " AND t.\"HOPS$\" < " + maxHops)
        + ")\nCYCLE \"END$\" SET \"CYCLE$\" TO 'Y' DEFAULT 'N'";
  }

  @Override
  public String prettyPrint() {

    // Reversed, START$ holds the destination, so the two ends swap.
    String start = reversed ? dstTranslation : srcTranslation;
    String end = reversed ? srcTranslation : dstTranslation;
    // Fewest hops among walks of at least minHops: ORDER BY HOPS$ and keep the first row.
    String query = "SELECT \"HOPS$\""
        + (expPath ? ", '<EXP_PATH>' || \"EXP_PATH\" || '</EXP_PATH>' AS \"EXP_PATH\"" : "")
        + " FROM " + patternTranslation + " WHERE \"START$\" = " + start + " AND \"END$\" = " + end
        + " AND \"HOPS$\" >= " + minHops + (endFilter == null ? "" : " AND \"END$\" IN (" + endFilter + ")")
        + " ORDER BY \"HOPS$\" FETCH FIRST 1 ROWS ONLY";
    return wrapSubquery(query) + " " + PgqlUtils.printIdentifier(alias.getName());
  }
}
