/*
 * Drives the SQL/PGQ driver through one session: built from a properties map, it logs in for a
 * mock HTTP request, reads the database version and graph list, runs a GRAPH_TABLE query and then
 * destroys the session. The session id travels from login to destroySession through the request's
 * session attribute, and the same properties map is passed to every call.
 */
package oracle.pg.rdbms.example;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import oracle.pg.rdbms.sqlpgq.SqlPgqDriver;
import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Plays the visualization server for the SQL/PGQ driver: its configuration map, a browser's login
 * request, then the calls the server makes for one session.
 */
public final class DriverExample {
  private DriverExample() {
  }

  public static void run() throws Exception {
    Map<String, Object> properties = new HashMap<>();
    properties.put("graphviz.driver.rdbms.jdbc_url", "jdbc:oracle:thin:@//localhost:1521/EXAMPLEDB");
    properties.put("graphviz.driver.rdbms.max_pool_size", "4");
    SqlPgqDriver driver = new SqlPgqDriver(properties);

    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ui/login");
    request.setContextPath("/ui");
    Response response = driver.login(request, properties, "scott", "tiger", null);
    System.out.println("login: " + response.getStatus() + " " + response.getLocation()
        + ", database session " + request.getSession().getAttribute("driver-session-id"));
    System.out.println("database version: " + driver.getVersion(properties));
    System.out.println("SQL property graphs: " + driver.getGraphs(properties));

    // Matches PERSON-KNOWS-PERSON paths in graph G and returns the ids of both vertices and of the
    // edge.
    String query = "SELECT * FROM GRAPH_TABLE (G MATCH (a IS PERSON)-[e IS KNOWS]->(b IS PERSON)"
        + " COLUMNS (VERTEX_ID(a) AS A_ID, EDGE_ID(e) AS E_ID, VERTEX_ID(b) AS B_ID))";
    try {
      System.out.println("execute: " + driver.execute(query, null, "G", properties));
    } catch (SqlPgqVisualizationException e) {
      // the stand-in database runs no SQL/PGQ; the start of its error names the statement
      String message = e.getCause().getMessage();
      // Prints at most the first 100 characters of the cause's message; Math.min keeps substring
      // in range when the message is shorter.
      System.out.println("execute refused by the database: " + message.substring(0, Math.min(100, message.length())));
    }

    driver.destroySession((String) request.getSession().getAttribute("driver-session-id"), properties);
    System.out.println("logged out; connection pool " + properties.get("connection-pool-id") + " destroyed");
  }
}
