/*
 * Drives the PGQL driver through the calls the visualization server makes. All tests share one
 * graph G over PERSONS and FRIENDS, which is created once before any test runs. A hand-built
 * Enhancer decides whether a result counts as drawable. When it is drawable, the driver runs the
 * rewritten query the enhancer hands back and stores the enhancement in the properties. When it is
 * not, the user's own query runs. The static properties map and the table data are shared, so the
 * ages that modifyReportsRowsAffected updates stay updated for the rest of the run.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.driver.Property;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Pair;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The PGQL driver's query, modify, create, drop, graph list and graph information as the
 * visualization server calls them, on the stand-in database.
 */
class PgqlDriverTest {
  /**
   * %s takes the graph name, so the same DDL builds G before all tests and G2 in
   * createListDescribeDrop. The labels PERSON and FRIEND_OF and the properties NAME, AGE and SINCE
   * are what getGraph is expected to report.
   */
  private static final String DDL = "CREATE PROPERTY GRAPH %s"
      + " VERTEX TABLES (PERSONS KEY (ID) LABEL PERSON PROPERTIES (NAME, AGE))"
      + " EDGE TABLES (FRIENDS KEY (ID) SOURCE KEY (P1) REFERENCES PERSONS (ID)"
      + " DESTINATION KEY (P2) REFERENCES PERSONS (ID) LABEL FRIEND_OF PROPERTIES (SINCE))"
      + " OPTIONS (PG_VIEW)";
  /**
   * Filled by login with the datasource and pool entries. Tests that add an enhancer copy it
   * first, so the shared map itself never holds one.
   */
  private static final Map<String, Object> properties = new HashMap<>();
  private static PgqlDriver driver;

  @BeforeAll
  static void loginAndCreate() throws Exception {
    properties.put("graphviz.driver.rdbms.jdbc_url", "jdbc:oracle:thin:@//localhost:1521/PGQLDRIVERDB");
    driver = new PgqlDriver(properties);
    // Login must come first, because it stores the datasource that the table setup below reads
    // from properties.
    driver.login(new MockHttpServletRequest(), properties, "scott", "tiger", null);
    try (Connection conn = ((DataSource) properties.get("datasource")).getConnection();
        Statement st = conn.createStatement()) {
      st.execute("CREATE TABLE PERSONS (ID NUMBER PRIMARY KEY, NAME VARCHAR2(40), AGE NUMBER)");
      st.execute("CREATE TABLE FRIENDS (ID NUMBER PRIMARY KEY, P1 NUMBER REFERENCES PERSONS (ID),"
          + " P2 NUMBER REFERENCES PERSONS (ID), SINCE NUMBER)");
      st.execute("INSERT INTO PERSONS VALUES (1, 'Ana', 31), (2, 'Bo', 42), (3, 'Cy', 25)");
      // Two edges, 1 to 2 and 2 to 3, so a one-hop PERSON to PERSON match yields exactly two rows.
      st.execute("INSERT INTO FRIENDS VALUES (10, 1, 2, 2015), (11, 2, 3, 2020)");
      conn.commit();
    }
    driver.create(String.format(DDL, "G"), properties);
  }

  /** Plays the server's enhancer: visualizable or not, with the rewritten query it hands back. */
  private static Enhancer enhancer(boolean canViz, String rewritten) {
    return new Enhancer() {
      @Override
      public Pair<Boolean, String> checkIfVisualizable() {
        // A refused result carries a reason message; an accepted one carries null.
        return new Pair<>(canViz, canViz ? null : "no vertex or edge selected");
      }

      @Override
      public List<String> getOriginalHeader() {
        // The driver copies this header into properties as original_header whether or not the
        // result is drawable, as both query tests check.
        return List.of("NAME");
      }

      @Override
      public Enhancement enhance() {
        if (!canViz) {
          // Fails the test loudly if the driver asks for an enhancement after being told the
          // result cannot be drawn.
          throw new IllegalStateException("enhance called for a result that cannot be drawn");
        }
        // The Enhancement is a lambda that returns the rewritten query text as a StringBuilder.
        return () -> new StringBuilder(rewritten);
      }
    };
  }

  private static List<List<Object>> rows(EnhancedResultSet result) {
    List<List<Object>> rows = new ArrayList<>();
    result.getTable().getRows().forEach(rows::add);
    return rows;
  }

  private static List<List<Object>> query(String pgql) throws Exception {
    Map<String, Object> props = new HashMap<>(properties);
    // A refusing enhancer, so the driver runs the PGQL text exactly as given.
    props.put("enhancer", enhancer(false, null));
    return rows(driver.query(pgql, "G", null, props));
  }

  @Test
  void queryRunsEnhancedQueryWhenVisualizable() throws Exception {
    Map<String, Object> props = new HashMap<>(properties);
    Enhancer enhancer = enhancer(true, "SELECT a.NAME, e.SINCE, b.NAME AS B_NAME"
        + " FROM MATCH (a:PERSON)-[e:FRIEND_OF]->(b:PERSON) ON G ORDER BY e.SINCE");
    props.put("enhancer", enhancer);
    props.put("parallelism", "2");
    // The user's query selects only a.NAME, yet the result has three columns ordered by SINCE,
    // which shows that the rewritten query ran instead.
    EnhancedResultSet result = driver.query("SELECT a.NAME FROM MATCH (a:PERSON)-[e]->(b) ON G", "G", null, props);

    assertEquals("G", result.getGraphName());
    assertEquals("SCOTT", result.getSchema());
    assertEquals(List.of("NAME"), props.get("original_header"));
    assertTrue(props.get("enhancement") instanceof Enhancement);
    assertEquals(3, result.getTable().getHeader().size());
    List<List<Object>> rows = rows(result);
    assertEquals(2, rows.size());
    assertEquals("Ana", rows.get(0).get(0));
    // Row 0 is the earlier friendship, Ana to Bo; row 1 ends at Cy.
    assertEquals(2015, ((Number) rows.get(0).get(1)).intValue());
    assertEquals("Bo", rows.get(0).get(2));
    assertEquals("Cy", rows.get(1).get(2));
  }

  @Test
  void queryRunsUserQueryWhenNotVisualizable() throws Exception {
    Map<String, Object> props = new HashMap<>(properties);
    props.put("enhancer", enhancer(false, null));
    EnhancedResultSet result = driver.query("SELECT COUNT(*) AS N FROM MATCH (p:PERSON) ON G", "G", "SCOTT", props);

    assertEquals(List.of("NAME"), props.get("original_header"));
    assertFalse(props.containsKey("enhancement"));
    assertEquals(List.of("N"), result.getTable().getHeader());
    // The header comes from the query that actually ran (N), not from the enhancer's original
    // header NAME.
    assertEquals(3, ((Number) rows(result).get(0).get(0)).intValue());
  }

  @Test
  void modifyReportsRowsAffected() throws Exception {
    // Ana (31) and Bo (42) pass AGE > 30, so two rows change and become 32 and 43; Cy (25) stays
    // as is.
    assertEquals("Success: 2 row(s) affected", driver.modify(
        "UPDATE p SET (p.AGE = p.AGE + 1) FROM MATCH (p:PERSON) ON G WHERE p.AGE > 30", "G", properties));
    List<List<Object>> rows = query("SELECT p.NAME, p.AGE FROM MATCH (p:PERSON) ON G ORDER BY p.NAME");
    assertEquals(List.of("Ana", "Bo", "Cy"), rows.stream().map(r -> r.get(0)).toList());
    assertEquals(List.of(32, 43, 25), rows.stream().map(r -> ((Number) r.get(1)).intValue()).toList());
    // A filter that matches no vertex still succeeds and reports zero rows.
    assertEquals("Success: 0 row(s) affected", driver.modify(
        "UPDATE p SET (p.AGE = 0) FROM MATCH (p:PERSON) ON G WHERE p.NAME = 'Nobody'", "G", properties));
  }

  @Test
  void createListDescribeDrop() throws Exception {
    assertEquals("Graph successfully created", driver.create(String.format(DDL, "G2"), properties));
    // Graph names compare by schema and name; G from the setup must still be listed alongside G2.
    assertTrue(driver.getGraphs(properties).containsAll(Set.of(new GraphName("SCOTT", "G"),
        new GraphName("SCOTT", "G2"))));

    GraphInformation info = driver.getGraph(null, "G2", properties);
    assertEquals("SCOTT", info.getSchema());
    assertEquals("G2", info.getGraphName());
    assertEquals(Set.of("PERSON"), info.getVertexLabels());
    assertEquals(Set.of("FRIEND_OF"), info.getEdgeLabels());
    assertEquals(Set.of(new Property("NAME"), new Property("AGE")), info.getVertexProperties());
    assertEquals(Set.of(new Property("SINCE")), info.getEdgeProperties());

    // Dropping G2 must leave G in place.
    assertEquals("Graph successfully dropped", driver.drop("DROP PROPERTY GRAPH G2", properties));
    assertFalse(driver.getGraphs(properties).contains(new GraphName("SCOTT", "G2")));
    assertTrue(driver.getGraphs(properties).contains(new GraphName("SCOTT", "G")));
  }

  @Test
  void getGraphOfPropertyGraphMetadata() throws Exception {
    // Its query joins each label to its properties, so only labels that have properties are listed:
    // the vertex labels here, none of the edge labels.
    GraphInformation info = driver.getGraph("SCOTT", "PROPERTY_GRAPH_METADATA", properties);
    assertEquals(Set.of("PROPERTY_GRAPH", "ELEMENT_TABLE", "LABEL", "PROPERTY"), info.getVertexLabels());
    assertTrue(info.getVertexProperties().containsAll(Set.of(new Property("GRAPH_NAME"), new Property("OWNER"),
        new Property("LABEL_NAME"), new Property("PROPERTY_NAME"))), info.getVertexProperties().toString());
  }
}
