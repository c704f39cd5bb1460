/*
 * Wraps a JDBC Connection together with the state PGQL execution needs: an optional default schema
 * and graph name, a metadata fetch size and a graph metadata refresh interval. Each statement it
 * hands out is a PgqlExecution built over this wrapper. The translation cache and graph metadata
 * cache methods pass this wrapper to static methods of PgqlExecution and PgqlTranslator. Schema
 * and graph names go through DbmsUtils.sanitizeIdentifier before they are stored.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgqlConnection {

  private static Logger ms_log
    = LoggerFactory.getLogger(PgqlConnection.class);

  private static final int DEFAULT_FETCH_SIZE = 1000;
  private static final long DEFAULT_REFRESH_INTERVAL = 1000;

  private final Connection conn;
  private String schema;
  private String graph;
  private int metadataFetchSize;
  private long refreshInterval;

  /**
   * Each new wrapper calls PgqlTranslator.initParser. Schema and graph start unset, so getSchema
   * falls back to the session schema until setSchema is called.
   */
  private PgqlConnection(Connection conn) {
    this.conn = conn;
    this.schema = null;
    this.graph = null;
    this.metadataFetchSize = DEFAULT_FETCH_SIZE;
    this.refreshInterval = DEFAULT_REFRESH_INTERVAL;
    PgqlTranslator.initParser();
  }

  public static PgqlConnection getConnection(Connection conn) {
    return new PgqlConnection(conn);
  }

  /**
   * Passing null clears the schema, after which getSchema uses the connection's own schema. A
   * SQLException from sanitizing is rethrown as the unchecked PgqlToSqlException.
   */
  public void setSchema(String schema) {
    try {
      this.schema = schema == null ? null :
        stripQuotes(DbmsUtils.sanitizeIdentifier(conn, schema));
    }
    catch(SQLException ex) {
      throw new PgqlToSqlException(ex);
    }    
  }

  public void setGraph(String graph) {
    try {
      this.graph = graph == null ? null :
        stripQuotes(DbmsUtils.sanitizeIdentifier(conn, graph));
    }
    catch(SQLException ex) {
      throw new PgqlToSqlException(ex);
    }    
  }

  /**
   * Removes one pair of surrounding double quotes, but only when at least one character lies
   * between them. For example, "\"My Graph\"" becomes My Graph, while an unquoted name or a bare
   * "\"\"" is returned unchanged.
   */
  private static String stripQuotes(String s) {
    if (s.matches("^\".+\"$"))
      return s.substring(1,s.length()-1);
    else
      return s;
  }

  public PgqlStatement createStatement() {
    if (ms_log.isDebugEnabled())
      ms_log.debug("returning new PgqlExecution object");
    return new PgqlExecution(this);
  }

  /**
   * Uses the DbmsUtils default timeout, parallel degree, dynamic sampling and result limit, with
   * null match options and null options.
   */
  public PgqlPreparedStatement prepareStatement(String pgql) {
    return prepareStatement(pgql, DbmsUtils.DEFAULT_TIMEOUT, DbmsUtils.DEFAULT_PARALLEL, DbmsUtils.DEFAULT_DS, DbmsUtils.DEFAULT_MAX_RESULTS, null, null);
  }

  public PgqlPreparedStatement prepareStatement(String pgql, String matchOptions, String options) {
    return prepareStatement(pgql, DbmsUtils.DEFAULT_TIMEOUT, DbmsUtils.DEFAULT_PARALLEL, DbmsUtils.DEFAULT_DS, DbmsUtils.DEFAULT_MAX_RESULTS, matchOptions, options);
  }

  public PgqlPreparedStatement prepareStatement(String pgql, int timeout, int parallel, int dynamicSampling, int maxResults, String matchOptions, String options) {
    if (ms_log.isDebugEnabled())
      ms_log.debug("returning new PgqlExecution object");
    return new PgqlExecution(this, pgql, timeout, parallel, dynamicSampling, maxResults,matchOptions, options);
  }

  /**
   * When no schema was set, each call reads the session schema from the JDBC connection, so the
   * result follows later schema changes on that connection.
   */
  public String getSchema() throws PgqlToSqlException {
    try {
      return schema == null ? conn.getSchema() : schema;
    }
    catch(SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  public String getGraph() {
    return graph;
  }

  public Connection getJdbcConnection() {
    return conn;
  }
  
  public void clearTranslationCache() {
    ms_log.debug("Clearing translation cache");
    PgqlExecution.clearTranslationCache(this);
  }
  
  public void disableTranslationCache() {
    ms_log.debug("Disabling translation cache");
    PgqlExecution.disableTranslationCache(this);
  }

  public void enableTranslationCache() {
    ms_log.debug("Enabling translation cache");
    PgqlExecution.enableTranslationCache(this);
  }

  public void setTranslationCacheMaxCapacity(int maxCapacity) {
    ms_log.debug("Setting translation cache max capacity to " + maxCapacity);
    PgqlExecution.setTranslationCacheMaxCapacity(this, maxCapacity);
  }

  /**
   * Only negative values are rejected; zero is accepted and stored as given.
   */
  public void setGraphMetadataRefreshInterval(long interval){
    if (interval  < 0){
      throw new PgqlToSqlException("Refreshing Interval should be a positive value");
    }

    ms_log.debug("Setting refreshing interval to " + interval);

    refreshInterval = interval;
  }

  public long getGraphMetadataRefreshInterval(){
    return refreshInterval;
  }

  public void clearGraphMetadataCache() {
    ms_log.debug("Clearing graph metadata cache");
    PgqlTranslator.clearGraphMetadataCache(this);
  }
  
  public void disableGraphMetadataCache() {
    ms_log.debug("Disabling graph metadata cache");
    PgqlTranslator.disableGraphMetadataCache(this);
  }

  public void enableGraphMetadataCache() {
    ms_log.debug("Enabling graph metadata cache");
    PgqlTranslator.enableGraphMetadataCache(this);
  }

  public void setGraphMetadataCacheMaxCapacity(int maxCapacity) {
    ms_log.debug("Setting graph metadata cache max capacity to " + maxCapacity);
    PgqlTranslator.setGraphMetadataCacheMaxCapacity(this, maxCapacity);
  }

  /**
   * The fetch size is stored without any range check.
   */
  public void setMetadataFetchSize(int metadataFetchSize) {
    ms_log.debug("Setting metadata fetch size to " + metadataFetchSize);
    this.metadataFetchSize = metadataFetchSize;
  }

  public int getMetadataFetchSize() {
    return this.metadataFetchSize;
  }
}
