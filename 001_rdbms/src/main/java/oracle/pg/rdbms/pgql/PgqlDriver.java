/*
 * Runs PGQL through a DataSource taken from the properties map under "datasource", opening a new
 * connection for each call and closing it before returning. query parses optional tuning values,
 * lets the map's Enhancer rewrite a visualizable query, and passes the cached result to the base
 * class. modify, create and drop share one helper that returns the modify count, while getGraphs
 * and getGraph read graph names and metadata from PG view tables.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import oracle.pg.rdbms.RdbmsDriver;
import oracle.pg.rdbms.pgql.pgview.PgViewInformation;
import oracle.pg.rdbms.pgql.pgview.PgViewMetadataInformation;
import oracle.pgql.lang.PgqlException;
import oracle.pgx.graphviz.driver.GraphInformation;
import oracle.pgx.graphviz.driver.GraphName;
import oracle.pgx.graphviz.driver.ResultSetCache;
import oracle.pgx.graphviz.formatter.EnhancedResultSet;
import oracle.pgx.graphviz.formatter.Pair;
import oracle.pgx.graphviz.library.enhancer.Enhancement;
import oracle.pgx.graphviz.library.enhancer.Enhancer;

public class PgqlDriver extends RdbmsDriver {

  /* Pgql Properties */
  private final int TIME_OUT = 0;
  /**
   * TIME_OUT and these values are the fallbacks query uses when the map lacks the matching key;
   * MAX_RESULTS is passed unchanged on every query.
   */
  private final int PARALLELISM = 1;
  private final int DYNAMIC_SAMPLING = 2;
  private final int MAX_RESULTS = -1;

  public PgqlDriver(Map<String, Object> properties) throws SQLException {
    super(properties);
  }

  @Override
  @Nonnull
  public EnhancedResultSet query(String pgqlQuery, String graphName, @Nullable String schema,
      Map<String, Object> properties) throws PgqlException, SQLException {
    EnhancedResultSet enhancedResultSet;
    // A missing "datasource" entry makes the getConnection call below throw NullPointerException.
    DataSource ods = (DataSource) properties.get("datasource");
    try (Connection conn = ods.getConnection()) {
      // A null schema falls back to the connection's current schema.
      if (schema == null) {
        schema = conn.getSchema();
        LOG.debug("Setting schema name from connection {}", schema);
      }
      conn.setAutoCommit(false);
      PgqlConnection pgqlConnection = PgqlConnection.getConnection(conn);
      String threadsPerTaskString = (String) properties.get("parallelism");
      // Each tuning value must be stored as a String and is parsed with Integer.parseInt, so a
      // non-numeric value throws NumberFormatException.
      int threadsPerTask = threadsPerTaskString == null ? PARALLELISM : Integer.parseInt(threadsPerTaskString);
      String timeoutString = (String) properties.get("timeout");
      int timeout = timeoutString == null ? TIME_OUT : Integer.parseInt(timeoutString);
      String dynamicSamplingString = (String) properties.get("dynamic-sampling");
      int dynamicSampling =
          dynamicSamplingString == null ? DYNAMIC_SAMPLING : Integer.parseInt(dynamicSamplingString);
      try (PgqlStatement pgqlStatement = pgqlConnection.createStatement()) {
        // The enhancer must be in the map. The original header is put into the shared map before
        // any rewrite, so it describes the user's own query.
        Enhancer enhancer = (Enhancer) properties.get("enhancer");
        Pair<Boolean, String> canViz = enhancer.checkIfVisualizable();
        List<String> header = enhancer.getOriginalHeader();
        properties.put("original_header", header);

        if (canViz.getFirst()) {
          Enhancement enhancement = enhancer.enhance();
          properties.put("enhancement", enhancement);
          // For a visualizable result, the user's query is replaced by the enhancer's query behind
          // a hint comment, and the Enhancement is kept in properties.
          pgqlQuery = "/*ALLOW_REFERENCING_ANY_PROPERTY*/ " + enhancement.getQuery().toString();
        }
        PgqlResultSet resultSet = pgqlStatement.executeQuery(pgqlQuery, timeout, threadsPerTask,
            dynamicSampling, MAX_RESULTS, "PROJ_NULL_PROPS=T");

        // The result is wrapped with the still-open connection and consumed here, before both try
        // blocks close the statement and connection.
        ResultSetCache rsCache = new ResultSetCache(resultSet, conn);
        enhancedResultSet = super.getEnhancedResultSet(rsCache, schema, graphName, canViz.getFirst(),
            isDirectedSupported(), supportsMultipleIterations(), properties);
      }
    }
    return enhancedResultSet;
  }

  @Override
  public String modify(@Nonnull String pgqlQuery, String graphName, Map<String, Object> properties)
      throws PgqlException, SQLException {
    long modifyCount = executePgqlQuery(pgqlQuery, properties);
    // The count is the statement's modify count after execute; create and drop discard it.
    return String.format("Success: %s row(s) affected", modifyCount);
  }

  @Override
  public String create(@Nonnull String pgqlQuery, Map<String, Object> properties) throws PgqlException, SQLException {
    executePgqlQuery(pgqlQuery, properties);
    return "Graph successfully created";
  }

  @Override
  public String drop(@Nonnull String pgqlQuery, Map<String, Object> properties) throws PgqlException, SQLException {
    executePgqlQuery(pgqlQuery, properties);
    return "Graph successfully dropped";
  }

  /**
   * Shared by modify, create and drop: executes the text once and reads the modify count before
   * the statement and connection close.
   */
  private long executePgqlQuery(String pgqlQuery, Map<String, Object> properties) throws SQLException, PgqlException {
    DataSource ods = (DataSource) properties.get("datasource");
    long modifyCount;
    try (Connection conn = ods.getConnection()) {
      conn.setAutoCommit(false);
      PgqlConnection pgqlConnection = PgqlConnection.getConnection(conn);
      try (PgqlStatement pgqlStatement = pgqlConnection.createStatement()) {
        pgqlStatement.execute(pgqlQuery);
        modifyCount = pgqlStatement.getModifyCount();
      }
    }
    return modifyCount;
  }

  @Override
  public Collection<GraphName> getGraphs(Map<String, Object> properties) throws SQLException, PgqlException {
    DataSource ods = (DataSource) properties.get("datasource");
    try (Connection conn = ods.getConnection()) {
      conn.setAutoCommit(false);
      return PgViewMetadataInformation.getPgViewNames(conn);
    }
  }

  @Nonnull
  public GraphInformation getGraph(@Nullable String schemaName, @Nonnull String graphName, Map<String, Object> properties)
      throws SQLException, PgqlException {
    DataSource ds = (DataSource) properties.get("datasource");
    try (Connection conn = ds.getConnection()) {
      conn.setAutoCommit(false);
      // The graph information is built while conn is open, since the connection closes when this
      // block ends.
      return new PgViewInformation(schemaName, graphName, conn);
    }
  }

  @Override
  public void close() {
    // Empty.
  }

  @Override
  public boolean supportsMultipleIterations() {
    // This value and isDirectedSupported's are the flags query hands to the base class.
    return false;
  }

  @Override
  public boolean isDirectedSupported() {
    return false;
  }

}
