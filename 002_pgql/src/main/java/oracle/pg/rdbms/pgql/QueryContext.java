/*
 * Holds the per-query state for PGQL translation: the connection, the target schema and graph, the
 * resolved graph type, the cached database version and the rewrite flags. The flags start with
 * defaults here, and PgqlUtils.setQueryOptions later overrides them from system properties and the
 * options string. Instances come only from getQueryContext. updateGraphInfo must run before
 * graphType is read, and the feature checks share one lazily fetched dbVersion.
 */
package oracle.pg.rdbms.pgql;

import java.sql.SQLException;

import oracle.pg.rdbms.pgql.pgview.GraphMetadataHandler;

/**
 * Encapsulates global query data
 */
public class QueryContext
{
  public final PgqlConnection pgqlConn;
  public String graphName;
  public String schemaName;
  public int dbVersion;
  public double opgVersion;
  public boolean useIso;
  /**
   * Starts at -1 so that the first getNextQbId call returns 0.
   */
  private int qbIdCntr;
  public GraphType graphType;

  // Experimental options and features
  //
  public boolean checkTypes;
  public boolean reversePath;
  public boolean pushSrcHops;
  public boolean pushDstHops;
  public boolean expPathClob;
  public boolean spCreateView;
  public boolean spCreateTable;
  public boolean spStartVC;
  public boolean spEndVC;
  public boolean spPathVC;
  public boolean checkedDbVersion = false;
  /**
   * The options string given to PgqlUtils.setQueryOptions; the translators read from it the options
   * they apply themselves (PROJ_NULL_PROPS, the ModifyContext options of a modify).
   */
  public String options;
  /**
   * Set by a leading ALLOW_REFERENCING_ANY_PROPERTY hint comment: a property that no table of a
   * variable has reads as NULL instead of failing the translation.
   */
  public boolean allowReferencingAnyProperty;

  /**
   * These defaults are the same values setQueryOptions assigns for PG_VIEWS graphs, so a context
   * looks the same before and after option parsing unless a property or option changes a flag.
   */
  private QueryContext(PgqlConnection pgqlConn)
  {
    this.pgqlConn = pgqlConn;
    this.schemaName = null;
    this.graphName = null;
    this.useIso = false;
    qbIdCntr = -1;
    graphType = null;

    // Experimental
    //
    checkTypes = true;
    reversePath = true;
    pushSrcHops = true;
    pushDstHops = false;
    expPathClob = true;
    spCreateView = false;
    spCreateTable = true;
    spStartVC = true;
    spEndVC = true;
    spPathVC = true;
  }

  public static QueryContext getQueryContext(PgqlConnection pgqlConn)
  {
    return new QueryContext(pgqlConn);
  }

  @Override
  public String toString()
  {
    StringBuffer s = new StringBuffer("");
    s.append("     dbVersion=[").append(dbVersion).append("]\n");
    s.append("    opgVersion=[").append(opgVersion).append("]\n");
    s.append("    schemaName=[").append(schemaName).append("]\n");
    s.append("     graphName=[").append(graphName).append("]\n");
    s.append("        useIso=[").append(useIso).append("]\n");
    s.append("      qbIdCntr=[").append(qbIdCntr).append("]\n");
    s.append("     graphType=[").append(graphType).append("]\n");
    s.append("    checkTypes=[").append(checkTypes).append("]\n");
    s.append("   reversePath=[").append(reversePath).append("]\n");
    s.append("   pushSrcHops=[").append(pushSrcHops).append("]\n");
    s.append("   pushDstHops=[").append(pushDstHops).append("]\n");
    s.append("   expPathClob=[").append(expPathClob).append("]\n");
    s.append("  spCreateView=[").append(spCreateView).append("]\n");
    s.append(" spCreateTable=[").append(spCreateTable).append("]\n");
    s.append("  snSmallTrans=[").append(spStartVC).append("]\n");
    s.append("  enSmallTrans=[").append(spEndVC).append("]\n");
    s.append("  pcSmallTrans=[").append(spPathVC).append("]\n");
    return s.toString();
  }

  /**
   * Pre-increments, so successive calls give 0, 1, 2 and so on.
   */
  public int getNextQbId()
  {
    qbIdCntr += 1;
    return qbIdCntr;
  }

  /**
   *
   * @return true if property graph metadata was created
   */
  boolean updateGraphInfo(String schemaName, String graphName, GraphType createType, boolean isDropStatement)
  {
    this.schemaName = schemaName;
    this.graphName = graphName;

    boolean pgmCreated = false;

    // If graph creation was not just completed, search for existing graph
    //
    if (createType == null) {
      // The metadata graph is matched exactly and case-sensitively. If the initiator throws
      // SQLException, graphType becomes null and the check below reports that the graph does not
      // exist.
      if (graphName.equals("PROPERTY_GRAPH_METADATA")) {
        try {
          pgmCreated = GraphMetadataHandler.graphMetadataInitiator(pgqlConn, schemaName);
          graphType = GraphType.PG_VIEWS;
        } catch (SQLException e) { 
          graphType = null;
        }

      } else {
        // Passing true makes residual PG_SCHEMA tables raise PG_SCHEMA_NOT_SUPPORTED. A null
        // result means no SQL graph or view matched the name.
        graphType = PgqlUtils.getGraphType(pgqlConn.getJdbcConnection(), schemaName, graphName, true, isDropStatement);        
      }
      if (graphType == null) {
        throw new PgqlToSqlException( "Graph "+schemaName+"."+graphName+" does not exist");
      }
    } else {
      // A non-null createType means the graph was just created, so the database lookup is skipped.
      graphType = createType;
    }
    return pgmCreated;
  }

  public void checkDbVersion() {
    // The flag limits this to one database query per context. Later calls reuse the cached major
    // version.
    if (!checkedDbVersion) {
      dbVersion = DbmsUtils.getDatabaseMajorVersion(pgqlConn.getJdbcConnection());
      checkedDbVersion = true;
    }
  }

  public boolean sbqJoinWorks() {
    checkDbVersion();
    // Compares the cached version against the feature's required version. For example, a version
    // at or above DbmsUtils.DB_23C returns true.
    return PgqlUtils.DbFeature.SUBQUERY_PATH_EDGE_JOIN.isSupported(dbVersion);
  }

  public boolean isModifySupported() {
    checkDbVersion();
    return PgqlUtils.DbFeature.INSERT_UPDATE_DELETE.isSupported(dbVersion);
  }

  public boolean isShortestPathCursorSupported() {
    checkDbVersion();
    return PgqlUtils.DbFeature.SHORTEST_PATH_CURSOR.isSupported(dbVersion);
  }
}
