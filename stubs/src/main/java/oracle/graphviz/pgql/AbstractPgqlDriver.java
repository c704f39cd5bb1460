// Stand-in for the visualization server, written from this project's callers: the base class of its PGQL driver plug-ins.
package oracle.graphviz.pgql;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.driver.ResultSetCache;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Graph;
import oracle.pgx.graphviz.formatter.Result;
import oracle.pgx.graphviz.formatter.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A driver plug-in: the server constructs it with its static configuration and calls these methods.
 */
public abstract class AbstractPgqlDriver {
  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  protected final Map<String, Object> properties;

  public AbstractPgqlDriver(Map<String, Object> properties) {
    this.properties = properties;
  }

  /**
   * Wraps the cached rows as a plain result; no graph is built from them here.
   */
  protected EnhancedResultSet getEnhancedResultSet(ResultSetCache rsCache, String schema, String graphName,
      boolean canViz, boolean isDirected, boolean multipleIterations, Map<String, Object> properties)
      throws PgqlException, SQLException {
    return new EnhancedResultSet() {
      @Override
      public String getSchema() {
        return schema;
      }

      @Override
      public String getGraphName() {
        return graphName;
      }

      @Override
      public Table getTable() {
        return rsCache;
      }

      @Override
      public Graph getGraph() {
        return null;
      }
    };
  }

  public abstract Response login(HttpServletRequest request, Map<String, Object> staticProperties, String username,
      String password, String sessionId) throws LoginException;

  public abstract String getVersion(Map<String, Object> properties) throws SQLException;

  public abstract void destroySession(String sessionId, Map<String, Object> properties)
      throws LoginException, SQLException;

  public abstract EnhancedResultSet query(String pgqlQuery, String graphName, String schema,
      Map<String, Object> properties) throws PgqlException, SQLException;

  public abstract String modify(String pgqlQuery, String graphName, Map<String, Object> properties)
      throws PgqlException, SQLException;

  public String create(String pgqlQuery, Map<String, Object> properties) throws PgqlException, SQLException {
    throw new UnsupportedOperationException("create is not supported by " + getClass().getName());
  }

  public String drop(String pgqlQuery, Map<String, Object> properties) throws PgqlException, SQLException {
    throw new UnsupportedOperationException("drop is not supported by " + getClass().getName());
  }

  public abstract Collection<GraphName> getGraphs(Map<String, Object> properties) throws SQLException, PgqlException;

  public abstract GraphInformation getGraph(String schemaName, String graphName, Map<String, Object> properties)
      throws SQLException, PgqlException;

  public abstract void close();

  public abstract boolean supportsMultipleIterations();

  public abstract boolean isDirectedSupported();

  public Optional<Result> execute(String query, String schema, String graphName, Map<String, Object> properties) {
    throw new UnsupportedOperationException("execute is not supported by " + getClass().getName());
  }

  public Future<Optional<Result>> executeAsync(String query, String schema, String graphName,
      Map<String, Object> properties) {
    throw new UnsupportedOperationException("executeAsync is not supported by " + getClass().getName());
  }
}
