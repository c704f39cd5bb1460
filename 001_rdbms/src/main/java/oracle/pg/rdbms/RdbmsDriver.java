/*
 * Logs a user into an Oracle database for a PGQL web driver and keeps a connection pool per login.
 * login first checks the credentials with a direct JDBC connection, then has RdbmsLoginHelper
 * build and start a pool, stores its data source in the properties map and calls createSession to
 * read a database session id from one pooled connection. The username, data source, session id and
 * pool name go into the HTTP session, and the request is redirected to the application root.
 * createSession and getVersion read the data source that login put into the map, so login must run
 * first; destroySession destroys the pool named in that map.
 */
package oracle.pg.rdbms;

import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import oracle.graphviz.pgql.AbstractPgqlDriver;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * PGQL driver backed by an Oracle database.
 *
 */
public abstract class RdbmsDriver extends AbstractPgqlDriver
{

  private static final String JDBC_URL = "graphviz.driver.rdbms.jdbc_url";
  /**
   * CONNECTION_POOL_ID, DATASOURCE_ATTRIBUTE and KERBEROS_TICKET_PATH are used both as keys in the
   * properties map and as HTTP session attribute names.
   */
  public static final String CONNECTION_POOL_ID = "connection-pool-id";
  public static final String USERNAME_ATTRIBUTE = "username";
  public static final String DATASOURCE_ATTRIBUTE = "datasource";
  public static final String DYNAMIC_SAMPLING_ATTRIBUTE = "dynamic-sampling";
  public static final String TIME_OUT_ATTRIBUTE = "timeout";
  public static final String KERBEROS_TICKET_PATH = "kerberos-ticket-path";
  public static final String DRIVER_SESSION_ATTRIBUTE = "driver-session-id";

  private final RdbmsLoginHelper loginHelper;

  public RdbmsDriver(Map<String, Object> properties)
  {
    super(properties);
    // The helper reads the maximum pool size (default 10) and the Kerberos flag from the
    // properties once, here.
    loginHelper = new RdbmsLoginHelper(properties);
  }

  @Override
  public Response login(
    HttpServletRequest request,
    Map<String, Object> staticProperties,
    String username,
    String password,
    String sessionId)
    throws LoginException
  {
    DataSource dataSource = null;
    // properties is the same map as staticProperties, so the pool id, ticket path and data source
    // put during login are written into the caller's map.
    Map<String, Object> properties = staticProperties;
    String poolName = null;
    String ticketPath = null;
    String jdbcUrl = (String) properties.get(JDBC_URL);

    // This connection only checks the credentials and is closed when the block ends. connect
    // throws IllegalArgumentException when the URL, username or password is empty.
    try (Connection conn = loginHelper.connect(jdbcUrl, username, password,
      properties))
    {
      // createDataSource puts the new pool's name into properties, and connect has already put the
      // ticket path there when Kerberos is enabled, so both keys must be read after this call.
      dataSource = loginHelper.createDataSource(jdbcUrl, username, password,
        properties);
      poolName = (String) properties.get(CONNECTION_POOL_ID);
      ticketPath = (String) properties.get(KERBEROS_TICKET_PATH);
      properties.put(DATASOURCE_ATTRIBUTE, dataSource);
    } catch (SQLException ex)
    {
      LOG.error("Login failed for username: {}, exception message = {}",
        username, ex.getMessage());
      // The Oracle error code becomes a user-facing message; for example, 1017 gives "Invalid
      // username/password", and any unmapped code gives the generic server-configuration message.
      String errorMessage = loginHelper.manageSqlException(ex.getErrorCode());
      throw new LoginException(errorMessage);
    } catch (UniversalConnectionPoolException ex)
    {
      LOG.error("Login failed for username: {}, exception message = {}",
        username, ex.getMessage());
      String errorMessage = loginHelper.manageSqlException(ex.getErrorCode());
      throw new LoginException(errorMessage);
    } catch (IllegalArgumentException ex)
    {
      LOG.error("Login failed for username: {}, exception message = {}",
        username, ex.getMessage());
      // The exception's message is passed to the user unchanged, such as the one for empty input.
      throw new LoginException(ex.getMessage());
    }

    // The id returned is the database session id of a pooled connection, obtained by opening one
    // connection from the new pool. If that fails, the pool and ticket of this login are removed.
    String rdbmsId;
    try
    {
      rdbmsId = createSession(RdbmsDriver.class.getName(), properties);
    } catch (IllegalStateException ex)
    {
      loginHelper.removeExistingConnectionPool(properties);
      throw ex;
    }
    HttpSession session = request.getSession();
    session.setAttribute(USERNAME_ATTRIBUTE, username);
    session.setAttribute(DATASOURCE_ATTRIBUTE, dataSource);
    session.setAttribute(DRIVER_SESSION_ATTRIBUTE, rdbmsId);
    session.setAttribute(CONNECTION_POOL_ID, poolName);
    session.setAttribute("provided-externally", false);

    // connect stores a ticket path only when Kerberos authentication is enabled; otherwise this
    // attribute is not set.
    if (ticketPath != null)
    {
      session.setAttribute(KERBEROS_TICKET_PATH, ticketPath);
    }

    String queryParams = request.getQueryString();

    // The redirect target is the context root, built from the request's scheme, host, port and
    // context path, with the original query string appended when there is one.
    String url = request.getScheme() + "://" + request.getServerName() + ":"
      + request.getServerPort() + request.getContextPath() + "/";
    
    if (queryParams != null)
    {
      url += "?" + queryParams;
    }

    // seeOther answers with HTTP 303, so the browser follows the redirect with a GET.
    return Response.seeOther(URI.create(url)).build();
  }

  /**
   * Get the session ID of the current JDBC session.
   * @param conn the JDBC connection
   * @return the session ID
   */
  private String getSessionId(Connection conn) throws SQLException {
    String sessionId = null;
    // sys_context('userenv', 'sid') returns the Oracle session id of this connection, and dual
    // yields one row.
    try (PreparedStatement ps = conn.prepareStatement("select sys_context('userenv', 'sid') from dual");
         ResultSet rs = ps.executeQuery()) {
      if (rs.next()) {
        sessionId = rs.getString(1);
      }
    }
    // The result is null when the query returns no row.
    return sessionId;
  }

  /**
   * Begin an RDBMS session.
   * @param source the origin of the session request
   * @param properties properties that will be associated with the RDBMS session
   */
  public String createSession(String source, Map<String, Object> properties)
  {
    try {
      DataSource ods = (DataSource) properties.get(DATASOURCE_ATTRIBUTE);
      try (Connection conn = ods.getConnection()) {
        String sessionId = getSessionId(conn);
        LOG.debug("create session: returning JDBC session ID = {}", sessionId);
        return sessionId;
      }
    } catch(SQLException e) {
      // The IllegalStateException lets login destroy the pool it has just created.
      throw new IllegalStateException("createSession failed", e);
    }
  }

  @Override
  public String getVersion(Map<String, Object> properties) throws SQLException
  {
    DataSource ods = (DataSource) properties.get(DATASOURCE_ATTRIBUTE);
    try (Connection conn = ods.getConnection()) {
      DatabaseMetaData metaData = conn.getMetaData();
      // For example, major 19 and minor 0 give "19.0".
      return metaData.getDatabaseMajorVersion() + "." + metaData.getDatabaseMinorVersion();
    }
  }

  /**
   * Perform logout.
   * @param sessionId the session ID
   * @param properties the session properties
   */
  @Override
  public void destroySession(String sessionId, Map<String, Object> properties)
          throws LoginException, SQLException
  {
    // The pool name and ticket path come from properties, so this must be the map that login
    // filled.
    loginHelper.removeExistingConnectionPool(properties);
  }
}
