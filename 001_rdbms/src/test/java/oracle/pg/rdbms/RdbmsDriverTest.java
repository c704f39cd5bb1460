/*
 * Exercises the driver's login life cycle the way the visualization server calls it. A good login
 * answers with a 303 redirect and puts the datasource and pool ids into both the properties map
 * and the HTTP session. Bad, empty or Kerberos-configured logins raise LoginException with fixed
 * messages and leave no session behind. After login the database version can be read, and
 * destroying the session closes the pool. SQL error codes map to the user-facing messages.
 */
package oracle.pg.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import oracle.pg.rdbms.sqlpgq.SqlPgqDriver;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Login, version and logout as the visualization server calls them, on the stand-in database.
 */
class RdbmsDriverTest {
  /**
   * Generic message for any error code without its own mapping, such as 942, and for the failed
   * Kerberos login.
   */
  private static final String DB_MESSAGE = "Authentication failed due to a database error. This is most likely a "
      + "server configuration problem. Please consult with the server administrator";

  /**
   * Returns a fresh map on each call, so keys added by one test, such as the Kerberos flag or
   * location, never reach another.
   */
  private static Map<String, Object> config() {
    Map<String, Object> properties = new HashMap<>();
    properties.put("graphviz.driver.rdbms.jdbc_url", "jdbc:oracle:thin:@//localhost:1521/LOGINDB");
    return properties;
  }

  /**
   * login itself puts datasource and connection-pool-id into the same map it is given, which is
   * why the first test can compare them with the session. Only the redirect target is added here.
   */
  private static Map<String, Object> login(MockHttpServletRequest request) throws Exception {
    Map<String, Object> properties = config();
    Response response = new SqlPgqDriver(properties).login(request, properties, "scott", "tiger", null);
    assertEquals(303, response.getStatus());
    properties.put("location", response.getLocation().toString());
    return properties;
  }

  @Test
  void loginRedirectsAndOpensSession() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setContextPath("/ui");
    request.setQueryString("graph=G");
    Map<String, Object> properties = login(request);

    // The expected location joins the mock request's default scheme, host and port with the
    // context path, a slash, and the original query string.
    assertEquals("http://localhost:80/ui/?graph=G", properties.get("location"));
    HttpSession session = request.getSession();
    assertEquals("scott", session.getAttribute("username"));
    assertSame(properties.get("datasource"), session.getAttribute("datasource"));
    assertEquals(properties.get("connection-pool-id"), session.getAttribute("connection-pool-id"));
    assertNotNull(session.getAttribute("connection-pool-id"));
    assertNotNull(session.getAttribute("driver-session-id"));
    assertEquals(false, session.getAttribute("provided-externally"));
    try (Connection conn = ((DataSource) properties.get("datasource")).getConnection()) {
      assertTrue(conn.isValid(1));
    }
  }

  @Test
  void loginRefusesBadCredentials() throws Exception {
    // A good login on its own request first; the failing attempts below use a new driver, map and
    // request.
    login(new MockHttpServletRequest());
    Map<String, Object> properties = config();
    SqlPgqDriver driver = new SqlPgqDriver(properties);
    MockHttpServletRequest request = new MockHttpServletRequest();

    LoginException wrong = assertThrows(LoginException.class,
        () -> driver.login(request, properties, "scott", "wrong", null));
    assertEquals("Invalid username/password", wrong.getMessage());
    LoginException empty = assertThrows(LoginException.class,
        () -> driver.login(request, properties, "scott", "", null));
    assertEquals("The username, password or the JDBC URL is empty, please verify.", empty.getMessage());
    // With the Kerberos flag set, the same credentials that succeed elsewhere fail and surface as
    // the generic database message.
    properties.put("graphviz.driver.auth.kerberos", "true");
    LoginException kerberos = assertThrows(LoginException.class,
        () -> new SqlPgqDriver(properties).login(request, properties, "scott", "tiger", null));
    assertEquals(DB_MESSAGE, kerberos.getMessage());
    // None of the three failed logins created a session on the request.
    assertEquals(null, request.getSession(false));
  }

  @Test
  void getVersion() throws Exception {
    Map<String, Object> properties = login(new MockHttpServletRequest());
    assertEquals("23.4", new SqlPgqDriver(properties).getVersion(properties));
  }

  @Test
  void destroySessionDestroysPool() throws Exception {
    Map<String, Object> properties = login(new MockHttpServletRequest());
    // Once destroySession runs, the datasource stored at login refuses new connections.
    new SqlPgqDriver(properties).destroySession("1", properties);
    assertThrows(SQLException.class, () -> ((DataSource) properties.get("datasource")).getConnection());
  }

  @Test
  void manageSqlExceptionMapsErrorCodes() {
    RdbmsLoginHelper helper = new RdbmsLoginHelper(config());
    assertEquals("Invalid username/password", helper.manageSqlException(1017));
    assertEquals("The account is locked", helper.manageSqlException(28000));
    assertEquals("Password has expired", helper.manageSqlException(28001));
    // All six connection-level error codes share one message.
    for (int code : new int[] {12543, 12154, 12203, 17002, 12514, 12505}) {
      assertEquals("Could not connect to database", helper.manageSqlException(code));
    }
    assertEquals(DB_MESSAGE, helper.manageSqlException(942));
  }
}
