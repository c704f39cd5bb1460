/*
 * Checks DbmsUtils string builders. Literals are quoted with a national prefix by default, and
 * long ones are split into 3500-character to_clob pieces joined by ||. Hint text is built from
 * parallel and sampling values, and the parallel degree is forced to 1 when the list is non-empty.
 * The query wrapper adds hints and a ROWNUM limit.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * SQL literals, hints and the query wrapper.
 */
public class DbmsUtilsTest {

  @Test
  void quotesLiteralsAndSplitsLongOnes() {
    assertEquals("n'it''s'", DbmsUtils.escapeAndEnquoteLiteral("it's"));
    assertEquals("'it''s'", DbmsUtils.escapeAndEnquoteLiteral("it's", false));
    assertEquals("(to_clob('" + "a".repeat(3500) + "'))", DbmsUtils.splitClobInChunks("a".repeat(3500)));
    // 7001 characters split as 3500 + 3500 + 1, which gives three to_clob calls.
    assertEquals("(to_clob('" + "a".repeat(3500) + "') ||to_clob('" + "a".repeat(3500) + "') ||to_clob('a'))",
        DbmsUtils.splitClobInChunks("a".repeat(7001)));
  }

  @Test
  void buildsHintsAndWrapsQueries() {
    assertEquals("nologging parallel(4) append dynamic_sampling(3) ", DbmsUtils.buildHint(4, 3, true, true));
    assertEquals("", DbmsUtils.buildHint(0, 2, false, false));
    // With both flags false, a parallel degree of 0 or -1 and sampling levels of 2 or -1 add no
    // hint text.
    assertEquals("", DbmsUtils.buildHint(-1, -1, false, false));
    assertEquals(1, DbmsUtils.getParallelSafeValueForPTT(4, List.of(7)));
    assertEquals(4, DbmsUtils.getParallelSafeValueForPTT(4, List.of()));

    // With no limit (-1) and no parallel or sampling value, the query comes back unchanged.
    assertEquals("SELECT 1 FROM DUAL", DbmsUtils.getQueryWrapper("SELECT 1 FROM DUAL", -1, 0, 2).toString());
    assertEquals("SELECT /*+ parallel(2) */ * FROM(SELECT 1 FROM DUAL)\nWHERE ROWNUM <= 10",
        DbmsUtils.getQueryWrapper("SELECT 1 FROM DUAL", 10, 2, 2).toString());
    String with = "WITH tmp AS (SELECT 1 X FROM DUAL) " + DbmsUtils.END_TMP_WITH;
    // A WITH prefix ending in END_TMP_WITH stays in front, and only the SELECT after it is
    // wrapped.
    assertEquals(with + "\nSELECT /*+ dynamic_sampling(0) */ * FROM(SELECT X FROM tmp)",
        DbmsUtils.getQueryWrapper(with + "\nSELECT X FROM tmp", -1, 0, 0).toString());
  }
}
