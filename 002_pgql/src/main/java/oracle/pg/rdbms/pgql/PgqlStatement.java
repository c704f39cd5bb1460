/*
 * Declares how PGQL text is translated to SQL, executed, and how results and modify counts are
 * read back. Each short overload is a default method that forwards to a longer one with null for
 * the graph name and, where present, the PGQL id, so only the long forms need an implementation.
 * Batch and fetch sizes can be set once on the statement or passed per call, and close and cancel
 * finish its life.
 */
package oracle.pg.rdbms.pgql;

import oracle.pgql.lang.PgqlException;

/**
 * Used to execute PGQL queries.
 */
public interface PgqlStatement extends AutoCloseable {

    /**
     * A null graph name leaves the choice of graph to the connection or to the graph named in the
     * query.
     */
    default PgqlSqlQueryTrans translateQuery(String pgql) throws PgqlToSqlException, PgqlException {
        return translateQuery(pgql, null);
    }

    PgqlSqlQueryTrans translateQuery(String pgql, String graphName)
            throws PgqlToSqlException, PgqlException;

    PgqlSqlQueryTrans translateQuery(String pgql, int batchSize, int fetchSize, int parallelism, String graphName)
        throws PgqlToSqlException, PgqlException;

    /**
     * Both graph name and PGQL id are passed as null.
     */
    default PgqlSqlTrans translateStatement(String pgql) throws PgqlToSqlException, PgqlException {
        return translateStatement(pgql, null, null);
    }

    PgqlSqlTrans translateStatement(String pgql, String graphName, String pgqlId)
            throws PgqlToSqlException, PgqlException;

    PgqlSqlTrans translateStatement(String pgql, int batchSize, int fetchSize, int parallelism, String graphName, String pgqlId)
        throws PgqlToSqlException, PgqlException;

    /**
     * Forwards with a null graph name.
     */
    default PgqlResultSet executeQuery(String pgql) throws PgqlToSqlException, PgqlException {
        return executeQuery(pgql, null);
    }

    PgqlResultSet executeQuery(String pgql, String graphName)
            throws PgqlToSqlException, PgqlException;

    /**
     * Runs the query on the connection's graph; timeout in seconds (0 for none), parallel degree,
     * dynamic sampling level, maximum number of rows (negative for all) and the query options.
     */
    PgqlResultSet executeQuery(String pgql, int timeout, int parallel, int dynamicSampling, int maxResults,
            String options)
        throws PgqlToSqlException, PgqlException;

    /**
     * Forwards with null graph name and PGQL id.
     */
    default boolean execute(String pgql) throws PgqlToSqlException, PgqlException {
        return execute(pgql, null, null);
    }

    boolean execute(String pgql, String graphName, String pgqlId)
            throws PgqlToSqlException, PgqlException;

    boolean execute(String pgql, int batchSize, int fetchSize, String graphName, String pgqlId)
        throws PgqlToSqlException, PgqlException;

    /**
     * Gives the results of the last executed statement.
     */
    PgqlResultSet getResultSet();

    /**
     * Gives the number of changes made by the last modify statement.
     */
    long getModifyCount();

    public void setBatchSize(int batchSize);

    public void setFetchSize(int fetchSize);

    public int getBatchSize();

    public int getFetchSize();

    /**
     * Narrows AutoCloseable.close to throw PgqlException, so try-with-resources blocks must handle
     * that exception.
     */
    public void close()
            throws PgqlException;

    public void cancel()
            throws PgqlException;
}
