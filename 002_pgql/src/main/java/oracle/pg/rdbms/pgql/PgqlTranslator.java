/*
 * Turns one PGQL statement into a translation object in two calls: prepareTranslation parses a
 * string or takes a parsed statement, resolves schema and graph name into the shared QueryContext
 * and keeps the bind value info, then buildTranslation picks a builder by statement type and by
 * the context's graph type. SELECT yields a query translation for PG views or PG SQL graphs,
 * GRAPH_MODIFY a modify translation for PG views only, CREATE and DROP translations carrying the
 * graph names, and CALL an executable call statement. A static parser and a lazily built metadata
 * cache are shared by all instances; the static helpers at the end manage that cache per JDBC
 * connection.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.util.List;

import oracle.pg.rdbms.pgql.pgsql.PgSqlQueryTranslator;
import oracle.pg.rdbms.pgql.pgview.PgViewModifyTrans;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataCache;
import oracle.pg.rdbms.pgql.pgview.translation.ModifyTranslator;
import oracle.pg.rdbms.pgql.pgview.translation.QueryTranslator;
import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlResult;
import oracle.pgql.lang.ddl.CallStatement;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.CreateSuperPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.DropPropertyGraph;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.StatementType;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.Modification;
import oracle.pgql.lang.ir.modify.ModificationType;
import oracle.pgql.lang.ir.modify.ModifyQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to translate a PGQL table query to SQLs.
 */
public class PgqlTranslator {

    
    private static final Logger ms_log = LoggerFactory.getLogger(PgqlTranslator.class);

    /**
     * Shared parser; stays null if construction fails, and any later parse then fails with that
     * failure as its cause.
     */
    private static Pgql pgql = null;
    private static PgqlException pgqlInitError = null;
    
    static {
        try {
            pgql = new Pgql();
        } catch (PgqlException ex) {
            // The failure is kept for the parses that need the parser.
            pgqlInitError = ex;
            if (ms_log.isDebugEnabled()) {
                ms_log.debug("\nFailed to initialize Pgql instance");
            }
        }
    }

    /**
     * Taken from the context's counter at construction; only the instance with id 0 rewrites the
     * bind variables in its SQL.
     */
    private final int queryBlockId;

    private final QueryContext ctx;

    /**
     * Set only for SELECT and GRAPH_MODIFY, and then it is the same object as stmt seen as a
     * GraphQuery; it stays null for other statement types.
     */
    private GraphQuery qg;
    private oracle.pgql.lang.ir.PgqlStatement stmt;

    /**
     * Each build step replaces this buffer with a new one rather than appending to it.
     */
    private StringBuffer sqlBuff;
    /**
     * Set by prepareTranslation only for SELECT and GRAPH_MODIFY, the two cases whose build
     * methods read it.
     */
    private BindValueInfo bvInfo;
    
    public static final String GRAPH_NOT_SET_ERROR ="Graph name is not set for this PgqlStatement. Use setGraph method in PgqlConnection or specify a graph name in the query";
    
    /**
     * Volatile so that the double-checked creation in initMetadataCache hands other threads a
     * fully built cache.
     */
    private static volatile PgViewMetadataCache metadataCache; // shared among all connection instances
        
    /**
     * Set true only by prepareTranslation when it meets a CALL statement.
     */
    protected boolean isCallStatement = false;

    private PgqlTranslator() {
        this.ctx = null;
        this.queryBlockId = -1;
    }

    private PgqlTranslator(QueryContext ctx) {
        this.ctx = ctx;
        // Each translator created on the same context takes the next query block id, so the first
        // one gets 0 and handles bind variables.
        this.queryBlockId = this.ctx.getNextQbId();
        this.qg = null;
        this.sqlBuff = new StringBuffer();
        this.isCallStatement = false;
        // Ensures the shared cache exists before parsing and the build methods dereference it.
        initMetadataCache();
    }

    public static PgqlTranslator getPgqlTranslator(QueryContext ctx) {
        return new PgqlTranslator(ctx);
    }

    /**
     * Creating an instance forces class initialization, which runs the static block and builds the
     * parser now; this constructor leaves ctx null and skips the cache, so the object is thrown
     * away.
     */
    public static void initParser() {
        new PgqlTranslator();
    }

    private PgqlSqlQueryTrans buildPgViewSqlQueryTrans() {
        if (ctx.useIso) {
            throw new PgqlToSqlException("Isomorphism is not supported for PG views");
        }

        SelectQuery select = (SelectQuery) stmt;

        // The first element of the pair returned by the cache is the metadata connector that the
        // SQL translator reads the graph layout from.
        MetadataConnector metadataConnector = metadataCache.getGraphMetadata(ctx.pgqlConn,
                ctx.schemaName, ctx.graphName).first;

        String sqlQuery = QueryTranslator.translateQuery(select, metadataConnector, ctx).prettyPrint();

        sqlBuff = new StringBuffer(sqlQuery);

        // top-level statements is going to take care of the bind variables
        if (queryBlockId == 0) {
            processBindVariables();
        }
        // Bind values are read at index 0, the same index processBindVariables uses.
        return new PgqlSqlQueryTransImpl(sqlBuff, bvInfo.getSqlBvList(0));
    }

    private PgViewModifyTrans buildPgViewSqlModifyTrans() {
        if (ms_log.isDebugEnabled()) {
            ms_log.debug("Generating Modify translations...");
        }

        if (ctx.useIso) {
            throw new PgqlToSqlException("Isomorphism is not supported for PG views");
        }

        MetadataConnector metadataConnector = metadataCache.getGraphMetadata(ctx.pgqlConn,
                ctx.schemaName, ctx.graphName).first;

        // bvInfo is handed over as set in prepareTranslation; unlike the query path, no bind
        // variable rewrite happens here.
        return ModifyTranslator.translateModify((ModifyQuery) qg, metadataConnector, bvInfo, ctx);
    }

    private PgqlSqlQueryTrans buildPgSqlSqlQueryTrans() {
        // The two trailing arguments are passed as null for a top-level query.
        String sqlQuery = PgSqlQueryTranslator.translateQuery((SelectQuery) stmt, ctx, null, null);

        sqlBuff = new StringBuffer(sqlQuery);

        if (queryBlockId == 0) {
            processBindVariables();
        }

        return new PgqlSqlQueryTransImpl(sqlBuff, bvInfo.getSqlBvList(0));
    }

    /**
     * Parses the statement and updates the graph info in the query context.
     */
    public void prepareTranslation(String pgqlStr, oracle.pgql.lang.ir.PgqlStatement stmt, BindValueInfo bvInfo)
        throws PgqlException, PgqlToSqlException {

        // At most one source may be given: the string is parsed, otherwise the passed statement
        // object is used.
        if (pgqlStr != null && stmt != null) {
            throw new PgqlToSqlException("Invalid input to translateQuery(): both pgqlStr and stmt are non-null");
        }

        // Drops state from any earlier statement so one translator can be prepared again.
        clearDataStructures();

        parseStatement(pgqlStr, stmt);
        ctx.allowReferencingAnyProperty = pgqlStr != null && pgqlStr.trim().startsWith("/*ALLOW_REFERENCING_ANY_PROPERTY*/");

        // When the context reports true while graph info is updated, the statement is parsed a
        // second time below.
        boolean pgmCreated = false;

        switch (this.stmt.getStatementType()) {

        case SELECT:
        case GRAPH_MODIFY:
            this.qg = (GraphQuery) this.stmt;

            if (ms_log.isDebugEnabled()) {
                ms_log.debug("\nGraph Query:\n" + this.qg.toString());
            }

            pgmCreated = updateGraphInfo(this.qg);
            setBvInfo(bvInfo);
            break;

        case CREATE_PROPERTY_GRAPH:
            CreatePropertyGraph cpg = (CreatePropertyGraph) this.stmt;
            // getCreateType checks the OPTIONS clause here, so a bad option fails during
            // preparation before any build.
            pgmCreated = updateGraphInfo(cpg.getGraphName(), getCreateType(cpg), false);
            break;

        case CREATE_SUPER_PROPERTY_GRAPH:
            CreateSuperPropertyGraph cspg = (CreateSuperPropertyGraph) this.stmt;
            pgmCreated = updateGraphInfo(cspg.getGraphName(), getCreateType(cspg), false);
            break;

        case DROP_PROPERTY_GRAPH:
            // Drop passes no create type and flags the drop so the context can treat the graph
            // accordingly.
            pgmCreated = updateGraphInfo(((DropPropertyGraph) this.stmt).getGraphName(), null, true);
            break;

        case CALL:
            // CALL statements leave graph info and bind value info untouched.
            this.isCallStatement = true;
            break;

        default:
            break;
        }

        if (pgmCreated) {
            // Re-parses from the same source; qg is re-pointed at the new statement only when it
            // was set, so it stays the same object as stmt.
            parseStatement(pgqlStr, stmt);
            this.qg = (this.qg == null) ? null : (GraphQuery) this.stmt;
        }
        
        // Checked after parsing and any re-parse, so the statement type is final.
        if (this.stmt.getStatementType() == StatementType.GRAPH_MODIFY && !ctx.isModifySupported()) {
            throw new PgqlToSqlException("INSERT/UPDATE/DELETE is only available for 18C and later versions");
        }
    }

    /**
     * Needs prepareTranslation first, which sets stmt and the context's graph type. SELECT on a
     * graph type other than PG views or PG SQL, and GRAPH_MODIFY on anything but PG views, break
     * out to the unsupported error at the end.
     */
    public PgqlSqlTrans buildTranslation() {
        switch (stmt.getStatementType()) {
        case SELECT:
            if (ctx.graphType == GraphType.PG_VIEWS) {
                return buildPgViewSqlQueryTrans();
            } else if (ctx.graphType == GraphType.PG_SQL) {
                return buildPgSqlSqlQueryTrans();
            }
            break;
        case GRAPH_MODIFY:
            if (ctx.graphType == GraphType.PG_VIEWS) {
                return buildPgViewSqlModifyTrans();
            }
            break;
        case CREATE_PROPERTY_GRAPH:
            CreatePropertyGraph cpg = (CreatePropertyGraph) stmt;
            GraphType graphType = getCreateType(cpg);
            if (graphType == GraphType.PG_VIEWS || graphType == GraphType.PG_SQL) {
                // The translation carries the parsed statement itself as its only element rather
                // than SQL text.
                return new PgqlSqlCreateTransImpl(cpg.getGraphName().getSchemaName(), cpg.getGraphName().getName(),
                        new Object[] { cpg });
            }
            // fall through
        case CREATE_SUPER_PROPERTY_GRAPH:
            CreateSuperPropertyGraph cspg = (CreateSuperPropertyGraph) stmt;
            // A super property graph is accepted only for PG views; a PG_SQL option ends in the
            // BASE GRAPHS error.
            if (getCreateType(cspg) == GraphType.PG_VIEWS) {
                return new PgqlSqlCreateTransImpl(cspg.getGraphName().getSchemaName(), cspg.getGraphName().getName(),
                        new Object[] { cspg });
            }
            throw new PgqlToSqlException("BASE GRAPHS clause can only be used in combination with OPTIONS (PG_PGQL)");
        case DROP_PROPERTY_GRAPH:
            DropPropertyGraph dpg = (DropPropertyGraph) stmt;
            // No drop SQL is produced here, only the names.
            return new PgqlSqlDropTransImpl(dpg.getGraphName().getSchemaName(), dpg.getGraphName().getName(), null);
        case CALL:
            return new PgqlExecuteCallStatement(ctx.pgqlConn, (CallStatement) stmt);
        default:
            break;
        }
        throw new PgqlToSqlException("Unsupported statement type:" + stmt.getStatementType());
    }

    /**
     * For a modify statement the graph named in an INSERT INTO replaces the MATCH ON graph, and
     * when there is a MATCH pattern the two must be equal. For example MATCH ... ON g1 with INSERT
     * INTO g2 throws, while INSERT INTO g2 with no MATCH resolves to g2.
     */
    private boolean updateGraphInfo(GraphQuery graphQuery) {
        SchemaQualifiedName graphName = graphQuery.getGraphName();

        if (graphQuery.getStatementType() == StatementType.GRAPH_MODIFY) {
            for (Modification m : ((ModifyQuery) graphQuery).getModifications()) {
                if (m.getModificationType() == ModificationType.INSERT) {
                    SchemaQualifiedName insertGraphName = ((InsertClause) m).getGraphName();

                    // graph name is explicitly specified in MODIFY stmt
                    if (insertGraphName != null) {
                        // if there is a MATCH clause, the MATCH ON should specify the same graph
                        if (graphQuery.getGraphPattern() != null) {
                            if (!insertGraphName.equals(graphName)) {
                                throw new PgqlToSqlException("Graph specified in INTO clause and MATCH ON clause should be the same");
                            }
                        }
                        graphName = insertGraphName;
                    }
                }
            }
        }

        return updateGraphInfo(graphName, null, false);
    }

    /**
     * Missing parts fall back to the connection: a name g with no schema resolves to the
     * connection's schema and g, and a missing name uses the connection's graph, failing when that
     * is null too. The context's return value is passed back to prepareTranslation.
     */
    private boolean updateGraphInfo(SchemaQualifiedName sqGraphName, GraphType createType, boolean isDropStatement) {
        String schemaName;
        if (sqGraphName != null && sqGraphName.getSchemaName() != null) {
            schemaName = sqGraphName.getSchemaName();
        } else {
            schemaName = ctx.pgqlConn.getSchema();
        }

        String graphName;
        if (sqGraphName != null && sqGraphName.getName() != null) {
            graphName = sqGraphName.getName();
        } else if ((graphName = ctx.pgqlConn.getGraph()) == null) {
            throw new PgqlToSqlException(GRAPH_NOT_SET_ERROR);
        } else {
            graphName = ctx.pgqlConn.getGraph();
        }

        if (ms_log.isDebugEnabled()) {
            ms_log.debug("Updating graph info:\n    schemaName=[" + schemaName
                    + "]\n     graphName=[" + graphName + "]\n");
        }

        return ctx.updateGraphInfo(schemaName, graphName, createType, isDropStatement);
    }

    /**
     * bvInfo is reset to null so a statement without bind info cannot reuse the previous one.
     */
    private void clearDataStructures() {
        stmt = null;
        qg = null;
        sqlBuff = new StringBuffer();
        bvInfo = null;
    }

    private void parseStatement(String pgqlStr, oracle.pgql.lang.ir.PgqlStatement stmt)
        throws PgqlException, PgqlToSqlException {

        if (pgqlStr != null && stmt != null) {
            throw new PgqlToSqlException("Invalid input to parseStatement(): both pgqlStr and stmt are non-null");
        }

        if (ms_log.isDebugEnabled()) {
            ms_log.debug("\nPGQL Query String:\n" + pgqlStr);
        }

        if (pgqlStr != null) {
            if (ms_log.isDebugEnabled()) {
                ms_log.debug("\nObtaining PgqlStatement from PGQL string");
            }
            // If the static parser failed to build, every string parse fails with that failure as
            // its cause.
            if (pgql == null) {
                throw new PgqlException(pgqlInitError);
            }
            // The metadata provider gives the parser access to graph metadata through the
            // connection and the shared cache.
            PgqlResult res = pgql.parse(pgqlStr, new MetadataProvider(ctx.pgqlConn, metadataCache));
            String errorMsgs = res.getErrorMessages();

            // Only throws when there are error messages and the query is invalid; a valid query
            // that comes with messages is still accepted.
            if (errorMsgs != null && errorMsgs.length() > 0 && !res.isQueryValid()) {
                if (ms_log.isDebugEnabled()) {
                    ms_log.debug("\nErrors:\n" + errorMsgs);
                }
                throw new PgqlToSqlException(errorMsgs);
            }
            this.stmt = res.getPgqlStatement();
        } else {
            if (ms_log.isDebugEnabled()) {
                ms_log.debug("\nUsing passed-in Statement");
            }
            this.stmt = stmt;
        }

        if (ms_log.isDebugEnabled()) {
            ms_log.debug("\nPGQL PgqlStatement:\n" + this.stmt);
        }
    }

    private void setBvInfo(BindValueInfo bvInfo) {
        this.bvInfo = bvInfo;
    }

    private void processBindVariables() {
        // Replaces the SQL with the version returned by the bind value info for block 0.
        sqlBuff = new StringBuffer(bvInfo.processBindVariables(sqlBuff.toString(), 0));
    }

    /**
     * Maps the one OPTIONS value, compared in upper case, to a graph type: pg_view or PG_PGQL give
     * PG views, PG_SQL gives PG SQL. Missing options, more or fewer than one option, PG_SCHEMA and
     * any other value all throw.
     */
    private static GraphType getCreateType(CreatePropertyGraph cpg) {
        List<String> options = cpg.getOptions();
        if (options == null) {
            throw new PgqlToSqlException("Graph type missing. " +
                "Please provide a graph type in the OPTIONS clause, " +
                "for example: CREATE PROPERTY GRAPH ... OPTIONS ( PG_PGQL )");
        }
        if (options.size() != 1) {
            throw new PgqlToSqlException("Only allowed options are one of {PG_PGQL, PG_SQL})");
        }
        String option = options.get(0).toUpperCase();
        switch(option) {
        case "PG_VIEW":
        case "PG_PGQL":
            return GraphType.PG_VIEWS;
        case "PG_SQL":
            return GraphType.PG_SQL;
        case "PG_SCHEMA":
            throw new PgqlToSqlException("PG_SCHEMA graphs are no longer supported");
        default:
            throw new PgqlToSqlException("Unknown option in CREATE PROPERTY GRAPH: " + option);
        }
    }

    /**
     * Double-checked creation: the unlocked test skips the lock once the cache exists, and the
     * second test inside the lock stops two threads from both creating it.
     */
    private static void initMetadataCache() {
        if (metadataCache == null) {
            synchronized (PgViewMetadataCache.class) {
                if (metadataCache == null) {
                    metadataCache = new PgViewMetadataCache();
                }
            }
        }
    }

    static void clearGraphMetadataCache(PgqlConnection pgqlConn) {
        // Each static helper creates the cache first, since it may be called before any translator
        // has been constructed.
        initMetadataCache();

        // The cache works per JDBC connection, so only entries for this connection are affected.
        metadataCache.clear(pgqlConn.getJdbcConnection());
    }

    static void disableGraphMetadataCache(PgqlConnection pgqlConn) {
        initMetadataCache();

        metadataCache.disable(pgqlConn.getJdbcConnection());
    }

    static void enableGraphMetadataCache(PgqlConnection pgqlConn) {
        initMetadataCache();

        metadataCache.enable(pgqlConn.getJdbcConnection());
    }

    static void setGraphMetadataCacheMaxCapacity(PgqlConnection pgqlConn, int maxCapacity) {
        initMetadataCache();

        metadataCache.setMaxCapacity(pgqlConn.getJdbcConnection(), maxCapacity);
    }

    static void deleteGraphMetadata(Connection conn, String graphSchema, String graphName) {
        initMetadataCache();

        metadataCache.deleteGraphMetadata(conn, graphSchema, graphName);
    }
    
    /**
     * Reports whether metadata for this schema and graph is cached for the connection, logging the
     * answer at debug level.
     */
    public static boolean containsGraphMetadata(Connection conn, String graphSchema, String graphName) {
        initMetadataCache();

        boolean inCache = metadataCache.containsKey(conn, graphSchema, graphName);
        
        if (ms_log.isDebugEnabled()) {
            ms_log.debug("Graph is " + ((inCache == true) ? "" : "not ") + "in cache");
        }
        
        return inCache;
    }
}
