/*
 * Runs PGQL statements end to end through PgqlConnection and PgqlStatement on a JDBC connection,
 * then checks the database state, the cached metadata and the SQL text sent. The tables and graph
 * G1 are created once before all tests and shared by them, so tests that create graphs use their
 * own names rather than changing G1. Proxies wrap the JDBC connection to record each SQL string
 * passed to a prepare or execute method, or to fail one chosen prepare as a lost connection. This
 * lets a test inspect the generated SQL even when the database refuses to run it.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.pgsql.PgSqlDdlExecution;
import oracle.pgql.lang.PgqlException;

import org.apache.commons.lang3.ClassUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Graph DDL, CALL, the connection's graph and caches, cancel and close through PgqlStatement, on
 * the stand-in database.
 */
public class PgqlExecutionTest {

  /**
   * This is the shared graph body, with PERSON vertices and KNOWS edges from SRC to DST; it is
   * appended to CREATE PROPERTY GRAPH with different names and options.
   */
  private static final String PERSON_GRAPH = " VERTEX TABLES (PERSON KEY (ID) LABEL PERSON PROPERTIES (NAME, AGE))"
      + " EDGE TABLES (KNOWS KEY (ID) SOURCE KEY (SRC) REFERENCES PERSON (ID)"
      + " DESTINATION KEY (DST) REFERENCES PERSON (ID) LABEL KNOWS PROPERTIES (SINCE))";

  /**
   * Opened once in createTables and reused by every test and helper, and the proxies below
   * delegate to it.
   */
  private static Connection conn;

  @BeforeAll
  static void createTables() throws Exception {
    conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/PGQLEXECDB", "scott", "tiger");
    // CITY.AGE is VARCHAR2 while PERSON.AGE is NUMBER; createRefusesBadLabels relies on this to
    // provoke a type clash for a shared label.
    sql("CREATE TABLE PERSON (ID NUMBER PRIMARY KEY, NAME VARCHAR2(20), AGE NUMBER)",
        "CREATE TABLE CITY (ID NUMBER PRIMARY KEY, NAME VARCHAR2(20), AGE VARCHAR2(20))",
        "CREATE TABLE KNOWS (ID NUMBER PRIMARY KEY, SRC NUMBER, DST NUMBER, SINCE NUMBER)",
        "INSERT INTO PERSON VALUES (1, 'Ann', 30)", "INSERT INTO PERSON VALUES (2, 'Bob', 40)",
        "INSERT INTO KNOWS VALUES (10, 1, 2, 2001)");
    // As a PG_VIEW graph, G1 gets the G1_ELEM_TABLE$ and G1_SRC_DST_KEY$ tables that later tests
    // read.
    execute("CREATE PROPERTY GRAPH G1" + PERSON_GRAPH + " OPTIONS (PG_VIEW)");
  }

  /**
   * Runs plain SQL in order on one Statement, and the first failure stops the rest.
   */
  private static void sql(String... statements) throws SQLException {
    try (Statement s = conn.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  /** The rows of a query, columns joined by ':' and rows by ';'. */
  private static String rows(String query) throws SQLException {
    // Rows come in the query's own order, so callers that compare text add ORDER BY. An empty
    // result gives the empty string, and a null column becomes the text null through String.join.
    List<String> rows = new ArrayList<>();
    try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(query)) {
      while (rs.next()) {
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.add(rs.getString(i));
        }
        rows.add(String.join(":", row));
      }
    }
    return String.join(";", rows);
  }

  private static void execute(String pgql) throws PgqlException {
    // Each call makes a new PgqlStatement from the PgqlConnection for conn.
    PgqlConnection.getConnection(conn).createStatement().execute(pgql);
  }

  private static void assertRefused(String expectedMessage, String pgql) {
    // Checks only that the message contains the expected text, and gives the full message as the
    // failure text.
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class, () -> execute(pgql));
    assertTrue(e.getMessage().contains(expectedMessage), e.getMessage());
  }

  /** A connection that records the SQL text of every statement it prepares or runs. */
  private static Connection recording(List<String> sqls) {
    return (Connection) record(conn, sqls);
  }

  private static Object record(Object target, List<String> sqls) {
    // Implements every interface of the target's class, so the proxy can be cast to Connection,
    // and the statements it returns can be cast to their JDBC interfaces.
    return Proxy.newProxyInstance(PgqlExecutionTest.class.getClassLoader(),
        ClassUtils.getAllInterfaces(target.getClass()).toArray(new Class<?>[0]), (proxy, m, args) -> {
          // Only a String first argument of a method named prepare... or execute... is logged,
          // such as prepareStatement(sql) or execute(sql); executeQuery() with no argument is
          // skipped.
          if (args != null && args.length > 0 && args[0] instanceof String
              && (m.getName().startsWith("prepare") || m.getName().startsWith("execute"))) {
            sqls.add((String) args[0]);
          }
          try {
            Object result = m.invoke(target, args);
            // Statements returned by the connection are wrapped in turn, so SQL passed to
            // Statement.execute is logged as well.
            return result instanceof Statement ? record(result, sqls) : result;
          } catch (InvocationTargetException e) {
            // Rethrows the cause so callers see the SQLException the JDBC call raised rather than
            // the reflective wrapper.
            throw e.getCause();
          }
        });
  }

  /** A connection that is lost when it is to prepare a statement starting with the given text. */
  private static Connection losing(String sqlStart) {
    return (Connection) Proxy.newProxyInstance(PgqlExecutionTest.class.getClassLoader(),
        ClassUtils.getAllInterfaces(conn.getClass()).toArray(new Class<?>[0]), (proxy, m, args) -> {
          // Matching by prefix makes only the chosen block fail; SQLState 08003 is the standard
          // code for a connection that does not exist.
          if (m.getName().equals("prepareStatement") && ((String) args[0]).startsWith(sqlStart)) {
            throw new SQLException("Closed Connection", "08003");
          }
          // All other calls go straight to the shared connection, and the statements it returns
          // are not wrapped.
          return m.invoke(conn, args);
        });
  }

  @Test
  void createsPgViewGraphAlsoFromBaseGraphs() throws Exception {
    // Each ELEM_TABLE$ row holds the element name, its kind, the schema and the table; G1 has one
    // vertex table and one edge table.
    assertEquals("KNOWS:EDGE:SCOTT:KNOWS;PERSON:VERTEX:SCOTT:PERSON",
        rows("SELECT * FROM G1_ELEM_TABLE$ ORDER BY ET_NAME"));
    // Each edge end gives its vertex table, the end, the edge key column, a column number and the
    // referenced key; ordering by KEY_TYPE puts DESTINATION first.
    assertEquals("KNOWS:PERSON:EDGE_DESTINATION:DST:1:ID;KNOWS:PERSON:EDGE_SOURCE:SRC:1:ID",
        rows("SELECT * FROM G1_SRC_DST_KEY$ ORDER BY KEY_TYPE"));

    // GB takes only PERSON from G1 and redefines KNOWS under the name LIKES with NO PROPERTIES.
    execute("CREATE PROPERTY GRAPH GB BASE GRAPHS (G1 ELEMENT TABLES (PERSON))"
        + " EDGE TABLES (KNOWS AS LIKES KEY (ID) SOURCE KEY (SRC) REFERENCES PERSON (ID)"
        + " DESTINATION KEY (DST) REFERENCES PERSON (ID) LABEL LIKES NO PROPERTIES) OPTIONS (PG_VIEW)");
    // The element is named LIKES while its table stays SCOTT.KNOWS.
    assertEquals("LIKES:EDGE:SCOTT:KNOWS;PERSON:VERTEX:SCOTT:PERSON",
        rows("SELECT * FROM GB_ELEM_TABLE$ ORDER BY ET_NAME"));
    // PERSON keeps its properties from G1, and LIKES contributes none, so only AGE and NAME
    // appear.
    assertEquals("AGE:PERSON:PERSON:AGE;NAME:PERSON:PERSON:NAME",
        rows("SELECT PROPERTY_NAME, ET_NAME, LABEL_NAME, COLUMN_NAME FROM GB_PROPERTY$ ORDER BY PROPERTY_NAME"));
    assertEquals("LIKES:PERSON:EDGE_DESTINATION:DST:1:ID;LIKES:PERSON:EDGE_SOURCE:SRC:1:ID",
        rows("SELECT * FROM GB_SRC_DST_KEY$ ORDER BY KEY_TYPE"));
    // Excluding PERSON leaves G1's KNOWS with no vertex table to reference, so creation is
    // refused.
    assertRefused("Vertex table PERSON of edge table KNOWS is not part of the graph",
        "CREATE PROPERTY GRAPH GB2 BASE GRAPHS (G1 ALL ELEMENT TABLES EXCEPT (PERSON)) OPTIONS (PG_VIEW)");
  }

  @Test
  void createsSqlPropertyGraphWithSqlPgqDdl() {
    List<String> sqls = new ArrayList<>();
    // The recording connection captures the SQL/PGQ DDL even though running it fails.
    PgqlStatement stmt = PgqlConnection.getConnection(recording(sqls)).createStatement();
    // the stand-in database runs no SQL/PGQ DDL
    assertThrows(PgqlToSqlException.class, () -> stmt.execute("CREATE PROPERTY GRAPH GS" + PERSON_GRAPH
        + " OPTIONS (PG_SQL)"));
    // Names are qualified with the connection's schema, and every property is written as column AS
    // name.
    assertEquals(List.of("CREATE PROPERTY GRAPH SCOTT.GS\nVERTEX TABLES ( \n  PERSON AS PERSON\n    KEY(ID)\n"
        + "    LABEL PERSON\n    PROPERTIES(NAME AS NAME, AGE AS AGE)\n)\nEDGE TABLES (\n  KNOWS AS KNOWS\n"
        + "    KEY(ID)\n    SOURCE KEY(SRC) REFERENCES PERSON (ID)\n    DESTINATION KEY(DST) REFERENCES PERSON (ID)\n"
        + "    LABEL KNOWS\n    PROPERTIES(SINCE AS SINCE)\n)"), sqls);
  }

  @Test
  void sqlPropertyGraphDdlUsesItsOwnConnectionAndGraph() {
    List<String> sqls = new ArrayList<>();
    PgSqlDdlExecution ddl = new PgSqlDdlExecution(PgqlConnection.getConnection(recording(sqls)), "SCOTT", "GA");
    // This second instance has another connection and graph, and it must not change ddl: dropPg
    // sends only the DROP for GA, and through ddl's own recording connection.
    new PgSqlDdlExecution(PgqlConnection.getConnection(recording(new ArrayList<>())), "SCOTT", "GB");
    assertThrows(PgqlToSqlException.class, () -> ddl.dropPg());
    assertEquals(List.of("DROP PROPERTY GRAPH SCOTT.GA"), sqls);
  }

  @Test
  void refusedCreateDropsTheViewsOfExpressionProperties() {
    List<String> sqls = new ArrayList<>();
    PgqlStatement stmt = PgqlConnection.getConnection(recording(sqls)).createStatement();
    // PERSON with two labels is refused. The expression property AGE + 1 is backed by the view
    // GE$PERSON_VIEW$, so the last SQL sent must be the block that drops it.
    assertThrows(PgqlToSqlException.class, () -> stmt.execute("CREATE PROPERTY GRAPH GE VERTEX TABLES (PERSON"
        + " KEY (ID) LABEL P PROPERTIES (AGE + 1 AS AGE1) LABEL Q PROPERTIES (NAME)) OPTIONS (PG_VIEW)"));
    assertTrue(sqls.get(sqls.size() - 1).contains("EXECUTE IMMEDIATE 'DROP VIEW \"GE$PERSON_VIEW$\"'"), sqls.toString());
  }

  @Test
  void dropRemovesMetadataTablesAndCachedMetadata() throws Exception {
    execute("CREATE PROPERTY GRAPH GD" + PERSON_GRAPH + " OPTIONS (PG_VIEW)");
    PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
    // Translating the query loads GD's metadata into the cache that containsGraphMetadata checks.
    pgqlConn.createStatement().translateQuery("SELECT p.NAME FROM MATCH (p:PERSON) ON GD");
    assertTrue(PgqlTranslator.containsGraphMetadata(conn, "SCOTT", "GD"));

    pgqlConn.createStatement().execute("DROP PROPERTY GRAPH GD");
    // Dropping must remove every GD_ table, and the LIKE escape keeps the underscore literal, so
    // the query must find nothing.
    assertEquals("", rows("SELECT TABLE_NAME FROM SYS.ALL_TABLES WHERE TABLE_NAME LIKE 'GD\\_%' ESCAPE '\\'"));
    assertFalse(PgqlTranslator.containsGraphMetadata(conn, "SCOTT", "GD"));
  }

  @Test
  void callRunsValidateAndMigrateBlocks() throws Exception {
    List<String> sqls = new ArrayList<>();
    PgqlStatement stmt = PgqlConnection.getConnection(recording(sqls)).createStatement();
    // CALL PG.VALIDATE runs as one PL/SQL block whose graph schema arrives as a bind value.
    stmt.execute("CALL PG.VALIDATE('G1')");
    String validate = sqls.get(sqls.size() - 1);
    assertTrue(validate.startsWith("DECLARE\n  graph_schema                VARCHAR2(128) := ?;"), validate);
    assertTrue(validate.contains("SELECT et.SCHEMA_NAME, et.TABLE_NAME, CAST(COLLECT(k.COLUMN_NAME ORDER BY"
        + " k.column_number)"), validate);
    // Losing the connection while that block is prepared surfaces as a PgqlToSqlException with the
    // driver's message.
    PgqlToSqlException lost = assertThrows(PgqlToSqlException.class, () -> PgqlConnection
        .getConnection(losing("DECLARE\n  graph_schema")).createStatement().execute("CALL PG.VALIDATE('G1')"));
    assertEquals("Closed Connection", lost.getMessage());

    stmt.execute("CALL PG.MIGRATE_PGQL_TO_SQL('SCOTT', 'G1')");
    String migrate = sqls.get(sqls.size() - 1);
    assertTrue(migrate.startsWith("DECLARE\n    graphname         VARCHAR2(128) := ?;"), migrate);

    // The wrong number of arguments, an unknown PG function, and migrating a graph onto its own
    // name are each refused with these messages.
    assertRefused("Invalid number of parameters for PG.VALIDATE", "CALL PG.VALIDATE()");
    assertRefused("Function PG.FOO does not exist", "CALL PG.FOO('G1')");
    assertRefused("The new graph name and original graph name cannot be the same.",
        "CALL PG.MIGRATE_PGQL_TO_SQL('SCOTT', 'G1', 'SCOTT', 'G1')");
  }

  @Test
  void queriesUseTheConnectionsGraphAndSchema() throws Exception {
    PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
    String query = "SELECT p.NAME FROM MATCH (p:PERSON)";
    // With no ON clause and no graph set on the connection, translation fails.
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class,
        () -> pgqlConn.createStatement().translateQuery(query));
    assertEquals(PgqlTranslator.GRAPH_NOT_SET_ERROR, e.getMessage());

    pgqlConn.setGraph("G1");
    // Once it is set, G1 resolves in the connection's default schema SCOTT.
    assertTrue(pgqlConn.createStatement().translateQuery(query).getSqlTranslation().contains("SCOTT.PERSON"));
    // An unknown schema makes G1 unresolvable, and setting null restores the default.
    pgqlConn.setSchema("NOSUCHSCHEMA");
    assertThrows(PgqlToSqlException.class, () -> pgqlConn.createStatement().translateQuery(query));
    pgqlConn.setSchema(null);
    // Under these arguments only the first row, Ann, comes back.
    try (PgqlResultSet rs = pgqlConn.createStatement().executeQuery(query + " ORDER BY p.NAME", 0, 0, 2, 1,
        "PROJ_NULL_PROPS=T")) {
      assertTrue(rs.next());
      assertEquals("Ann", rs.getString(1));
      assertFalse(rs.next());
    }
  }

  @Test
  void cachesTranslationsAndMetadataUntilCleared() throws Exception {
    execute("CREATE PROPERTY GRAPH GC VERTEX TABLES (PERSON KEY (ID) LABEL PERSON PROPERTIES (NAME, AGE))"
        + " OPTIONS (PG_VIEW)");
    PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
    // A long refresh interval keeps the cached metadata from reloading on its own during the test.
    pgqlConn.setGraphMetadataRefreshInterval(3_600_000);
    PgqlStatement stmt = pgqlConn.createStatement();
    String query = "SELECT p.NAME FROM MATCH (p:PERSON) ON GC";
    String nameColumn = stmt.translateQuery(query).getSqlTranslation();
    assertTrue(nameColumn.contains("\"NAME\" AS \"NAME\""), nameColumn);
    try {
      // Remapping NAME to the AGE column is not seen while the translation is cached, even after
      // only the metadata cache is cleared. Once the translation cache is cleared too, AGE AS NAME
      // appears.
      sql("UPDATE GC_PROPERTY$ SET COLUMN_NAME = 'AGE' WHERE PROPERTY_NAME = 'NAME'");
      assertEquals(nameColumn, stmt.translateQuery(query).getSqlTranslation());
      pgqlConn.clearGraphMetadataCache();
      assertEquals(nameColumn, stmt.translateQuery(query).getSqlTranslation());
      pgqlConn.clearTranslationCache();
      assertTrue(stmt.translateQuery(query).getSqlTranslation().contains("\"AGE\" AS \"NAME\""));

      // With both caches off, restoring the column is picked up by the very next translation.
      pgqlConn.disableTranslationCache();
      pgqlConn.disableGraphMetadataCache();
      sql("UPDATE GC_PROPERTY$ SET COLUMN_NAME = 'NAME' WHERE PROPERTY_NAME = 'NAME'");
      assertEquals(nameColumn, stmt.translateQuery(query).getSqlTranslation());
    } finally {
      // Runs even if an assertion fails, so caching is not left off.
      pgqlConn.enableTranslationCache();
      pgqlConn.enableGraphMetadataCache();
    }
    // A capacity of 0 and a negative interval are both rejected.
    assertThrows(PgqlToSqlException.class, () -> pgqlConn.setTranslationCacheMaxCapacity(0));
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class,
        () -> pgqlConn.setGraphMetadataRefreshInterval(-1));
    assertEquals("Refreshing Interval should be a positive value", e.getMessage());
  }

  @Test
  void preparedStatementRebindsItsCachedTranslation() throws Exception {
    PgqlPreparedStatement stmt = PgqlConnection.getConnection(conn)
        .prepareStatement("SELECT p.NAME FROM MATCH (p:PERSON) ON G1 WHERE p.AGE > ? ORDER BY p.NAME");
    List<String> names = new ArrayList<>();
    // The translation is prepared once, and each run binds a new age, so 35 gives Bob and 3 gives
    // Ann and Bob.
    for (int age : new int[] { 35, 3 }) {
      stmt.setInt(1, age);
      try (PgqlResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          names.add(age + ":" + rs.getString(1));
        }
      }
    }
    assertEquals(List.of("35:Bob", "3:Ann", "3:Bob"), names);
    // setInt accepts index 2, but execution refuses it because the query has only one marker.
    stmt.setInt(2, 1);
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class, stmt::executeQuery);
    assertEquals("Tried to set bind variable 2 but the query only has 1 bind variables", e.getMessage());
  }

  @Test
  void cancelStopsTheRunningQueryAndCloseClosesResultSets() throws Exception {
    // 300 rows make the four-way cross product 300^4 rows to count, long enough for the cancel
    // after 500 ms to land mid-query.
    sql("CREATE TABLE NUMS (ID NUMBER PRIMARY KEY)",
        "INSERT INTO NUMS SELECT X FROM SYSTEM_RANGE(1, 300)");
    execute("CREATE PROPERTY GRAPH GN VERTEX TABLES (NUMS KEY (ID) LABEL NUM PROPERTIES (ID)) OPTIONS (PG_VIEW)");
    PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
    pgqlConn.setGraph("GN");
    PgqlStatement stmt = pgqlConn.createStatement();
    // Cancels from a second thread because executeQuery blocks the test thread until the query
    // ends.
    Thread canceler = new Thread(() -> {
      try {
        Thread.sleep(500);
        stmt.cancel();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    canceler.start();
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class, () -> stmt.executeQuery(
        "SELECT COUNT(*) FROM MATCH (a:NUM), MATCH (b:NUM), MATCH (c:NUM), MATCH (d:NUM)"));
    canceler.join();
    // The driver's SQLException from the cancellation is kept as the cause.
    assertTrue(e.getCause() instanceof SQLException);

    // After a cancel the statement still runs queries, and closing it closes its open result set,
    // so next throws.
    PgqlResultSet rs = stmt.executeQuery("SELECT n.ID FROM MATCH (n:NUM)");
    assertTrue(rs.next());
    stmt.close();
    assertThrows(PgqlException.class, rs::next);
  }

  @Test
  void queriesThePropertyGraphMetadataGraph() throws Exception {
    PgqlStatement stmt = PgqlConnection.getConnection(conn).createStatement();
    List<String> labels = new ArrayList<>();
    // property_graph_metadata exposes the catalog as a graph, where G1's vertex tables lead to
    // their labels, here only PERSON.
    try (PgqlResultSet rs = stmt.executeQuery("SELECT l.label_name FROM MATCH (g:property_graph)-[:has_vertex_table]->(v)"
        + "-[:has_label]->(l:label) ON property_graph_metadata WHERE g.graph_name = 'G1'")) {
      while (rs.next()) {
        labels.add(rs.getString(1));
      }
    }
    assertEquals(List.of("PERSON"), labels);
  }

  @Test
  void createNeedsExactlyOneKnownOption() {
    String create = "CREATE PROPERTY GRAPH GO" + PERSON_GRAPH;
    // Without OPTIONS the graph type is missing; two types, PG_SCHEMA and an unknown option are
    // each refused, and the unknown option is reported in upper case.
    assertRefused("Graph type missing.", create);
    assertRefused("Only allowed options are one of {PG_PGQL, PG_SQL})", create + " OPTIONS (PG_VIEW, PG_SQL)");
    assertRefused("PG_SCHEMA graphs are no longer supported", create + " OPTIONS (PG_SCHEMA)");
    assertRefused("Unknown option in CREATE PROPERTY GRAPH: FOO", create + " OPTIONS (foo)");
  }

  @Test
  void insertIntoGraphMustMatchMatchOnGraph() {
    // The INTO graph G2 differs from the MATCH graph G1, so the insert is refused.
    assertRefused("Graph specified in INTO clause and MATCH ON clause should be the same",
        "INSERT INTO G2 VERTEX v LABELS (PERSON) PROPERTIES (v.NAME = 'x') FROM MATCH (p) ON G1");
  }

  @Test
  void createRefusesBadLabels() {
    // Each GV fails on its own rule: a missing column FOO, label P with AGE as NUMBER in PERSON
    // but VARCHAR2 in CITY, and two labels on one table.
    assertRefused("In vertex provider PERSON, table SCOTT.PERSON does not have a property column FOO",
        "CREATE PROPERTY GRAPH GV VERTEX TABLES (PERSON KEY (ID) LABEL P PROPERTIES (NAME, FOO)) OPTIONS (PG_VIEW)");
    assertRefused("Incompatible types. Property AGE of label P is of type NUMBER in provider PERSON but it is of"
        + " type VARCHAR2 in provider CITY", "CREATE PROPERTY GRAPH GV VERTEX TABLES (PERSON KEY (ID) LABEL P"
        + " PROPERTIES (NAME, AGE), CITY KEY (ID) LABEL P PROPERTIES (NAME, AGE)) OPTIONS (PG_VIEW)");
    assertRefused("Table PERSON has multiple labels. Multiple labels are not supported",
        "CREATE PROPERTY GRAPH GV VERTEX TABLES (PERSON KEY (ID) LABEL P PROPERTIES (NAME) LABEL Q"
        + " PROPERTIES (AGE)) OPTIONS (PG_VIEW)");
  }
}
