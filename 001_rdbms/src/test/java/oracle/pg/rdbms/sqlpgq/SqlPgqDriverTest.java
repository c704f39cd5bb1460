/*
 * Tests the SQL/PGQ driver's graph listing, execute and executeAsync, cursor errors while reading
 * rows, and metadata loading. The driver's function text is blanked by reflection, and a Java
 * method is registered under the function's name. The static outcome field then decides whether
 * that method returns graph JSON, returns null, or throws a chosen SQLException, and binds records
 * the arguments the method received. Each test starts with a new driver, start 1, size "2" and no
 * formatter class, while the properties, outcome and binds stay shared.
 */
package oracle.pg.rdbms.sqlpgq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.sql.DataSource;

import oracle.datastudio.graphviz.formatter.DataStudioFormatter;
import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.ResultType;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The SQL/PGQ driver's graph list and execute, on the stand-in database. It runs no SQL/PGQ, so
 * the function's outcomes are played by a Java function under the same name.
 */
public class SqlPgqDriverTest {
  /**
   * A GRAPH_TABLE query. The tests expect the database to reject it with an SQLException, which
   * execute wraps in SqlPgqVisualizationException.
   */
  private static final String PGQ = "SELECT * FROM GRAPH_TABLE (G MATCH (a IS PERSON)-[e IS KNOWS]->(b IS PERSON)"
      + " COLUMNS (VERTEX_ID(a) AS A_ID, EDGE_ID(e) AS E_ID, VERTEX_ID(b) AS B_ID))";
  /**
   * Plain SQL over T, used wherever the played function decides the outcome. T holds A = 1 to 4,
   * so start 1 and size 2 keep the rows at indexes 1 and 2: (2, b) and (3, c).
   */
  private static final String PLAIN = "SELECT A, B FROM T ORDER BY A";
  /**
   * The graph JSON the played function returns; execute must pass it through unchanged under
   * "graph".
   */
  private static final String GRAPH = "{\"vertices\":[{\"id\":\"P:1\",\"labels\":[\"PERSON\"],\"properties\":{\"ID\":1}},"
      + "{\"id\":\"P:2\",\"labels\":[\"PERSON\"],\"properties\":{\"ID\":2}}],\"edges\":[{\"id\":\"K:7\","
      + "\"source\":\"P:1\",\"target\":\"P:2\",\"labels\":[\"KNOWS\"],\"properties\":{\"ID\":7}}]}";
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /** SCOTT's graph G, and HR's graph G with the same element and label names; SCOTT's edge table is HR's. */
  private static final String[] GRAPH_VIEWS = {
      "ALL_PG_ELEMENTS(OWNER, GRAPH_NAME, ELEMENT_NAME, ELEMENT_KIND, OBJECT_OWNER, OBJECT_NAME)",
      "('SCOTT', 'G', 'PERSON', 'VERTEX', 'SCOTT', 'PERSONS'), ('SCOTT', 'G', 'KNOWS', 'EDGE', 'HR', 'KNOWS_T'),"
          + " ('HR', 'G', 'PERSON', 'VERTEX', 'HR', 'STAFF'), ('HR', 'G', 'KNOWS', 'EDGE', 'HR', 'HR_KNOWS')",
      "ALL_PG_ELEMENT_LABELS(OWNER, GRAPH_NAME, ELEMENT_NAME, LABEL_NAME)",
      "('SCOTT', 'G', 'PERSON', 'PERSON'), ('SCOTT', 'G', 'KNOWS', 'KNOWS'), ('HR', 'G', 'PERSON', 'PERSON'),"
          + " ('HR', 'G', 'KNOWS', 'KNOWS'), ('HR', 'G', 'KNOWS', 'LIKES')",
      "ALL_PG_LABEL_PROPERTIES(OWNER, GRAPH_NAME, LABEL_NAME, PROPERTY_NAME)",
      "('SCOTT', 'G', 'PERSON', 'NAME'), ('SCOTT', 'G', 'KNOWS', 'SINCE'), ('HR', 'G', 'PERSON', 'NAME'),"
          + " ('HR', 'G', 'KNOWS', 'WEIGHT')",
      "ALL_PG_PROP_DEFINITIONS(OWNER, GRAPH_NAME, ELEMENT_NAME, PROPERTY_NAME, COLUMN_EXPR)",
      "('HR', 'G', 'PERSON', 'NAME', 'NICK'), ('SCOTT', 'G', 'PERSON', 'NAME', 'FIRST_NAME')",
      "ALL_PG_KEYS(OWNER, GRAPH_NAME, ELEMENT_NAME, COLUMN_NAME)",
      "('SCOTT', 'G', 'PERSON', 'ID'), ('SCOTT', 'G', 'KNOWS', 'EID'), ('HR', 'G', 'PERSON', 'SID'),"
          + " ('HR', 'G', 'KNOWS', 'HID')",
      "ALL_PG_EDGE_RELATIONSHIPS(OWNER, GRAPH_NAME, EDGE_TAB_NAME, VERTEX_TAB_NAME, EDGE_END, EDGE_COL_NAME,"
          + " VERTEX_COL_NAME)",
      "('SCOTT', 'G', 'KNOWS', 'PERSON', 'SOURCE', 'SRC', 'ID'), ('SCOTT', 'G', 'KNOWS', 'PERSON', 'DESTINATION', 'DST',"
          + " 'ID'), ('HR', 'G', 'KNOWS', 'PERSON', 'SOURCE', 'HR_SRC', 'SID'), ('HR', 'G', 'KNOWS', 'PERSON',"
          + " 'DESTINATION', 'HR_DST', 'SID')"};

  private static final Map<String, Object> properties = new HashMap<>();
  /**
   * What sqlGraphJson does: it returns a String or null, or throws the SQLException stored here.
   */
  private static Object outcome;
  /**
   * Arguments of the most recent sqlGraphJson call: the query, start and size.
   */
  private static List<Object> binds;
  private SqlPgqDriver driver;

  /** Plays CUST_SQLGRAPH_JSON: returns or throws {@link #outcome}. */
  public static String sqlGraphJson(String query, int start, int size) throws SQLException {
    // Records the arguments before choosing the outcome, so binds is set even when the call
    // throws.
    binds = Arrays.asList(query, start, size);
    if (outcome instanceof SQLException) {
      throw (SQLException) outcome;
    }
    return (String) outcome;
  }

  @BeforeAll
  static void login() throws Exception {
    properties.put("graphviz.driver.rdbms.jdbc_url", "jdbc:oracle:thin:@//localhost:1521/SQLPGQDB");
    new SqlPgqDriver(properties).login(new MockHttpServletRequest(), properties, "scott", "tiger", null);
    try (Connection conn = ((DataSource) properties.get("datasource")).getConnection();
         Statement st = conn.createStatement()) {
      st.execute("CREATE TABLE T (A INT, B VARCHAR2(10))");
      st.execute("INSERT INTO T VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')");
      // Lists SCOTT's G twice and adds a graph X with no owner. getGraphs is compared as a set, so
      // the duplicate collapses there, but X must be absent from what the driver returns.
      st.execute("CREATE OR REPLACE VIEW SYS.ALL_PROPERTY_GRAPHS AS SELECT 'SCOTT' OWNER, 'G' GRAPH_NAME FROM DUAL"
          + " UNION ALL SELECT 'SCOTT', 'G' FROM DUAL UNION ALL SELECT 'HR', 'G' FROM DUAL"
          + " UNION ALL SELECT NULL, 'X' FROM DUAL");
      // CREATE ALIAS binds the function name to sqlGraphJson, so a SELECT that calls
      // CUST_SQLGRAPH_JSON runs that Java method with the driver's binds.
      st.execute("CREATE ALIAS PUBLIC.CUST_SQLGRAPH_JSON FOR '" + SqlPgqDriverTest.class.getName() + ".sqlGraphJson'");
    }
  }

  @BeforeEach
  void newDriver() throws Exception {
    driver = new SqlPgqDriver(properties);
    // start is given as a number and size as text, so both forms must be accepted.
    properties.put("start", 1);
    properties.put("size", "2");
    // Cleared here because executeDataStudio and executeMapsFunctionErrors set a formatter class
    // that would otherwise carry over.
    properties.remove("graphviz.formatter.class");
  }

  /** Replaces the function text with nothing, so the SELECT calls the Java function. */
  private void playFunction(Object result) throws Exception {
    // custSqlFunction is static (set on null), so the blank text remains for every later test in
    // the same JVM.
    Field field = SqlPgqDriver.class.getDeclaredField("custSqlFunction");
    field.setAccessible(true);
    field.set(null, "");
    outcome = result;
  }

  @Test
  void getGraphs() throws Exception {
    assertEquals(new HashSet<>(Arrays.asList(new GraphName("SCOTT", "G"), new GraphName("HR", "G"))),
        new HashSet<>(driver.getGraphs(properties)));
  }

  @Test
  void executeGvtSendsFunctionAndSurfacesRefusal() throws Exception {
    // Reads the bundled function text and checks that it declares the function and raises both
    // refusal messages that executeMapsFunctionErrors plays back.
    String function = IOUtils.toString(getClass().getResourceAsStream("/cust_sqlgraph_json.sql"),
        StandardCharsets.UTF_8);
    assertTrue(function.startsWith("WITH FUNCTION CUST_SQLGRAPH_JSON("));
    assertTrue(function.contains("RAISE_APPLICATION_ERROR(-20000, 'Please add vertex_id/edge_id in CLOUMNS clause')"));
    assertTrue(function.contains(
        "RAISE_APPLICATION_ERROR(-20000, 'Please add vertex_id/edge_id in both the COLUMNS and SELECT clause')"));

    SqlPgqVisualizationException refused = assertThrows(SqlPgqVisualizationException.class,
        () -> driver.execute(PGQ, null, "G", properties));
    assertInstanceOf(SQLException.class, refused.getCause());
    // executeAsync delivers the same failure through the future, and get wraps it in
    // ExecutionException.
    ExecutionException async = assertThrows(ExecutionException.class,
        () -> driver.executeAsync(PGQ, null, "G", properties).get());
    assertInstanceOf(SqlPgqVisualizationException.class, async.getCause());
  }

  @Test
  void executeDataStudio() throws Exception {
    // With this formatter, a plain query returns a JSON table, still paged by start 1 and size 2.
    properties.put("graphviz.formatter.class", DataStudioFormatter.class.getName());
    Result table = driver.execute(PLAIN, null, "G", properties).get();
    assertEquals(ResultType.TABLE, table.getType());
    JsonNode json = MAPPER.readTree(table.getJson()).get("table");
    assertEquals("[\"A\",\"B\"]", json.get("header").toString());
    // Values come back as text, so 2 and 3 from column A appear as "2" and "3".
    assertEquals("[[\"2\",\"b\"],[\"3\",\"c\"]]", json.get("rows").toString());

    SqlPgqVisualizationException refused = assertThrows(SqlPgqVisualizationException.class,
        () -> driver.execute(PGQ, null, "G", properties));
    assertInstanceOf(SQLException.class, refused.getCause());
  }

  @Test
  void executeReturnsGraphOrEmptyResult() throws Exception {
    playFunction(GRAPH);
    // Graph JSON from the function makes the result a network; binds shows that the query, start 1
    // and size 2 (converted from "2") reached the function.
    Result network = driver.execute(PLAIN, null, "G", properties).get();
    assertEquals(ResultType.NETWORK, network.getType());
    assertEquals(Arrays.asList(PLAIN, 1, 2), binds);
    JsonNode json = MAPPER.readTree(network.getJson());
    assertEquals(MAPPER.readTree(GRAPH), json.get("graph"));
    assertEquals("G", json.get("name").asText());
    assertEquals("SCOTT", json.get("schema").asText());
    // The table part holds tab-separated columns with newline-separated rows, covering the same
    // rows 2 and 3 under the header.
    assertEquals("A\tB\n2\tb\n3\tc", json.get("table").asText());

    playFunction(null);
    // A null result from the function becomes IllegalStateException.
    assertEquals("The result is empty.",
        assertThrows(IllegalStateException.class, () -> driver.execute(PLAIN, null, "G", properties)).getMessage());
    // ONE ROW PER appears here only inside a string literal, yet the query is still refused with
    // that message rather than "The result is empty."
    String oneRowPer = "SELECT A FROM T WHERE B <> 'ONE ROW PER'";
    assertTrue(assertThrows(IllegalStateException.class, () -> driver.execute(oneRowPer, null, "G", properties))
        .getMessage().startsWith("Visualizing queries that use ONE ROW PER clause"));
  }

  @Test
  void executeMapsFunctionErrors() throws Exception {
    for (String message : new String[] {"Please add vertex_id/edge_id in CLOUMNS clause",
        "Please add vertex_id/edge_id in both the COLUMNS and SELECT clause"}) {
      // Either refusal from the function, code 20000 with one of the two known messages, falls
      // back to a plain table instead of an error.
      playFunction(new SQLException("ORA-20000: " + message, "72000", 20000));
      Result table = driver.execute(PLAIN, null, "G", properties).get();
      assertEquals(ResultType.TABLE, table.getType());
      assertEquals("{\"table\":\"A\\tB\\n2\\tb\\n3\\tc\"}", table.getJson());
    }
    properties.put("start", "4");
    // start 4 is past the last row index, 3, so only the header line remains, with its trailing
    // newline.
    assertEquals("{\"table\":\"A\\tB\\n\"}", driver.execute(PLAIN, null, "G", properties).get().getJson());

    // Any other message under the same code 20000 is not a refusal, so it is wrapped and thrown.
    playFunction(new SQLException("ORA-20000: other", "72000", 20000));
    assertThrows(SqlPgqVisualizationException.class, () -> driver.execute(PLAIN, null, "G", properties));
    // Error 6553 from the function becomes IllegalArgumentException with the version message.
    playFunction(new SQLException("ORA-06553: PLS-201", "65000", 6553));
    assertEquals("This feature is only supported on Oracle Database version 23.4 or newer",
        assertThrows(IllegalArgumentException.class, () -> driver.execute(PLAIN, null, "G", properties)).getMessage());
    // Although the played function would still throw 6553, the missing formatter class is what
    // gets reported, so the formatter is checked before the function's outcome matters.
    properties.put("graphviz.formatter.class", "com.example.Formatter");
    assertEquals("The formatter specified does not exist",
        assertThrows(IllegalArgumentException.class, () -> driver.execute(PLAIN, null, "G", properties)).getMessage());
  }

  @Test
  void rowsSurfaceCursorErrors() throws Exception {
    try (Connection conn = ((DataSource) properties.get("datasource")).getConnection();
         Statement st = conn.createStatement()) {
      // The cursor is closed before iteration, so the SQLException raised inside hasNext surfaces
      // wrapped in SqlPgqVisualizationException.
      ResultSet rs = st.executeQuery(PLAIN);
      rs.close();
      Iterator<List<Object>> rows = new SqlPgqResultSetTable(rs, Arrays.asList("A", "B")).getRows().iterator();
      assertInstanceOf(SQLException.class, assertThrows(SqlPgqVisualizationException.class, rows::hasNext).getCause());
    }
  }

  @Test
  void metadataKeepsToTheGraphAndItsOwner() throws Exception {
    try (Connection conn = ((DataSource) properties.get("datasource")).getConnection();
         Statement st = conn.createStatement()) {
      for (int i = 0; i < GRAPH_VIEWS.length; i += 2) {
        // GRAPH_VIEWS alternates a view header with its rows, so each step of two replaces one
        // metadata view with fixed VALUES rows.
        st.execute("CREATE OR REPLACE VIEW SYS." + GRAPH_VIEWS[i] + " AS VALUES " + GRAPH_VIEWS[i + 1]);
      }
      // Loads SCOTT's G. HR's G uses the same element and label names, so HR's keys, its NICK
      // expression, its LIKES label and its WEIGHT property must not leak in.
      SqlPgqMetadataUtils metadata = new SqlPgqMetadataUtils("G", "SCOTT", conn);
      // Vertex tables are keyed by object name (PERSONS), while label and alias come from the
      // element name PERSON.
      assertEquals(Set.of("PERSONS"), metadata.getVertexTables().keySet());
      VertexTable person = metadata.getVertexTables().get("PERSONS");
      // The column expression is SCOTT's FIRST_NAME, not HR's NICK for the same element.
      assertEquals(Arrays.asList("PERSON", "PERSON", "[ID]", "FIRST_NAME"), Arrays.asList(person.getLabel(),
          person.getTableAlias(), person.getColumnIds().toString(),
          person.getProperties().iterator().next().getColumnExpression()));
      assertEquals(Set.of("KNOWS"), metadata.getEdgeTables().keySet());
      EdgeTable knows = metadata.getEdgeTables().get("KNOWS");
      // Edge tables are keyed by element name (KNOWS), although the object is HR's KNOWS_T. Only
      // SINCE is a property, and both ends resolve from the element PERSON to the vertex object
      // PERSONS through SCOTT's relationship rows, with SRC and DST as the edge columns.
      assertEquals(Arrays.asList("KNOWS_T", "KNOWS", "[EID]", "[SINCE]", "PERSONS", "SRC", "PERSONS", "DST"),
          Arrays.asList(knows.getObjectName(), knows.getLabel(), knows.getColumnIds().toString(),
              knows.getProperties().toString(), knows.getVertexSourceTable(), knows.getEdgeColumnNameSource(),
              knows.getVertexDestinationTable(), knows.getEdgeColumnNameDestination()));
      assertEquals(Set.of("NAME"), metadata.getAllVertexProperties());
      assertEquals(Set.of("SINCE"), metadata.getAllEdgeProperties());
    }
  }
}
