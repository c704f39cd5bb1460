package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryVariable;

/**
 * The k shortest paths from the translated source to the translated destination, one row each,
 * found by the query's shortest_path_function (see {@link #function}) over the steps in
 * patternTranslation (a query of SRC$, DST$, STEP$). kValue -1 gives all the shortest paths. The
 * paths are numbered (ROWNUM_COL) when there may be several, or when MATCHNUM reads the number.
 */
public class ShortestPathProjection extends PathProjection {

  private final boolean reversed;
  // Whether the steps are handed to the function as a cursor, else as the text of their query
  private final boolean cursor;

  public ShortestPathProjection(QueryVariable alias, String srcTranslation, String dstTranslation,
      String steps, int kValue, long minHops, long maxHops, boolean expPathClob, boolean reversed,
      boolean cursor, boolean matchnum) {

    // Rows are numbered unless exactly one path is asked for and MATCHNUM is not read.
    super(alias, srcTranslation, dstTranslation, steps, kValue, minHops, maxHops, kValue != 1 || matchnum,
        expPathClob);
    this.reversed = reversed;
    this.cursor = cursor;
    isSubquery = true;
    isLateral = true;
  }

  /**
   * The WITH FUNCTION clause: a breadth-first search from src that returns, as
   * {@code <EXP_PATH>steps</EXP_PATH>...}, the k fewest-hop walks to dst (all of the fewest hops when
   * k is -1) of min_hops to max_hops (-1 unbounded) steps. A vertex is expanded at most k times per
   * hop count below min_hops, which bounds the search.
   */
  public static String function(boolean cursor, boolean startVC, boolean endVC, boolean pathVC) {

    // The type that accumulates each path and the result: VARCHAR2(32767), or CLOB when pathVC is
    // false.
    String path = pathVC ? "VARCHAR2(32767)" : "CLOB";
    // p_end, p_exp and p_hops form a queue of walks, appended in breadth-first order so hop counts
    // never decrease and the first matches have the fewest hops. The search state is the vertex
    // with the hop count capped at min_hops, so below min_hops each hop count is its own state.
    // With k < 0 a state expands only at its first hop count, and the loop stops past the best hop
    // count found. Otherwise a state expands at most k times. res stays NULL when no path is
    // found.
    return "WITH FUNCTION shortest_path_function(" + (cursor ? "steps SYS_REFCURSOR" : "steps_sql CLOB")
        + ", src " + (startVC ? "VARCHAR2" : "CLOB") + ", dst " + (endVC ? "VARCHAR2" : "CLOB")
        + ", k NUMBER, min_hops NUMBER, max_hops NUMBER) RETURN " + (pathVC ? "VARCHAR2" : "CLOB") + " IS\n"
        + "  TYPE t_ids IS TABLE OF VARCHAR2(4000);\n"
        + "  TYPE t_paths IS TABLE OF " + path + ";\n"
        + "  TYPE t_hops IS TABLE OF PLS_INTEGER;\n"
        + "  TYPE t_seen IS TABLE OF PLS_INTEGER INDEX BY VARCHAR2(4000);\n"
        + (cursor ? "" : "  steps SYS_REFCURSOR;\n")
        + "  s_from t_ids; s_to t_ids; s_exp t_paths;\n"
        + "  p_end t_ids := t_ids(src); p_exp t_paths := t_paths(NULL); p_hops t_hops := t_hops(0);\n"
        + "  seen t_seen; node VARCHAR2(4000); expand BOOLEAN; res " + path + ";\n"
        + "  found PLS_INTEGER := 0; best PLS_INTEGER := -1; i PLS_INTEGER := 1;\n"
        + "BEGIN\n"
        + (cursor ? "" : "  OPEN steps FOR steps_sql;\n")
        + "  FETCH steps BULK COLLECT INTO s_from, s_to, s_exp;\n"
        + "  CLOSE steps;\n"
        + "  WHILE i <= p_end.COUNT AND (k < 0 OR found < k) AND (best < 0 OR p_hops(i) <= best) LOOP\n"
        + "    IF p_end(i) = dst AND p_hops(i) >= min_hops THEN\n"
        + "      res := res || '<EXP_PATH>' || p_exp(i) || '</EXP_PATH>';\n"
        + "      found := found + 1;\n"
        + "      IF k < 0 THEN best := p_hops(i); END IF;\n"
        + "    END IF;\n"
        + "    node := p_end(i) || '|' || LEAST(p_hops(i), min_hops);\n"
        + "    IF k < 0 THEN\n"
        + "      IF NOT seen.EXISTS(node) THEN seen(node) := p_hops(i); END IF;\n"
        + "      expand := seen(node) = p_hops(i);\n"
        + "    ELSE\n"
        + "      IF seen.EXISTS(node) THEN seen(node) := seen(node) + 1; ELSE seen(node) := 1; END IF;\n"
        + "      expand := seen(node) <= k;\n"
        + "    END IF;\n"
        + "    IF expand AND (max_hops < 0 OR p_hops(i) < max_hops) THEN\n"
        + "      FOR j IN 1 .. s_from.COUNT LOOP\n"
        + "        IF s_from(j) = p_end(i) THEN\n"
        + "          p_end.EXTEND; p_end(p_end.COUNT) := s_to(j);\n"
        + "          p_exp.EXTEND; p_exp(p_exp.COUNT) := p_exp(i) || s_exp(j);\n"
        + "          p_hops.EXTEND; p_hops(p_hops.COUNT) := p_hops(i) + 1;\n"
        + "        END IF;\n"
        + "      END LOOP;\n"
        + "    END IF;\n"
        + "    i := i + 1;\n"
        + "  END LOOP;\n"
        + "  RETURN res;\n"
        + "END shortest_path_function;";
  }

  @Override
  public String prettyPrint() {

    // Reversed, the columns swap, so the search runs from the destination over backward steps.
    String steps = "SELECT " + (reversed ? "\"DST$\", \"SRC$\"" : "\"SRC$\", \"DST$\"") + ", \"STEP$\" FROM ("
        + patternTranslation + ")";
    // The steps go in either as a cursor or as the text of their query, split into CLOB chunks.
    String call = "shortest_path_function(" + (cursor ? "CURSOR(" + steps + ")" : DbmsUtils.splitClobInChunks(steps))
        + ", " + (reversed ? dstTranslation : srcTranslation) + ", " + (reversed ? srcTranslation : dstTranslation)
        + ", " + kValue + ", " + minHops + ", " + maxHops + ")";
    // The function's result becomes one row per EXP_PATH element, in the order found. A NULL
    // result leaves an empty PATHS element, and so no rows.
    String query = "SELECT XMLSERIALIZE(CONTENT \"EXP_PATH\" AS " + (expPathClob ? "CLOB" : "VARCHAR2(4000)")
        + ") AS \"EXP_PATH\"" + (addRownum ? ", ROWNUM AS " + XmlTable.ROWNUM_COL : "")
        + " FROM XMLTABLE('/PATHS/EXP_PATH' PASSING XMLTYPE('<PATHS>' || " + call
        + " || '</PATHS>') COLUMNS \"EXP_PATH\" XMLTYPE PATH '.')";
    return wrapSubquery(query) + " " + PgqlUtils.printIdentifier(alias.getName());
  }
}
