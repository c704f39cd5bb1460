package oracle.pg.rdbms.example;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import oracle.pg.rdbms.pgql.PgqlDriver;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.formatter.Pair;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Plays the visualization server for the PGQL driver: login, then CREATE PROPERTY GRAPH, the graph
 * list, one graph's labels and properties, a query, an update and DROP PROPERTY GRAPH.
 */
public final class PgqlExample {
  private PgqlExample() {
  }

  public static void run() throws Exception {
    Map<String, Object> properties = new HashMap<>();
    properties.put("graphviz.driver.rdbms.jdbc_url", "jdbc:oracle:thin:@//localhost:1521/PGQLEXAMPLEDB");
    properties.put("graphviz.driver.rdbms.max_pool_size", "4");
    PgqlDriver driver = new PgqlDriver(properties);

    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ui/login");
    request.setContextPath("/ui");
    Response response = driver.login(request, properties, "scott", "tiger", null);
    System.out.println("login: " + response.getStatus() + " " + response.getLocation());

    // the tables the graph is made of
    try (Connection conn = ((DataSource) properties.get("datasource")).getConnection();
        Statement stmt = conn.createStatement()) {
      stmt.execute("CREATE TABLE PERSONS (ID NUMBER PRIMARY KEY, NAME VARCHAR2(40), AGE NUMBER)");
      stmt.execute("CREATE TABLE FRIENDS (ID NUMBER PRIMARY KEY, P1 NUMBER REFERENCES PERSONS (ID),"
          + " P2 NUMBER REFERENCES PERSONS (ID), SINCE NUMBER)");
      stmt.execute("INSERT INTO PERSONS VALUES (1, 'Ana', 31), (2, 'Bo', 42)");
      stmt.execute("INSERT INTO FRIENDS VALUES (10, 1, 2, 2015)");
      conn.commit();
    }

    System.out.println("create: " + driver.create("CREATE PROPERTY GRAPH SOCIAL"
        + " VERTEX TABLES (PERSONS KEY (ID) LABEL PERSON PROPERTIES (NAME, AGE))"
        + " EDGE TABLES (FRIENDS KEY (ID) SOURCE KEY (P1) REFERENCES PERSONS (ID)"
        + " DESTINATION KEY (P2) REFERENCES PERSONS (ID) LABEL FRIEND_OF PROPERTIES (SINCE))"
        + " OPTIONS (PG_VIEW)", properties));
    System.out.println("PG view graphs: " + driver.getGraphs(properties));
    GraphInformation info = driver.getGraph(null, "SOCIAL", properties);
    System.out.println("graph " + info.getSchema() + "." + info.getGraphName() + ": vertex labels "
        + info.getVertexLabels() + " " + info.getVertexProperties() + ", edge labels " + info.getEdgeLabels()
        + " " + info.getEdgeProperties());
    // the server's enhancer rewrites the query so that the result can be drawn
    properties.put("enhancer", new Enhancer() {
      @Override
      public Pair<Boolean, String> checkIfVisualizable() {
        return new Pair<>(true, null);
      }

      @Override
      public List<String> getOriginalHeader() {
        return List.of("NAME", "B_NAME");
      }

      @Override
      public Enhancement enhance() {
        return () -> "SELECT a.NAME, a.AGE, e.SINCE, b.NAME AS B_NAME"
            + " FROM MATCH (a:PERSON)-[e:FRIEND_OF]->(b:PERSON) ON SOCIAL";
      }
    });
    String query = "SELECT a.NAME, b.NAME AS B_NAME FROM MATCH (a:PERSON)-[e:FRIEND_OF]->(b:PERSON) ON SOCIAL";
    System.out.println("query: " + driver.query(query, "SOCIAL", null, properties).getTable().getRows());
    System.out.println("modify: " + driver.modify("UPDATE p SET (p.AGE = p.AGE + 1) FROM MATCH (p:PERSON) ON SOCIAL"
        + " WHERE p.NAME = 'Ana'", "SOCIAL", properties));
    System.out.println("query: " + driver.query(query, "SOCIAL", null, properties).getTable().getRows());
    System.out.println("drop: " + driver.drop("DROP PROPERTY GRAPH SOCIAL", properties));
    System.out.println("PG view graphs: " + driver.getGraphs(properties));

    driver.destroySession((String) request.getSession().getAttribute("driver-session-id"), properties);
  }
}
