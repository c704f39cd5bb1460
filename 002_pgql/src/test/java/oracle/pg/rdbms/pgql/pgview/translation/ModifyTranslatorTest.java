/*
 * Checks how PGQL INSERT, UPDATE and DELETE on the PG_VIEW graph G become SQL, by reading the
 * generated text and by comparing table contents after a run. createGraph builds the PERSONS,
 * CITIES and KNOWS tables and the graph once, and resetRows restores the same rows before each
 * test, so tests can assume fixed IDs and counts. The translate and step helpers return the SQL of
 * each modification step. The execute helper runs a statement and returns its modify count, and
 * query reads the tables back over the plain JDBC connection. All helpers share the static conn
 * and pgqlConn.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlPreparedStatement;
import oracle.pg.rdbms.pgql.PgqlSqlModifyTrans;
import oracle.pg.rdbms.pgql.PgqlSqlModifyTrans.ModificationType;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlTranslator;
import oracle.pg.rdbms.pgql.QueryContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * INSERT/UPDATE/DELETE on a PG view graph through PgqlStatement.execute, on the stand-in database.
 * UPDATE and DELETE are checked by querying the tables; the insert block is PL/SQL that the
 * stand-in does not run, so it is checked by reading it (and its MATCH translation is run).
 */
public class ModifyTranslatorTest {

  /**
   * Plain JDBC connection used for setup and for reading tables directly, bypassing the graph
   * layer, so results are checked independently of the translator.
   */
  private static Connection conn;
  /**
   * Wraps conn; G is set as its default graph, so statements without INTO or ON target G.
   */
  private static PgqlConnection pgqlConn;

  @BeforeAll
  static void createGraph() throws Exception {
    conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/MODIFYDB", "SCOTT", "tiger");
    // The tables must exist before CREATE PROPERTY GRAPH, which refers to them by name; PERSONS is
    // keyed by ID and KNOWS by EID.
    sql("CREATE TABLE PERSONS (ID NUMBER PRIMARY KEY, NAME VARCHAR2(20), AGE NUMBER)",
        "CREATE TABLE CITIES (ID NUMBER PRIMARY KEY, NAME VARCHAR2(20))",
        "CREATE TABLE KNOWS (EID NUMBER PRIMARY KEY, SRC NUMBER, DST NUMBER, SINCE NUMBER)");
    pgqlConn = PgqlConnection.getConnection(conn);
    // CITIES exposes only NAME, so its ID key is not a graph property, and KNOWS refers to PERSONS
    // at both ends, so an edge from a city is refused.
    pgqlConn.createStatement().execute("CREATE PROPERTY GRAPH G VERTEX TABLES ("
        + "PERSONS KEY (ID) LABEL PERSON PROPERTIES (ID, NAME, AGE), CITIES KEY (ID) LABEL CITY PROPERTIES (NAME))"
        + " EDGE TABLES (KNOWS KEY (EID) SOURCE KEY (SRC) REFERENCES PERSONS (ID)"
        + " DESTINATION KEY (DST) REFERENCES PERSONS (ID) LABEL KNOWS PROPERTIES (EID, SINCE)) OPTIONS (PG_VIEW)");
    pgqlConn.setGraph("G");
  }

  @BeforeEach
  void resetRows() throws SQLException {
    // Fixed starting rows: persons 1, 2 and 3 with ages 30, 40 and 50, city 7 named like person 2,
    // and edges 10 (1→2, SINCE 2000) and 11 (2→3, SINCE 2001).
    sql("DELETE FROM KNOWS", "DELETE FROM PERSONS", "DELETE FROM CITIES",
        "INSERT INTO PERSONS VALUES (1, 'Ann', 30)", "INSERT INTO PERSONS VALUES (2, 'Bob', 40)",
        "INSERT INTO PERSONS VALUES (3, 'Cid', 50)", "INSERT INTO CITIES VALUES (7, 'Bob')",
        "INSERT INTO KNOWS VALUES (10, 1, 2, 2000)", "INSERT INTO KNOWS VALUES (11, 2, 3, 2001)");
  }

  /**
   * Runs the statements in order on one Statement; the first SQLException stops the rest and
   * propagates.
   */
  private static void sql(String... statements) throws SQLException {
    try (Statement s = conn.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  /** The rows of a query, columns joined by ':' and rows by ';'. */
  private static String query(String sql, Object... binds) throws SQLException {
    // Binds are positional and 1-based, so binds[0] fills the first '?'.
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < binds.length; i++) {
        ps.setObject(i + 1, binds[i]);
      }
      List<String> rows = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          List<String> row = new ArrayList<>();
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            Object value = rs.getObject(i);
            // NUMBER values arrive as BigDecimal, and toPlainString avoids the exponent form that
            // toString can give; a SQL NULL becomes "null" through String.valueOf.
            row.add(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value));
          }
          rows.add(String.join(":", row));
        }
      }
      // An empty result yields "", which tests compare against to assert that no rows remain.
      return String.join(";", rows);
    }
  }

  /**
   * Options such as "DELETE_CASCADE=F" go to prepareStatement, and null leaves every option at its
   * default; the result is the row count the statement reports after execute.
   */
  private static long execute(String pgql, String options) throws Exception {
    PgqlPreparedStatement stmt = pgqlConn.prepareStatement(pgql, null, options);
    stmt.execute(pgql, null, null);
    return stmt.getModifyCount();
  }

  private static PgqlSqlModifyTrans translate(String pgql) throws Exception {
    // The cast holds only for modify statements; a SELECT would fail here with ClassCastException.
    return (PgqlSqlModifyTrans) pgqlConn.createStatement().translateStatement(pgql);
  }

  private static String step(PgqlSqlModifyTrans trans, int i) {
    // Element 0 of each translation entry is read as the SQL or PL/SQL text of that step; i
    // indexes the steps in the order of getModifyTypes.
    return (String) trans.getSqlModifyTranslations().get(i)[0];
  }

  private static void assertContains(String expected, String actual) {
    // The message is built lazily and shows the whole generated text when the fragment is missing.
    assertTrue(actual.contains(expected), () -> "expected [" + expected + "] in:\n" + actual);
  }

  @Test
  void insertsVertexWithoutMatch() throws Exception {
    // The doubled quote is the PGQL escape for a quote and is expected unchanged in the SQL
    // literal.
    String pgql = "INSERT INTO G VERTEX x LABELS (PERSON) PROPERTIES (x.ID = 4, x.NAME = 'Dan''s')";
    PgqlSqlModifyTrans trans = translate(pgql);
    // With no FROM MATCH there are no rows to drive the insert, hence no match translation.
    assertNull(trans.getMatchTranslation());
    assertEquals(List.of(ModificationType.INSERT_VERTEX), trans.getModifyTypes());
    String block = step(trans, 0);
    // Only ID and NAME are given, so AGE is left out of the column list; the key comes back
    // through RETURNING into a variable named from the element X and its key column ID.
    assertContains("INSERT INTO \"SCOTT\".\"PERSONS\"(\"ID\", \"NAME\")\n      VALUES(4, 'Dan''s')\n"
        + "      RETURNING \"ID\" INTO \"X_ID\";", block);
    // a null key is refused by the block
    assertContains("if \"X_ID\" IS NULL  then\n      raise_application_error(-20000, "
        + "'Cannot insert element X. Please, provide non-null key values.');", block);
    // The count of inserted rows leaves the block through an output bind.
    assertContains("  ? := cnt;\nEND;", block);
    // the stand-in runs no PL/SQL: the block's count reads as NULL
    assertEquals(0, execute(pgql, null));
  }

  @Test
  void insertsEdgeFromMatchedToInsertedVertex() throws Exception {
    // The bind order is x.NAME first and then the AGE limit; the new vertex and edge keys are
    // derived from the matched a.
    String pgql = "INSERT VERTEX x LABELS (PERSON) PROPERTIES (x.ID = a.ID + 100, x.NAME = ?),"
        + " EDGE e BETWEEN a AND x LABELS (KNOWS) PROPERTIES (e.EID = a.ID + 200)"
        + " FROM MATCH (a:PERSON) WHERE a.AGE > ?";
    PgqlPreparedStatement stmt = pgqlConn.prepareStatement(pgql);
    stmt.setString(1, "New");
    stmt.setInt(2, 35);
    // The binds are set before translation, and the test later reads them back from
    // getMatchBvList.
    PgqlSqlModifyTrans trans = (PgqlSqlModifyTrans) stmt.translateStatement(pgql, null, null);
    // Only one INSERT_EDGE step is listed, and its block also creates the vertex x.
    assertEquals(List.of(ModificationType.INSERT_EDGE), trans.getModifyTypes());
    // The matched rows are reached through a temporary table whose name is generated, so the
    // expected text takes it from the translation.
    String tmp = trans.getTemporaryTableNames()[0];
    String block = step(trans, 0);
    // The cursor columns are named element_property: X_ID, X_NAME and E_EID for the new values,
    // and A_ID for the matched source key.
    assertContains("open curs for\n    'SELECT \"X_ID\", \"X_NAME\", \"E_EID\", \"A_ID\"\n     FROM " + tmp + "'",
        block);
    // SRC takes the matched vertex key A_ID and DST the new vertex key X_ID, following the BETWEEN
    // a AND x order.
    assertContains("INSERT INTO \"SCOTT\".\"KNOWS\"(\"EID\", \"SRC\", \"DST\")\n"
        + "      VALUES(\"E_EID\", \"A_ID\", \"X_ID\")", block);
    // Both binds belong to the MATCH, so the block itself gets none.
    assertEquals(List.of(), trans.getModifyBvLists().get(0));
    // the MATCH translation gives the block its rows
    assertEquals(List.of("New", 35), trans.getMatchBvList());
    // Worked rows: persons older than 35 are 2 and 3, so X_ID = 2+100 = 102 and E_EID = 2+200 =
    // 202 give "102:New:202:2", and person 3 gives "103:New:203:3".
    assertEquals("102:New:202:2;103:New:203:3", query("SELECT \"X_ID\", \"X_NAME\", \"E_EID\", \"A_ID\" FROM ("
        + trans.getMatchTranslation()[0] + ") ORDER BY 1", trans.getMatchBvList().toArray()));
  }

  @Test
  void insertsEdgeBetweenInsertedVertices() throws Exception {
    String block = step(translate("INSERT VERTEX x LABELS (PERSON) PROPERTIES (x.ID = 5), VERTEX y LABELS (PERSON)"
        + " PROPERTIES (y.ID = 6), EDGE e BETWEEN x AND y LABELS (KNOWS) PROPERTIES (e.EID = 20, e.SINCE = ?)"), 0);
    // Edge properties come first in their written order (EID, then SINCE as a bind), then the
    // endpoint keys SRC and DST from X_ID and Y_ID.
    assertContains("INSERT INTO \"SCOTT\".\"KNOWS\"(\"EID\", \"SINCE\", \"SRC\", \"DST\")\n"
        + "      VALUES(20, ?, \"X_ID\", \"Y_ID\")", block);
    // The vertex inserts must precede the edge insert, because the edge reads the keys they
    // return.
    assertTrue(block.indexOf("INSERT INTO \"SCOTT\".\"PERSONS\"") < block.indexOf("INSERT INTO \"SCOTT\".\"KNOWS\""));
  }

  @Test
  void insertsEdgeWhoseEndpointKeysShareAColumn() throws Exception {
    // MEMBERS has a composite key (G, ID), and both edge keys of LINKS reuse the column G, so one
    // column serves source and destination.
    sql("CREATE TABLE MEMBERS (G NUMBER, ID NUMBER, PRIMARY KEY (G, ID))",
        "CREATE TABLE LINKS (LID NUMBER PRIMARY KEY, G NUMBER, S NUMBER, D NUMBER)");
    // This graph is created inside the test, and resetRows does not touch MEMBERS or LINKS.
    pgqlConn.createStatement().execute("CREATE PROPERTY GRAPH GROUPS VERTEX TABLES (MEMBERS KEY (G, ID)"
        + " LABEL MEMBER PROPERTIES (G, ID)) EDGE TABLES (LINKS KEY (LID) SOURCE KEY (G, S) REFERENCES MEMBERS (G, ID)"
        + " DESTINATION KEY (G, D) REFERENCES MEMBERS (G, ID) LABEL LINK PROPERTIES (LID, G)) OPTIONS (PG_VIEW)");
    // INSERT INTO GROUPS overrides the default graph G.
    String block = step(translate("INSERT INTO GROUPS VERTEX x LABELS (MEMBER) PROPERTIES (x.G = 5, x.ID = 1),"
        + " VERTEX y LABELS (MEMBER) PROPERTIES (y.G = 5, y.ID = 2), EDGE e BETWEEN x AND y LABELS (LINK)"
        + " PROPERTIES (e.LID = 1, e.G = 5)"), 0);
    // the group property is checked against both end points; the destination key keeps its column
    assertContains("if 5 <> \"X_G\" then", block);
    // e.G = 5 fills the shared column, so the block checks it against the G of both end points,
    // X_G and Y_G.
    assertContains("if 5 <> \"Y_G\" then", block);
    // G is written once with the edge value 5; S and D take only the ID parts of the end point
    // keys.
    assertContains("INSERT INTO \"SCOTT\".\"LINKS\"(\"LID\", \"G\", \"S\", \"D\")\n"
        + "      VALUES(1, 5, \"X_ID\", \"Y_ID\")", block);
  }

  @Test
  void updatesMatchedProperties() throws Exception {
    // Matching edges: 10 (1→2) and 11 (2→3) both have w.ID > 1, so v is person 1 and person 2.
    String pgql = "UPDATE v SET (v.AGE = v.AGE + 1, v.NAME = ?) FROM MATCH (v:PERSON)-[:KNOWS]->(w) WHERE w.ID > 1";
    PgqlPreparedStatement stmt = pgqlConn.prepareStatement(pgql);
    stmt.setString(1, "Upd");
    stmt.execute(pgql, null, null);
    // Two matched vertices, so two modified rows.
    assertEquals(2, stmt.getModifyCount());
    // Persons 1 and 2 get age +1 (30→31, 40→41) and the bound name; person 3 is not a source of a
    // matching edge and stays unchanged.
    assertEquals("1:Upd:31;2:Upd:41;3:Cid:50", query("SELECT ID, NAME, AGE FROM PERSONS ORDER BY ID"));
  }

  @Test
  void deletesEdges() throws Exception {
    // Only edge 10 starts at the person named Ann (ID 1), so one row is deleted and edge 11
    // remains.
    assertEquals(1, execute("DELETE e FROM MATCH (a)-[e:KNOWS]->(b) WHERE a.NAME = 'Ann'", null));
    assertEquals("11", query("SELECT EID FROM KNOWS"));
  }

  @Test
  void deletesVerticesOfEveryTableWithTheirEdges() throws Exception {
    // the person Bob with its two edges, and the city Bob (whose key is no property)
    assertEquals(4, execute("DELETE v FROM MATCH (v) WHERE v.NAME = 'Bob'", null));
    // Person 2 is gone, and persons 1 and 3 remain.
    assertEquals("1;3", query("SELECT ID FROM PERSONS ORDER BY ID"));
    // The concatenation is empty only if both tables are empty: city 7 and both edges went with
    // the deleted vertices.
    assertEquals("", query("SELECT ID FROM CITIES") + query("SELECT EID FROM KNOWS"));
  }

  @Test
  void runsSeveralModificationsInOrder() throws Exception {
    // The steps are written as DELETE, UPDATE, INSERT but come back as UPDATE, INSERT_VERTEX,
    // DELETE, so the run order differs from the written order.
    PgqlSqlModifyTrans trans = translate("DELETE e UPDATE b SET (b.AGE = 99) INSERT VERTEX x LABELS (PERSON)"
        + " PROPERTIES (x.ID = b.ID + 10) FROM MATCH (a:PERSON)-[e:KNOWS]->(b:PERSON) WHERE a.ID = 1");
    assertEquals(List.of(ModificationType.UPDATE, ModificationType.INSERT_VERTEX, ModificationType.DELETE),
        trans.getModifyTypes());
    // a.ID = 1 matches only edge 10 with b = 2, so one update plus one delete gives a count of 2.
    assertEquals(2, execute("DELETE e UPDATE b SET (b.AGE = 99) FROM MATCH (a:PERSON)-[e:KNOWS]->(b:PERSON)"
        + " WHERE a.ID = 1", null));
    // Only person 2 now has age 99.
    assertEquals("2:99", query("SELECT ID, AGE FROM PERSONS WHERE AGE = 99"));
    // Edge 10 was deleted and edge 11 remains.
    assertEquals("11", query("SELECT EID FROM KNOWS"));
  }

  @Test
  void refusesIntoGraphOtherThanMatchGraph() {
    // INTO H and ON G name different graphs, which is refused with the message checked below.
    PgqlToSqlException ex = assertThrows(PgqlToSqlException.class,
        () -> execute("INSERT INTO H VERTEX x LABELS (CITY) PROPERTIES (x.ID = a.ID) FROM MATCH (a) ON G", null));
    assertContains("INTO clause and MATCH ON clause should be the same", ex.getMessage());
  }

  @Test
  void refusesEdgeFromVertexTheEdgeTableDoesNotReferTo() {
    // KNOWS refers to PERSONS at both ends, so an edge from a CITY vertex is refused.
    assertContains("cannot be in the vertex table the edge table refers to", assertThrows(PgqlToSqlException.class,
        () -> translate("INSERT EDGE e BETWEEN c AND p LABELS (KNOWS) FROM MATCH (c:CITY), MATCH (p:PERSON)"))
        .getMessage());
  }

  @Test
  void refusesPropertyTheLabelDoesNotHaveUnlessCheckNullPropsIsOff() throws Exception {
    // SINCE is a KNOWS property, not a PERSON property.
    String pgql = "UPDATE v SET (v.SINCE = 1) FROM MATCH (v:PERSON)";
    assertContains("SINCE does not exist", assertThrows(PgqlToSqlException.class, () -> execute(pgql, null))
        .getMessage());
    // AGE is not a CITY property, so the insert is refused at translation time as well.
    assertThrows(PgqlToSqlException.class,
        () -> translate("INSERT VERTEX x LABELS (CITY) PROPERTIES (x.NAME = 'c', x.AGE = 1)"));
    // With check_null_props=f the same update is accepted and reports 0 modified rows.
    assertEquals(0, execute(pgql, "check_null_props=f"));
  }

  @Test
  void keepsEdgesOfDeletedVerticesWhenDeleteCascadeIsOff() throws Exception {
    // With DELETE_CASCADE=F only the vertex row counts; edge 11 still points at the deleted person
    // 3.
    assertEquals(1, execute("DELETE v FROM MATCH (v:PERSON) WHERE v.ID = 3", "DELETE_CASCADE=F"));
    assertEquals("10;11", query("SELECT EID FROM KNOWS ORDER BY EID"));
  }

  @Test
  void refusesModifyBelowDatabaseVersion18() {
    // The connection's query context is set to database version 12 and marked as already checked
    // before the translator is created from it.
    QueryContext ctx = QueryContext.getQueryContext(pgqlConn);
    ctx.dbVersion = 12;
    ctx.checkedDbVersion = true;
    PgqlToSqlException ex = assertThrows(PgqlToSqlException.class, () -> PgqlTranslator.getPgqlTranslator(ctx)
        .prepareTranslation("DELETE v FROM MATCH (v)", null, BindValueInfo.getBindValueInfo()));
    // The refusal names the minimum version, 18C.
    assertContains("18C", ex.getMessage());
  }
}
