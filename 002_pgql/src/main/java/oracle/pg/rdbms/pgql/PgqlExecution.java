/*
 * Runs PGQL statements against a JDBC connection. translate looks in a static translation cache
 * shared by every instance and reuses an entry only when MetadataRefreshTimes.isRefreshed returns
 * true for its graph. Otherwise it builds a fresh translation and caches query and modify
 * translations of PG view graphs. Bind setters called on the statement are stored and replayed
 * into each translation's bind value info, so they have to be called before the statement runs.
 * Queries become scroll-insensitive prepared statements whose result sets stay registered under
 * ids from a shared counter until they deregister. Modifications first stage their MATCH results
 * in private temporary tables, then run their steps. Each JDBC call made through runStatement is
 * published in execInfo, which cancel reads under the same lock.
 */
package oracle.pg.rdbms.pgql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import oracle.pg.rdbms.pgql.pgsql.PgSqlDdlExecution;
import oracle.pg.rdbms.pgql.pgview.PgViewDdlExecution;
import oracle.pg.rdbms.pgql.pgview.PgViewResultSet;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataRefreshTimes;
import oracle.pg.rdbms.pgql.pgview.metadata.TranslationCache;
import oracle.pg.rdbms.pgql.pgview.metadata.TranslationCacheValue;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The statement engine behind PgqlConnection: translates PGQL (with a per-user translation cache),
 * runs the resulting SQL, DDL or CALL and tracks the result sets it opened.
 */
public class PgqlExecution implements PgqlStatement, PgqlPreparedStatement {

  private static final Logger ms_log = LoggerFactory.getLogger(PgqlExecution.class);

  private static final int DEFAULT_BATCH_SIZE = 1000;
  /**
   * The fetch size is passed both to each query's PreparedStatement and to the PgViewResultSet
   * built on it; setFetchSize affects only queries run afterwards.
   */
  private static final int DEFAULT_FETCH_SIZE = 1000;

  /**
   * Static, so one cache serves every statement in the JVM; the static methods near the end clear,
   * disable, enable or size it for one JDBC connection.
   */
  private static final TranslationCache translationCache = new TranslationCache();
  /**
   * Also static, so result set ids are unique across all statements; incrementAndGet makes the
   * first id handed out 1.
   */
  private static final AtomicLong resultSetIds = new AtomicLong();

  private final PgqlConnection pgqlConn;
  private final String pgql;
  /**
   * Query timeout in seconds, the unit ps.setQueryTimeout takes; only values above zero are
   * applied.
   */
  private final int timeout;
  private final int parallel;
  private final int dynamicSampling;
  private final int maxResults;
  /**
   * When both are set on a query context, matchOptions goes before the per-call options, and both
   * are part of the translation cache key.
   */
  private final String matchOptions;
  private final String options;

  /**
   * The bind setters called so far, replayed on the bind value info of each translation.
   */
  private final Map<Integer, Consumer<BindValueInfo>> binds = new TreeMap<>();
  /**
   * Each setter is first run once against this standalone bind value info, so anything it raises
   * surfaces at the set call rather than at execute time.
   */
  private final BindValueInfo bindCheck = BindValueInfo.getBindValueInfo();

  /**
   * Shared between the executing thread and cancel(); runStatement and cancel read and write it
   * only while holding its monitor.
   */
  private final ExecutionInfo execInfo = new ExecutionInfo();
  /**
   * Result sets opened by this statement that have not yet deregistered, keyed by their id.
   */
  private final Map<Long, PgqlResultSet> resultSets = new ConcurrentHashMap<>();
  /**
   * The latest query result; every query run replaces it, close() clears it, and getResultSet
   * returns it.
   */
  private PgqlResultSet resultSet;
  private int batchSize = DEFAULT_BATCH_SIZE;
  private int fetchSize = DEFAULT_FETCH_SIZE;

  /**
   * Without PGQL text the no-argument executeQuery always throws, so this form serves only the
   * overloads that take the statement text.
   */
  public PgqlExecution(PgqlConnection pgqlConn) {
    this(pgqlConn, null, DbmsUtils.DEFAULT_TIMEOUT, DbmsUtils.DEFAULT_PARALLEL, DbmsUtils.DEFAULT_DS,
        DbmsUtils.DEFAULT_MAX_RESULTS, null, null);
  }

  /**
   * pgql is the text that executeQuery() runs; the other values apply to every query and
   * modification run through overloads that don't take their own.
   */
  public PgqlExecution(PgqlConnection pgqlConn, String pgql, int timeout, int parallel, int dynamicSampling,
      int maxResults, String matchOptions, String options) {
    this.pgqlConn = pgqlConn;
    this.pgql = pgql;
    this.timeout = timeout;
    this.parallel = parallel;
    this.dynamicSampling = dynamicSampling;
    this.maxResults = maxResults;
    this.matchOptions = matchOptions;
    this.options = options;
  }

  /* Translation */

  /**
   * A translation with the context it was made in (a bare context for a cached one).
   */
  private static class Translation {
    final PgqlSqlTrans trans;
    /**
     * For a cached translation this is a new context for the connection, so it lacks the options
     * setQueryOptions puts on a freshly built one.
     */
    final QueryContext ctx;

    Translation(PgqlSqlTrans trans, QueryContext ctx) {
      this.trans = trans;
      this.ctx = ctx;
    }
  }

  /**
   * A connection that resolves unqualified graph names to the given graph, or the statement's own
   * connection when no graph name is given.
   */
  private PgqlConnection getPgqlConnection(String graphName) {
    if (graphName == null) {
      return pgqlConn;
    }
    // Copies the statement connection's schema, metadata refresh interval and metadata fetch size
    // onto a connection over the same JDBC connection, then points it at graphName, so cache
    // lookups and metadata reads resolve against that graph.
    PgqlConnection conn = PgqlConnection.getConnection(pgqlConn.getJdbcConnection());
    conn.setSchema(pgqlConn.getSchema());
    conn.setGraph(graphName);
    conn.setGraphMetadataRefreshInterval(pgqlConn.getGraphMetadataRefreshInterval());
    conn.setMetadataFetchSize(pgqlConn.getMetadataFetchSize());
    return conn;
  }

  private Translation translate(String pgqlStr, String graphName, String opts) throws PgqlException {
    PgqlConnection conn = getPgqlConnection(graphName);

    if (translationCache.containsTranslation(conn, pgqlStr, matchOptions, opts)) {
      TranslationCacheValue value = translationCache.getTranslation(conn, pgqlStr, matchOptions, opts);
      // The value is null-checked too, because containsTranslation and getTranslation are two
      // separate calls on a cache that other statements share.
      if (value != null
          && MetadataRefreshTimes.isRefreshed(conn, value.getSchemaName(), value.getGraphName())) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Using cached translation");
        }
        // The cached bind value info receives the current bind values, which updates the SQL bind
        // lists the cached translation hands out.
        applyBinds(value.getBvInfo());
        return new Translation(value.getSqlTrans(), QueryContext.getQueryContext(conn));
      }
    }

    QueryContext ctx = QueryContext.getQueryContext(conn);
    PgqlTranslator translator = PgqlTranslator.getPgqlTranslator(ctx);
    BindValueInfo bvInfo = BindValueInfo.getBindValueInfo();
    // Recorded binds are replayed into a fresh bind value info before prepareTranslation receives
    // it; query options reach the context after preparation but before buildTranslation.
    binds.values().forEach(b -> b.accept(bvInfo));
    translator.prepareTranslation(pgqlStr, null, bvInfo);
    PgqlUtils.setQueryOptions(ctx, joinOptions(matchOptions, opts));
    PgqlSqlTrans trans = translator.buildTranslation();

    PgqlSqlTrans.TranslationType type = trans.getTranslationType();
    // Only query and modify translations are checked against the binds and cached; CREATE, DROP
    // and CALL statements are translated anew every time.
    if (type == PgqlSqlTrans.TranslationType.QUERY || type == PgqlSqlTrans.TranslationType.MODIFY) {
      checkBinds(bvInfo);
      // The metadata graph is filled when a query on it is translated, so its translations are not
      // kept
      if (ctx.graphType == GraphType.PG_VIEWS && !"PROPERTY_GRAPH_METADATA".equals(ctx.graphName)) {
        translationCache.cacheTranslation(conn, ctx.schemaName, ctx.graphName, pgqlStr, matchOptions, opts, trans,
            bvInfo);
      }
    }
    return new Translation(trans, ctx);
  }

  /**
   * Joins the two option lists with a comma: ("A", "B") gives "A,B", a null side yields the other
   * unchanged, and two nulls give null.
   */
  private static String joinOptions(String matchOpts, String opts) {
    if (matchOpts == null) {
      return opts;
    }
    return opts == null ? matchOpts : matchOpts + "," + opts;
  }

  /**
   * Sets the bind values on a translated statement's bind value info, which updates its SQL bind
   * lists.
   */
  private void applyBinds(BindValueInfo bvInfo) {
    // Every bound index is looked up in the translation before any value is applied.
    checkBinds(bvInfo);
    binds.values().forEach(b -> b.accept(bvInfo));
  }

  /**
   * The returned positions are discarded; only what the lookup itself does for each set index
   * matters here.
   */
  private void checkBinds(BindValueInfo bvInfo) {
    for (Integer idx : binds.keySet()) {
      bvInfo.getBindPositions(idx);
    }
  }

  @Override
  public PgqlSqlQueryTrans translateQuery(String pgql, String graphName) throws PgqlToSqlException, PgqlException {
    // Uses the statement's own options; pgqlId appears only in the debug log line.
    PgqlSqlTrans trans = translateStatement(pgql, graphName, null);
    if (trans.getTranslationType() != PgqlSqlTrans.TranslationType.QUERY) {
      throw new PgqlToSqlException("Statement is not a query: " + trans.getTranslationType());
    }
    return (PgqlSqlQueryTrans) trans;
  }

  @Override
  public PgqlSqlQueryTrans translateQuery(String pgql, int batchSize, int fetchSize, int parallelism,
      String graphName) throws PgqlToSqlException, PgqlException {
    // The sizes set here stay on the statement for all later queries and statements.
    setBatchSize(batchSize);
    setFetchSize(fetchSize);
    return translateQuery(pgql, graphName);
  }

  @Override
  public PgqlSqlTrans translateStatement(String pgql, String graphName, String pgqlId)
      throws PgqlToSqlException, PgqlException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Translating statement id=[" + pgqlId + "]");
    }
    return translate(pgql, graphName, options).trans;
  }

  @Override
  public PgqlSqlTrans translateStatement(String pgql, int batchSize, int fetchSize, int parallelism,
      String graphName, String pgqlId) throws PgqlToSqlException, PgqlException {
    setBatchSize(batchSize);
    setFetchSize(fetchSize);
    return translateStatement(pgql, graphName, pgqlId);
  }

  /* Queries */

  @Override
  public PgqlResultSet executeQuery() throws PgqlToSqlException, PgqlException {
    // Only a statement built with PGQL text can run without arguments.
    if (pgql == null) {
      throw new PgqlToSqlException("No PGQL statement was prepared");
    }
    return executeQuery(pgql, null, timeout, parallel, dynamicSampling, maxResults, options);
  }

  @Override
  public PgqlResultSet executeQuery(String pgql, String graphName) throws PgqlToSqlException, PgqlException {
    return executeQuery(pgql, graphName, timeout, parallel, dynamicSampling, maxResults, options);
  }

  @Override
  public PgqlResultSet executeQuery(String pgql, int timeout, int parallel, int dynamicSampling, int maxResults,
      String options) throws PgqlToSqlException, PgqlException {
    return executeQuery(pgql, null, timeout, parallel, dynamicSampling, maxResults, options);
  }

  private PgqlResultSet executeQuery(String pgqlStr, String graphName, int timeout, int parallel,
      int dynamicSampling, int maxResults, String opts) throws PgqlException {
    // Clears any earlier cancel before the new run; a cancel that lands after this point and
    // before runStatement still stops the statement.
    execInfo.isCanceled = false;
    Translation t = translate(pgqlStr, graphName, opts);
    if (t.trans.getTranslationType() != PgqlSqlTrans.TranslationType.QUERY) {
      throw new PgqlToSqlException("Statement is not a query: " + t.trans.getTranslationType());
    }
    return runQuery((PgqlSqlQueryTrans) t.trans, t.ctx, timeout, parallel, dynamicSampling, maxResults);
  }

  private PgqlResultSet runQuery(PgqlSqlQueryTrans trans, QueryContext ctx, int timeout, int parallel,
      int dynamicSampling, int maxResults) {
    // DbmsUtils wraps the translated SQL with the row limit and the parallel and dynamic sampling
    // settings.
    String sql = DbmsUtils.getQueryWrapper(trans.getSqlTranslation(), maxResults, parallel, dynamicSampling)
        .toString();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Executing SQL:\n" + sql);
    }
    PreparedStatement ps = null;
    try {
      ps = pgqlConn.getJdbcConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
          ResultSet.CONCUR_READ_ONLY);
      setBindValues(ps, trans.getSqlBvList());
      // A timeout of zero or less leaves the driver's default in place.
      if (timeout > 0) {
        ps.setQueryTimeout(timeout);
      }
      ps.setFetchSize(fetchSize);
      ResultSet rs = runStatement(ps, ps::executeQuery);
      long id = resultSetIds.incrementAndGet();
      // The result set gets this statement and its id, so closing it can call deregisterResultSet;
      // from here on it holds ps.
      PgqlResultSet prs = new PgViewResultSet(rs, ps, fetchSize, ctx, this, id, true);
      resultSets.put(id, prs);
      resultSet = prs;
      return prs;
    } catch (SQLException ex) {
      // On failure the statement is closed here, since no result set has taken it over.
      DbmsUtils.quietlyCloseResultSetAndStmt(null, ps);
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Like Callable but limited to SQLException, so JDBC method references such as ps::executeQuery
   * fit.
   */
  private interface SqlCall<T> {
    T call() throws SQLException;
  }

  /**
   * Runs one JDBC statement as the current statement, so that cancel() can reach it.
   */
  private <T> T runStatement(Statement stmt, SqlCall<T> call) throws SQLException {
    // Checking the flag and publishing the statement under one lock means a concurrent cancel
    // either finds the statement to cancel or sets the flag first, which makes this throw.
    synchronized (execInfo) {
      if (execInfo.isCanceled) {
        throw new PgqlToSqlException("Statement was canceled");
      }
      execInfo.currentStmts = new Statement[] { stmt };
    }
    try {
      return call.call();
    } finally {
      // Cleared in finally so a later cancel never reaches a statement that has already finished.
      synchronized (execInfo) {
        execInfo.currentStmts = null;
      }
    }
  }

  /**
   * List element i goes to JDBC parameter i + 1; a null list sets no parameters.
   */
  private static void setBindValues(PreparedStatement ps, List<Object> bvList) throws SQLException {
    if (bvList == null) {
      return;
    }
    for (int i = 0; i < bvList.size(); i++) {
      ps.setObject(i + 1, bvList.get(i));
    }
  }

  /* Statements */

  @Override
  public boolean execute(String pgql, String graphName, String pgqlId) throws PgqlToSqlException, PgqlException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Executing statement id=[" + pgqlId + "]");
    }
    execInfo.isCanceled = false;
    // -1 is what getModifyCount reports whenever the last execute was not a modification.
    execInfo.modifyCount = -1L;
    Translation t = translate(pgql, graphName, options);
    QueryContext ctx = t.ctx;
    try {
      // Returns true only for a query, whose result set getResultSet then returns; modifications,
      // DDL and CALL return false.
      switch (t.trans.getTranslationType()) {
      case QUERY:
        runQuery((PgqlSqlQueryTrans) t.trans, ctx, timeout, parallel, dynamicSampling, maxResults);
        return true;
      case MODIFY:
        ModifyContext modifyCtx = ModifyContext.getModifyContext(pgqlConn);
        PgqlUtils.setModifyOptions(modifyCtx, options);
        execInfo.modifyCount = executeModify((PgqlSqlModifyTrans) t.trans, modifyCtx);
        return false;
      case CREATE:
        // The first element of the create translation is the CREATE PROPERTY GRAPH statement; PG
        // view graphs go through PgViewDdlExecution, other graph types through PgSqlDdlExecution.
        CreatePropertyGraph cpg = (CreatePropertyGraph) ((PgqlSqlCreateTrans) t.trans).getCreateTranslation()[0];
        if (ctx.graphType == GraphType.PG_VIEWS) {
          new PgViewDdlExecution(ctx.pgqlConn, ctx.schemaName, ctx.graphName).createPG(cpg, ctx.checkTypes);
        } else {
          new PgSqlDdlExecution(ctx.pgqlConn, ctx.schemaName, ctx.graphName).createPg(cpg);
        }
        // Creating or dropping a graph drops its cached translations and metadata, so later
        // statements on it are translated afresh.
        deleteCache(ctx.pgqlConn, ctx.schemaName, ctx.graphName);
        return false;
      case DROP:
        if (ctx.graphType == GraphType.PG_VIEWS) {
          new PgViewDdlExecution(ctx.pgqlConn, ctx.schemaName, ctx.graphName).dropPG();
        } else {
          new PgSqlDdlExecution(ctx.pgqlConn, ctx.schemaName, ctx.graphName).dropPg();
        }
        deleteCache(ctx.pgqlConn, ctx.schemaName, ctx.graphName);
        return false;
      case CALL:
        ((PgqlExecuteCallStatement) t.trans).execute();
        return false;
      default:
        throw new PgqlToSqlException("Unsupported statement type: " + t.trans.getTranslationType());
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  @Override
  public boolean execute(String pgql, int batchSize, int fetchSize, String graphName, String pgqlId)
      throws PgqlToSqlException, PgqlException {
    setBatchSize(batchSize);
    setFetchSize(fetchSize);
    return execute(pgql, graphName, pgqlId);
  }

  /**
   * Stores each MATCH result in its temporary table, runs every modification step with its own
   * binds and returns the summed count; commits when AUTO_COMMIT is set.
   */
  private long executeModify(PgqlSqlModifyTrans trans, ModifyContext modifyCtx) throws SQLException {
    Connection conn = pgqlConn.getJdbcConnection();
    String[] match = trans.getMatchTranslation();
    String[] tmpTables = trans.getTemporaryTableNames();
    List<String> created = new ArrayList<>();
    long count = 0;
    try {
      if (match != null) {
        // The parallel degree for the temporary tables is derived from the statement's parallel
        // setting and the MATCH bind values.
        int ptParallel = DbmsUtils.getParallelSafeValueForPTT(parallel, trans.getMatchBvList());
        for (int i = 0; i < match.length; i++) {
          // The one-element array is handed to removeWithClause, whose returned WITH clause goes
          // before the outer SELECT; query[0] is read again afterwards for the subquery.
          String[] query = { match[i] };
          String withClause = DbmsUtils.removeWithClause(query);
          // For table T and match query Q this reads CREATE PRIVATE TEMPORARY TABLE T ON COMMIT
          // PRESERVE DEFINITION AS <with>SELECT <hints>* FROM (Q); the kept definition survives an
          // AUTO_COMMIT commit until the finally block drops it.
          String sql = "CREATE PRIVATE TEMPORARY TABLE " + tmpTables[i] + " ON COMMIT PRESERVE DEFINITION AS "
              + withClause + "SELECT " + DbmsUtils.buildHintString(ptParallel, dynamicSampling) + "* FROM ("
              + query[0] + ")";
          try (PreparedStatement ps = conn.prepareStatement(sql)) {
            setBindValues(ps, trans.getMatchBvList());
            runStatement(ps, ps::execute);
          }
          // A table is recorded only after it exists, so the finally block drops exactly the
          // tables this call created.
          created.add(tmpTables[i]);
        }
      }
      List<Object[]> steps = trans.getSqlModifyTranslations();
      // Step i runs each of its statements with bind list i, and every statement's count adds to
      // the total.
      for (int i = 0; i < steps.size(); i++) {
        List<Object> bvList = trans.getModifyBvLists().get(i);
        for (Object step : steps.get(i)) {
          count += executeModifyStep(conn, step.toString(), bvList);
        }
      }
      // Without AUTO_COMMIT the changes stay in the caller's open transaction.
      if (modifyCtx.getOption(ModifyContext.BooleanOption.AUTO_COMMIT)) {
        conn.commit();
      }
    } finally {
      // A failed drop is only logged at debug level, so it neither hides an exception from the try
      // block nor discards the count.
      for (String table : created) {
        try (Statement stmt = conn.createStatement()) {
          stmt.execute("DROP TABLE " + table);
        } catch (SQLException ex) {
          ms_log.debug("Could not drop temporary table " + table + ": " + ex.getMessage());
        }
      }
    }
    return count;
  }

  private long executeModifyStep(Connection conn, String sql, List<Object> bvList) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Executing modification:\n" + sql);
    }
    // A statement whose trimmed, upper-cased text starts with DECLARE or BEGIN is run as a PL/SQL
    // block; everything else runs as a plain update.
    String head = sql.trim().toUpperCase();
    if (head.startsWith("DECLARE") || head.startsWith("BEGIN")) {
      // A PL/SQL block returns its count through its last parameter
      try (CallableStatement cs = conn.prepareCall(sql)) {
        int bvCount = bvList == null ? 0 : bvList.size();
        setBindValues(cs, bvList);
        // The out parameter follows the binds: with three bind values it is parameter 4, and its
        // number becomes the step's count.
        cs.registerOutParameter(bvCount + 1, Types.NUMERIC);
        runStatement(cs, cs::execute);
        return cs.getLong(bvCount + 1);
      }
    }
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      setBindValues(ps, bvList);
      // executeUpdate's row count is widened to long.
      return runStatement(ps, ps::executeUpdate);
    }
  }

  /* Prepared statement binds */

  private void setBind(int parameterIndex, Consumer<BindValueInfo> setter) {
    // Setters are kept by parameter index, so setting an index again replaces its earlier value,
    // and the TreeMap replays binds in ascending index order.
    setter.accept(bindCheck);
    binds.put(parameterIndex, setter);
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) {
    setBind(parameterIndex, b -> b.setBoolean(parameterIndex, x));
  }

  @Override
  public void setDouble(int parameterIndex, double x) {
    setBind(parameterIndex, b -> b.setDouble(parameterIndex, x));
  }

  @Override
  public void setFloat(int parameterIndex, float x) {
    setBind(parameterIndex, b -> b.setFloat(parameterIndex, x));
  }

  @Override
  public void setInt(int parameterIndex, int x) {
    setBind(parameterIndex, b -> b.setInt(parameterIndex, x));
  }

  @Override
  public void setLong(int parameterIndex, long x) {
    setBind(parameterIndex, b -> b.setLong(parameterIndex, x));
  }

  @Override
  public void setString(int parameterIndex, String x) {
    setBind(parameterIndex, b -> b.setString(parameterIndex, x));
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) {
    setBind(parameterIndex, b -> b.setTimestamp(parameterIndex, x));
  }

  /* State */

  @Override
  public PgqlResultSet getResultSet() {
    return resultSet;
  }

  @Override
  public long getModifyCount() {
    // -1 unless the last execute ran a modification; executeQuery leaves it unchanged.
    return execInfo.modifyCount;
  }

  @Override
  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  @Override
  public void setFetchSize(int fetchSize) {
    this.fetchSize = fetchSize;
  }

  @Override
  public int getBatchSize() {
    return batchSize;
  }

  @Override
  public int getFetchSize() {
    return fetchSize;
  }

  /**
   * Called by a result set when it closes; an id that is no longer present is ignored.
   */
  void deregisterResultSet(long id) {
    resultSets.remove(id);
  }

  /**
   * Closes every result set this statement opened.
   */
  @Override
  public void close() throws PgqlException {
    // Iterates over a copy because each close removes its result set from resultSets through
    // deregisterResultSet.
    for (PgqlResultSet rs : new ArrayList<>(resultSets.values())) {
      rs.close();
    }
    resultSet = null;
  }

  /**
   * Cancels the running JDBC statement; a modify stops before its next step.
   */
  @Override
  public void cancel() throws PgqlException {
    // The flag stays set until the next execute clears it; a failing JDBC cancel is rethrown as
    // PgqlException.
    synchronized (execInfo) {
      execInfo.isCanceled = true;
      if (execInfo.currentStmts != null) {
        for (Statement stmt : execInfo.currentStmts) {
          try {
            stmt.cancel();
          } catch (SQLException ex) {
            throw new PgqlException(ex);
          }
        }
      }
    }
  }

  /* Translation cache */

  static void clearTranslationCache(PgqlConnection pgqlConn) {
    // These cache settings are keyed by the JDBC connection, so all PgqlConnections over one JDBC
    // connection share them.
    translationCache.clear(pgqlConn.getJdbcConnection());
  }

  static void disableTranslationCache(PgqlConnection pgqlConn) {
    translationCache.disable(pgqlConn.getJdbcConnection());
  }

  static void enableTranslationCache(PgqlConnection pgqlConn) {
    translationCache.enable(pgqlConn.getJdbcConnection());
  }

  static void setTranslationCacheMaxCapacity(PgqlConnection pgqlConn, int maxCapacity) {
    translationCache.setMaxCapacity(pgqlConn.getJdbcConnection(), maxCapacity);
  }

  /**
   * Drops the cached translations and metadata of a graph.
   */
  public static void deleteCache(PgqlConnection pgqlConn, String schemaName, String graphName) {
    // Also called by execute after CREATE and DROP.
    translationCache.deleteGraphTranslations(pgqlConn, schemaName, graphName);
    PgqlTranslator.deleteGraphMetadata(pgqlConn.getJdbcConnection(), schemaName, graphName);
  }
}
