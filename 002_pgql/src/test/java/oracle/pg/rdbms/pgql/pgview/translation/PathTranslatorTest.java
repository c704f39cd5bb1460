/*
 * Checks the SQL that path patterns on the graph G produce, by matching fragments of the
 * translation text without running it. Reachability patterns (-/ /->) become a recursive WITH
 * clause over a tmp table, and shortest-path patterns become a WITH FUNCTION
 * shortest_path_function fed by an edge cursor. ONE ROW PER STEP unnests the steps with xmltable.
 * createGraph creates the tables and the graph once, and every test translates through the shared
 * pgqlConn. The options string of translate and sql switches the push and reverse behaviour.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlPreparedStatement;
import oracle.pg.rdbms.pgql.PgqlSqlQueryTrans;
import oracle.pg.rdbms.pgql.PgqlToSqlException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Path queries on a PG view graph, translated through PgqlStatement.translateQuery and read back:
 * the stand-in database cannot run XMLTABLE, LATERAL or WITH FUNCTION.
 */
public class PathTranslatorTest {

  /**
   * Closing line of the generated function; the text after it is the main SELECT.
   */
  private static final String END_FUNCTION = "END shortest_path_function;\n";
  private static PgqlConnection pgqlConn;

  @BeforeAll
  static void createGraph() throws Exception {
    // No rows are inserted, because the tests only translate.
    Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/PATHDB", "SCOTT", "tiger");
    try (Statement s = conn.createStatement()) {
      s.execute("CREATE TABLE PERSONS (ID NUMBER PRIMARY KEY, NAME VARCHAR2(20), AGE NUMBER)");
      s.execute("CREATE TABLE KNOWS (EID NUMBER PRIMARY KEY, SRC NUMBER, DST NUMBER, SINCE NUMBER)");
    }
    // Shared by all tests; G is set as the default graph below, so queries need no ON clause.
    pgqlConn = PgqlConnection.getConnection(conn);
    pgqlConn.createStatement().execute("CREATE PROPERTY GRAPH G VERTEX TABLES ("
        + "PERSONS KEY (ID) LABEL PERSON PROPERTIES (ID, NAME, AGE))"
        + " EDGE TABLES (KNOWS KEY (EID) SOURCE KEY (SRC) REFERENCES PERSONS (ID)"
        + " DESTINATION KEY (DST) REFERENCES PERSONS (ID) LABEL KNOWS PROPERTIES (EID, SINCE)) OPTIONS (PG_VIEW)");
    pgqlConn.setGraph("G");
  }

  private static PgqlSqlQueryTrans translate(String pgql, String options, String... binds) throws Exception {
    // options may be null for defaults, or a comma list such as "PUSH_DST_HOPS=T,REVERSE_PATH=F".
    PgqlPreparedStatement ps = pgqlConn.prepareStatement(pgql, null, options);
    for (int i = 0; i < binds.length; i++) {
      // Every bind is set as a string, 1-based in the order given.
      ps.setString(i + 1, binds[i]);
    }
    return ps.translateQuery(pgql);
  }

  private static String sql(String pgql, String options) throws Exception {
    // Returns only the SQL text, with no binds set.
    return translate(pgql, options).getSqlTranslation();
  }

  /** The text between the first occurrence of from and the next occurrence of to. */
  private static String between(String sql, String from, String to) {
    // The result starts at from and stops before to; if either is missing, indexOf gives -1 and
    // substring throws, so a missing fragment fails the test.
    int start = sql.indexOf(from);
    return sql.substring(start, sql.indexOf(to, start));
  }

  @Test
  void reachabilityIsARecursiveWithClause() throws Exception {
    PgqlSqlQueryTrans t = translate("SELECT a.name AS n1, b.name AS n2 FROM MATCH (a:person)-/:knows{2,3}/->(b)"
        + " WHERE a.name = ?", null, "Ann");
    String sql = t.getSqlTranslation();
    // Reachability puts the recursive clause first; the text before DbmsUtils.END_TMP_WITH is that
    // clause.
    assertTrue(sql.startsWith("WITH tmp"), sql);
    String with = sql.substring(0, sql.indexOf(DbmsUtils.END_TMP_WITH));
    assertTrue(with.contains("FROM SCOTT.KNOWS"), with);
    // Each recursion step joins an edge source s to the current path end t and goes on only while
    // HOPS$ < 3, the upper bound of {2,3}.
    assertTrue(with.contains("WHERE s.\"SRC$\" = t.\"END$\" AND t.\"HOPS$\" < 3)"), with);
    // the path joins its ends, at least 2 hops apart
    String main = sql.substring(sql.indexOf(DbmsUtils.END_TMP_WITH));
    // Vertex ids are built as table name plus key, so ID 1 reads 'PERSONS(1)'; HOPS$ >= 2 applies
    // the lower bound of {2,3} when the main query looks up tmp.
    assertTrue(main.matches("(?s).*LATERAL \\(SELECT \"HOPS\\$\" FROM tmp\\d+ WHERE \"START\\$\" = 'PERSONS\\(' \\|\\|"
        + " TO_CHAR\\(\"A\\$\\d+\"\\.\"ID\"\\) \\|\\| '\\)' AND \"END\\$\" = 'PERSONS\\(' .* AND \"HOPS\\$\" >= 2 .*"), main);
    // the source's constraints start the search too (PUSH_SRC_HOPS), so the bind is used twice
    assertTrue(with.contains("\"NAME\" = ?"), with);
    // One bind value per '?': once in the recursion's start filter and once in the main WHERE.
    assertEquals(List.of("Ann", "Ann"), t.getSqlBvList());
    // a row limit wraps the query below its WITH clause
    String wrapped = DbmsUtils.getQueryWrapper(sql, 5, 0, 2).toString();
    // The wrapper keeps the WITH clause in front and wraps only the main SELECT.
    assertTrue(wrapped.startsWith(with) && wrapped.contains("SELECT * FROM(SELECT /*+ NO_MERGE */"), wrapped);
    assertTrue(wrapped.endsWith("WHERE ROWNUM <= 5"), wrapped);
  }

  @Test
  void hopBounds() throws Exception {
    // + has no upper bound, so no HOPS$ limit is put on the recursion, and its lower bound is 1.
    String unbounded = sql("SELECT b.name FROM MATCH (a)-/:knows+/->(b)", null);
    assertFalse(unbounded.contains("t.\"HOPS$\" <"), unbounded);
    assertTrue(unbounded.contains("\"HOPS$\" >= 1 "), unbounded);
    String optional = sql("SELECT b.name FROM MATCH (a)-/:knows?/->(b)", null);
    // ? allows 0 or 1 hop: the recursion stops after 1 hop, and 0 hops is accepted.
    assertTrue(optional.contains("t.\"HOPS$\" < 1)") && optional.contains("\"HOPS$\" >= 0 "), optional);
    String shortest = sql("SELECT b.name FROM MATCH ANY SHORTEST (a)-[e:knows]->{,4}(b)", null);
    // The last three call arguments are k, min_hops and max_hops from the function signature: {,4}
    // on ANY SHORTEST gives 1, 0, 4.
    assertTrue(shortest.contains(", 1, 0, 4) || '</PATHS>')"), shortest);
  }

  @Test
  void anyShortestIsAWithFunction() throws Exception {
    String sql = sql("SELECT a.name, b.name FROM MATCH ANY SHORTEST (a)-[e:knows]->+(b) WHERE b.age > 30", null);
    assertTrue(sql.startsWith("WITH FUNCTION shortest_path_function(steps SYS_REFCURSOR, src VARCHAR2, dst VARCHAR2,"
        + " k NUMBER, min_hops NUMBER, max_hops NUMBER) RETURN VARCHAR2 IS"), sql);
    // The main SELECT directly follows the function body.
    assertTrue(sql.contains(END_FUNCTION + "SELECT /*+ NO_MERGE */"), sql);
    // The call text runs from the cursor argument up to the closing </PATHS> concatenation.
    String call = between(sql, "shortest_path_function(CURSOR(", "|| '</PATHS>')");
    // Arguments after the cursor: source id, destination id, k = 1 (ANY), min_hops = 1 and
    // max_hops = -1, so + has no upper bound.
    assertTrue(call.matches("(?s).*\\)\\), 'PERSONS\\(' \\|\\| TO_CHAR\\(\"A\\$\\d+\"\\.\"ID\"\\) \\|\\| '\\)', "
        + "'PERSONS\\(' \\|\\| TO_CHAR\\(\"B\\$\\d+\"\\.\"ID\"\\) \\|\\| '\\)', 1, 1, -1\\) $"), call);
    // The cursor feeds the KNOWS rows to the function as path steps.
    assertTrue(call.contains("FROM SCOTT.KNOWS"), call);
    // one path per pair: no rank column
    assertFalse(sql.contains("ROWN_$"), sql);
    // A one-element array lets removeWithClause replace the query in place: it returns the removed
    // function text and leaves the main SELECT in query[0].
    String[] query = { sql };
    assertTrue(DbmsUtils.removeWithClause(query).endsWith(END_FUNCTION));
    assertTrue(query[0].startsWith("SELECT /*+ NO_MERGE */"), query[0]);
  }

  @Test
  void topKAndAllShortest() throws Exception {
    String top = sql("SELECT b.name FROM MATCH TOP 3 SHORTEST (a)-[e:knows]->{1,5}(b)", null);
    // TOP 3 with {1,5} gives k = 3, min 1 and max 5.
    assertTrue(top.contains(", 3, 1, 5) || '</PATHS>')"), top);
    // With several paths per pair, ROWNUM over the unnested paths adds the rank column ROWN_$.
    assertTrue(top.contains("AS \"EXP_PATH\", ROWNUM AS \"ROWN_$\" FROM XMLTABLE('/PATHS/EXP_PATH'"), top);
    String all = sql("SELECT b.name FROM MATCH ALL SHORTEST (a)-[e:knows]->*(b)", null);
    // ALL SHORTEST is k = -1, and * gives min 0 and max -1.
    assertTrue(all.contains(", -1, 0, -1) || '</PATHS>')"), all);
    // a reachability path of a query with a shortest path goes through the same function
    String mixed = sql("SELECT b.name FROM MATCH ANY SHORTEST (a)-[e:knows]->*(b), MATCH (b)-/:knows*/->(c)", null);
    // No tmp recursive clause is built in this mixed case.
    assertFalse(mixed.contains("tmp"), mixed);
    // Occurrences are counted as split pieces minus one, giving two calls, one per path pattern.
    assertEquals(2, mixed.split("shortest_path_function\\(CURSOR").length - 1, mixed);
  }

  @Test
  void pathVariableSelectsTheExpandedPath() throws Exception {
    String shortest = sql("SELECT p FROM MATCH ANY SHORTEST p = (a)-[e:knows]->*(b)", null);
    // A path variable p is projected from the EXP_PATH column of its path alias.
    assertTrue(shortest.matches("(?s).*SELECT /\\*\\+ NO_MERGE \\*/ \"P\\$\\d+\"\\.\"EXP_PATH\" AS \"P\".*"), shortest);
    // By default the expanded path is serialized as a CLOB.
    assertTrue(shortest.contains("XMLSERIALIZE(CONTENT \"EXP_PATH\" AS CLOB)"), shortest);
    String reach = sql("SELECT p FROM MATCH p = (a)-/:knows*/->(b)", "EXP_PATH_CLOB=F");
    // With EXP_PATH_CLOB=F the recursion carries the path as VARCHAR2(4000), starting as NULL at 0
    // hops.
    assertTrue(reach.contains("\"HOPS$\", \"EXP_PATH\") AS (\nSELECT \"ID$\", \"ID$\", 0, CAST(NULL AS VARCHAR2(4000))"),
        reach);
    // The carried path is wrapped in EXP_PATH tags when the recursion ends.
    assertTrue(reach.contains("'<EXP_PATH>' || \"EXP_PATH\" || '</EXP_PATH>' AS \"EXP_PATH\""), reach);
    // without a path variable the recursion carries no path
    assertFalse(sql("SELECT b.name FROM MATCH (a)-/:knows*/->(b)", null).contains("EXP_PATH"));
  }

  @Test
  void oneRowPerStepUnnestsTheSteps() throws Exception {
    String sql = sql("SELECT v1.name, e.since, v2.name FROM MATCH ANY SHORTEST (a)-[x:knows]->*(b)"
        + " ONE ROW PER STEP (v1, e, v2) WHERE a.name = 'Ann'", null);
    // The text from the lateral subquery up to its _xmltab alias.
    String xmlTable = between(sql, "lateral ( SELECT", "_xmltab\"");
    assertTrue(xmlTable.contains("xmltable('/EXP_PATH/EXPRESSIONS' passing xmltype(nvl(\"ANON_P"), xmlTable);
    // Each step variable is read from the XML element of the same name as VARCHAR2(4000).
    assertTrue(xmlTable.contains("columns \"V1\" VARCHAR2(4000) path 'V1', \"E\" VARCHAR2(4000) path 'E',"
        + " \"V2\" VARCHAR2(4000) path 'V2'"), xmlTable);
    // The edge row is joined by building its id from its key, for example EID 5 gives 'KNOWS(5)',
    // and comparing it with the unnested E value.
    assertTrue(sql.matches("(?s).*\nAND 'KNOWS\\(' \\|\\| TO_CHAR\\(\"E\\$\\d+\"\\.\"EID\"\\) \\|\\| '\\)' = \"ANON_P\\d+\\$\\d+_xmltab\"\\.\"E\"\n.*"),
        sql);
    // Properties of the step variables come from the joined table aliases V1$ and E$.
    assertTrue(sql.matches("(?s).*SELECT /\\*\\+ NO_MERGE \\*/ \"V1\\$\\d+\"\\.\"NAME\" AS \"NAME\", \"E\\$\\d+\"\\.\"SINCE\".*"),
        sql);
  }

  @Test
  void oneRowPerStepWithMissingVariables() throws Exception {
    // only v2 is used: the step's edge and first vertex are neither unnested nor joined
    String v2 = sql("SELECT a.name, v2.name FROM MATCH (a)-/:knows+/->(b) ONE ROW PER STEP (v1, e, v2)", null);
    String xmlTable = between(v2, "lateral ( SELECT", "_xmltab\"");
    // Only V2 and the ROWNUM step number are selected from the xmltable.
    assertTrue(xmlTable.startsWith("lateral ( SELECT \"V2\", ROWNUM AS \"ROWN_$\" FROM xmltable("), xmlTable);
    assertTrue(xmlTable.contains("columns \"V2\" VARCHAR2(4000) path 'V2')"), xmlTable);
    String main = v2.substring(v2.indexOf(DbmsUtils.END_TMP_WITH));
    // The main query has no V1$ or E$ alias, so neither table is joined.
    assertFalse(main.contains("\"V1$") || main.contains("\"E$"), main);
    // none is used: one row per step all the same
    String none = sql("SELECT a.name FROM MATCH (a)-/:knows+/->(b) ONE ROW PER STEP (v1, e, v2)", null);
    // Even with no step variable used, one row per step is still produced, and only ROWNUM is
    // selected.
    assertTrue(none.contains("lateral ( SELECT ROWNUM AS \"ROWN_$\" FROM xmltable('/EXP_PATH/EXPRESSIONS'"), none);
    // In that case a single DUMMY_$ VARCHAR2(1) column is declared.
    assertTrue(none.contains("columns \"DUMMY_$\" VARCHAR2(1)"), none);
  }

  @Test
  void elementNumberAndMatchnumReadTheRownums() throws Exception {
    String sql = sql("SELECT ELEMENT_NUMBER(v1) AS n1, ELEMENT_NUMBER(e) AS ne, ELEMENT_NUMBER(v2) AS n2, MATCHNUM(e) AS m"
        + " FROM MATCH ANY SHORTEST (a)-[x:knows]->*(b) ONE ROW PER STEP (v1, e, v2)", null);
    // With step number r = ROWN_$, the first vertex is 2r-1, the edge 2r and the second vertex
    // 2r+1, so step 1 gives 1, 2, 3 and step 2 gives 3, 4, 5. The back-reference \1 requires the
    // same path alias throughout, and MATCHNUM reads ROWN_$ of the path alias rather than of the
    // xmltable.
    assertTrue(sql.matches("(?s).*SELECT /\\*\\+ NO_MERGE \\*/ \\(2 \\* (\"ANON_P\\d+\\$\\d+)_xmltab\"\\.\"ROWN_\\$\" - 1\\) AS \"N1\","
        + " \\(2 \\* \\1_xmltab\"\\.\"ROWN_\\$\"\\) AS \"NE\", \\(2 \\* \\1_xmltab\"\\.\"ROWN_\\$\" \\+ 1\\) AS \"N2\","
        + " \\1\"\\.\"ROWN_\\$\" AS \"M\".*"), sql);
    // the single shortest path is numbered for MATCHNUM
    assertTrue(sql.contains("AS \"EXP_PATH\", ROWNUM AS \"ROWN_$\" FROM XMLTABLE('/PATHS/EXP_PATH'"), sql);
    // a reachability path keeps no match number
    assertThrows(PgqlToSqlException.class,
        () -> sql("SELECT MATCHNUM(e) FROM MATCH (a)-/:knows+/->(b) ONE ROW PER STEP (v1, e, v2)", null));
  }

  @Test
  void endFiltersFollowThePushAndReverseOptions() throws Exception {
    // Only b carries a constraint (age > 30), which makes the choice of start end visible.
    String pgql = "SELECT v1.name FROM MATCH (a)-/:knows+/->(b) ONE ROW PER STEP (v1, e, v2) WHERE b.age > 30";
    // defaults: only the source's constraints are pushed; b has some, a none
    String dflt = sql(pgql, null);
    // The recursion's start rows are drawn from the source alias A$.
    assertTrue(between(dflt, "SELECT \"ID$\"", "UNION ALL").contains("FROM SCOTT.PERSONS \"A$"), dflt);
    // By default the destination constraint appears nowhere in the recursive clause.
    assertFalse(between(dflt, "WITH", DbmsUtils.END_TMP_WITH).contains("\"AGE\" > 30"), dflt);
    // Without reversal the steps keep their order, so no descending ROWNUM sort is added.
    assertFalse(dflt.contains("ORDER BY ROWNUM desc"), dflt);
    // the destination's constraints outweigh: the search starts there and walks the steps backwards
    String reversed = sql(pgql, "PUSH_DST_HOPS=T");
    // The recursive clause of the reversed translation.
    String with = between(reversed, "WITH", DbmsUtils.END_TMP_WITH);
    // The start rows now carry b's filter AGE > 30.
    assertTrue(between(with, "SELECT \"ID$\"", "UNION ALL").contains("\"AGE\" > 30"), with);
    // Walking backwards, each step joins the edge DST$ to the current end and carries s.SRC$
    // forward.
    assertTrue(with.contains("SELECT t.\"START$\", s.\"SRC$\",") && with.contains("WHERE s.\"DST$\" = t.\"END$\")"), with);
    // In the main query, START$ is now anchored at b.
    assertTrue(reversed.matches("(?s).*\"START\\$\" = 'PERSONS\\(' \\|\\| TO_CHAR\\(\"B\\$.*"), reversed);
    // The unnested steps are sorted by descending ROWNUM to restore the source-to-destination
    // order.
    assertTrue(reversed.contains("ORDER BY ROWNUM desc)) \"ANON_P"), reversed);
    // not reversed: the destination's constraints restrict the end of the path
    String kept = sql(pgql, "PUSH_DST_HOPS=T,REVERSE_PATH=F");
    // With REVERSE_PATH=F the recursion walks forward from the source.
    assertTrue(kept.contains("WHERE s.\"SRC$\" = t.\"END$\")"), kept);
    // The destination filter moves into the END$ IN (...) restriction, before ORDER BY HOPS$.
    assertTrue(between(kept, "AND \"END$\" IN (", "ORDER BY \"HOPS$\"").contains("\"AGE\" > 30"), kept);
    // a source constraint pushed, unless PUSH_SRC_HOPS=F
    String src = "SELECT b.name FROM MATCH (a)-/:knows+/->(b) WHERE a.age > 40";
    // By default the source filter a.age > 40 reaches the start rows of the recursion.
    assertTrue(between(sql(src, null), "WITH", "UNION ALL").contains("\"AGE\" > 40"));
    // PUSH_SRC_HOPS=F keeps the source filter out of the recursive clause.
    assertFalse(between(sql(src, "PUSH_SRC_HOPS=F"), "WITH", "UNION ALL").contains("\"AGE\" > 40"));
  }
}
