package oracle.pg.rdbms.pgql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgqlUtils
{
  private static final Logger ms_log = LoggerFactory.getLogger(PgqlUtils.class);
  
  public static final String PG_SCHEMA_NOT_SUPPORTED = "PG_SCHEMA graphs are no longer supported";

  enum DbFeature {
    INSERT_UPDATE_DELETE(DbmsUtils.DB_18C), SUBQUERY_PATH_EDGE_JOIN(DbmsUtils.DB_23C), SHORTEST_PATH_CURSOR(DbmsUtils.DB_19C);

    private final int requiredVersion;

    DbFeature(int requiredVersion) {
      this.requiredVersion = requiredVersion;
    }

    /**
     * @param dbVersion
     * @return true/false indicating whether this feature should be supported on a DBMS with given version
     */
    public boolean isSupported(int dbVersion) {
      return dbVersion >= requiredVersion;
    }
  }

  /**
   * Resolves which kind of graph owner.name refers to. A metadata entry wins outright; otherwise
   * one PL/SQL call reports both the SQL property graph count and the PG View table lookup.
   * Returns null when neither exists, after the PG_SCHEMA check and the name length checks.
   */
  public static GraphType getGraphType(
      Connection conn, 
      String graphOwner, 
      String graphName, 
      boolean throwErrorIfPgSchema,
      boolean isDropStatement) throws PgqlToSqlException {

    if (PgqlTranslator.containsGraphMetadata(conn, graphOwner, graphName)) {
      return GraphType.PG_VIEWS;
    }
    
    // The combination of owner and graph name determines graph type 
    // It's possible that there exist a SQL PG and a PG View with the same name
    // When this happens, we will raise an error in PGQL
    // Therefore:
    // Case 1: there is no overlap between SQL PG and PG Views. The function returns the corresponding graph type
    // Case 2: there is an overlap. An error is raised, unless this is a drop statement, in which case
    //         the PG View graph type is returned.
    //
    String query = "DECLARE\n" + 
        "  cnt  NUMBER := 0;\n" + 
        "  idx  NUMBER := -1;\n" + 
        "  graph_name  VARCHAR2(4000) := ?;\n" + 
        "  owner       VARCHAR2(4000) := ?;\n" + 
        "BEGIN\n" + 
        "  BEGIN\n" + 
        "    execute immediate 'SELECT count(*) FROM SYS.ALL_PROPERTY_GRAPHS\n" + 
        "    WHERE graph_name = :graph_name AND owner = :owner'\n" + 
        "    into cnt\n" + 
        "    using graph_name, owner;\n" + 
        "   EXCEPTION when others then\n" + 
        "    if SQLCODE != -942 then\n" + 
        "      raise;\n" + 
        "    end if;\n" + 
        "  END;\n" + 
        "  ? := cnt;\n" + 
        "  BEGIN\n" + 
        "    select decode(table_name, ?, " + GraphType.PG_VIEWS.ordinal() + ")\n" + 
        "    into idx\n" + 
        "    from sys.all_tables\n" + 
        "    where owner = ?\n" + 
        "      and table_name IN(?);\n" + 
        "   EXCEPTION when NO_DATA_FOUND then null;\n" + 
        "  END;\n" + 
        "  ? := idx;\n" + 
        "END;";

    boolean isPgSqlGraph;
    try (CallableStatement ps = conn.prepareCall(query)) {
      // A PG View is detected by its element table, the graph name with the suffix _ELEM_TABLE$,
      // looked up in sys.all_tables under the same owner.
      String pgViewTable = graphName + "_ELEM_TABLE$";
      ps.setString(1, graphName);
      ps.setString(2, graphOwner);
      ps.registerOutParameter(3, Types.INTEGER);
      // Bind positions follow the order of the ? markers in the block: name, owner, count out,
      // decode match, owner, table name, index out. Reordering the SQL text needs a matching
      // renumbering here.
      ps.setString(4, pgViewTable);
      ps.setString(5, graphOwner);
      ps.setString(6, pgViewTable);
      ps.registerOutParameter(7, Types.INTEGER);
      ps.execute();

      // ORA-00942 from the ALL_PROPERTY_GRAPHS query is swallowed in the block, so on databases
      // without that view cnt stays 0 and this is false.
      isPgSqlGraph = ps.getInt(3) > 0;
      int idx = ps.getInt(7);

      // A non-negative index means a PG View was found
      if(idx >= 0) {
        // check that it does not co-exist with a PG
        if (isPgSqlGraph && !isDropStatement) {
          throw new PgqlToSqlException("There exist a SQL property graph and a property graph view with the same name");
        }

        // idx is produced by decode as PG_VIEWS.ordinal() or stays -1, so this indexes values() by
        // ordinal. Reordering the GraphType constants is safe only because the SQL is built from
        // the same ordinal.
        return GraphType.values()[idx];
      }

    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }

    if(isPgSqlGraph) {
      return GraphType.PG_SQL;
    }

    // The PG_SCHEMA check runs only after neither newer graph kind matched, so an existing graph
    // is never rejected because of leftover tables.
    if(throwErrorIfPgSchema) {
      // An extra check for old PG_SCHEMA graphs was requested by the caller.
      // If we see residual VT$/GE$/VD$/GT$ tables, we alert the
      // user that these graphs are no longer supported.
      if (countPgSchemaTables(conn, graphOwner, graphName) > 0)
        throw new PgqlToSqlException(PG_SCHEMA_NOT_SUPPORTED);
    }

    // The graph name does not match an existing graph 
    // Check if the name is too long
    if(graphOwner.length() > 128) {
      throw new PgqlToSqlException("Schema name: " + graphOwner + " exceeds maximum length of 128 characters");
    }
    if(graphName.length() > 112) {
      throw new PgqlToSqlException("Graph name: " + graphName + " exceeds maximum length of 112 characters");
    }

    return null;
  }
  
  /**
   * Finds out if there is any PG_SCHEMA tables for the input graphOwner and graphName
   * 
   * @param conn
   * @param graphOwner
   * @param graphName
   * 
   * @return count of PG_SCHEMA tables for graphOwner and graphName. 0 otherwise.
   */
  static int countPgSchemaTables(Connection conn, String graphOwner, String graphName) {
    
    String query = "SELECT COUNT(*) FROM SYS.ALL_TABLES WHERE owner = ? AND table_name IN(?, ?, ?, ?)";
    ResultSet rs = null;
    int count = 0;
    
    try (PreparedStatement ps = conn.prepareStatement(query)) {
      // The graph name is upper-cased here but the owner is not, so the owner must already be in
      // dictionary case to match.
      String clnGraphName = graphName.toUpperCase();
      ps.setString(1, graphOwner);
      ps.setString(2, clnGraphName + "VT$");
      ps.setString(3, clnGraphName + "GE$");
      ps.setString(4, clnGraphName + "VD$");
      ps.setString(5, clnGraphName + "GT$");
      rs = ps.executeQuery();
      rs.next();
      count = rs.getInt(1);
    } catch(SQLException exp) {
      // Any SQL error counts as no PG_SCHEMA tables, so a failed lookup never blocks the caller.
      return 0;
    } finally {
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, null);
    }
    
    return count;
  }


  /**
   * Order of precedence, lowest first: PG_VIEWS defaults, then system properties, then the OPTIONS
   * string. Every option except useIso is applied only for PG_VIEWS graphs; the sp*VC flags are
   * set only by the defaults.
   */
  public static void setQueryOptions(QueryContext ctx, String options) {

    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Setting query options ...");
    }

    // useIso is reset on every call so a value from an earlier query does not carry over; it can
    // then be turned on by a property or option.
    ctx.useIso = false; // Experimental
    ctx.options = options;
    
    // PG_VIEWS default (the system properties may modify this later)
    //
    if(ctx.graphType == GraphType.PG_VIEWS) {
      ctx.checkTypes = true;
      ctx.reversePath = true;
      ctx.pushSrcHops = true;
      ctx.pushDstHops = false;
      ctx.expPathClob = true;      
      ctx.spCreateView = false;
      ctx.spCreateTable = true;
      ctx.spStartVC = true;
      ctx.spEndVC = true;
      ctx.spPathVC = true;
    }

    // System properties are applied first; the OPTIONS string may override them
    // 
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Checking system parameters ...");
    }

    String pkg = "oracle.pg.rdbms.pgql.";
    ctx.useIso = extractBooleanProperty(pkg + "useIso", ctx.useIso);

    if(ctx.graphType == GraphType.PG_VIEWS) {      
      ctx.checkTypes = extractBooleanProperty(pkg + "checkTypes", ctx.checkTypes);
      ctx.reversePath = extractBooleanProperty(pkg + "reversePath", ctx.reversePath);

      ctx.pushSrcHops = extractBooleanProperty(pkg + "pushSrcHops", ctx.pushSrcHops);
      ctx.pushDstHops = extractBooleanProperty(pkg + "pushDstHops", ctx.pushDstHops);

      ctx.expPathClob = extractBooleanProperty(pkg + "expPathClob", ctx.expPathClob);
      ctx.spCreateView = extractBooleanProperty(pkg + "spCreateView", ctx.spCreateView);
      ctx.spCreateTable = extractBooleanProperty(pkg + "spCreateTable", ctx.spCreateTable);
    }

    if(ms_log.isDebugEnabled()) {
      ms_log.debug("... Done checking system parameters");
    }

    // Query rewrite options
    //
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Checking options string ...");
      ms_log.debug("options=[" + options + "]");
    }

    if(options != null) {
      ctx.useIso = extractBooleanOptionValue(options, "USE_ISO", ctx.useIso);
      
      if(ctx.graphType == GraphType.PG_VIEWS) {
        ctx.checkTypes = extractBooleanOptionValue(options, "CHECK_TYPES", ctx.checkTypes); 
        ctx.reversePath = extractBooleanOptionValue(options, "REVERSE_PATH", ctx.reversePath);

        ctx.pushSrcHops = extractBooleanOptionValue(options, "PUSH_SRC_HOPS", ctx.pushSrcHops);
        ctx.pushDstHops = extractBooleanOptionValue(options, "PUSH_DST_HOPS", ctx.pushDstHops);

        ctx.expPathClob = extractBooleanOptionValue(options, "EXP_PATH_CLOB", ctx.expPathClob);      
        ctx.spCreateView = extractBooleanOptionValue(options, "SP_CREATE_VIEW", ctx.spCreateView);
        ctx.spCreateTable = extractBooleanOptionValue(options, "SP_CREATE_TABLE", ctx.spCreateTable);

      }
    }

    if(ms_log.isDebugEnabled()) {
      ms_log.debug("... Done checking options string");
      ms_log.debug("... Done setting options ... QueryContext:\n" + ctx.toString());
    }
  }

  public static void setModifyOptions(ModifyContext modifyCtx, String options) {

    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Setting modify options ...");
    }

    modifyCtx.resetOptions();

    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Checking system parameters ...");
    }

    modifyCtx.setOptionsFromSystemProperties();

    if(ms_log.isDebugEnabled()) {
      ms_log.debug("... Done checking system parameters");
    }

    // Modify options
    //
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("Checking options string ...");
      ms_log.debug("options=[" + options + "]");
    }

    if(options != null) {
      // The options are upper-cased before parsing, so modify options match case-insensitively.
      // Query options in setQueryOptions are matched as given.
      String uOptions = options.toUpperCase();
      modifyCtx.setOptionsFromString(uOptions);
    }

    if(ms_log.isDebugEnabled()) {
      ms_log.debug("... Done checking options string");
      ms_log.debug("... Done setting options ... ModifyContext:\n" + modifyCtx.toString());
    }
  }

  /**
   * Extract boolean system property
   * 
   * @param propName
   * @param defaultValue
   * @return
   */
  public static boolean extractBooleanProperty(String propName, boolean defaultValue) {
    boolean boolVal = defaultValue;
    String val = null;
    
    try {
      val = System.getProperty(propName);
    } catch(Exception ex) {
      if(ms_log.isDebugEnabled()) {
        ms_log.debug("Error extracting system property [" + propName + "] " + ex.getMessage());
      }
    }
    
    if(val != null) {
      // Boolean.parseBoolean is true only for "true" in any case; any other present value, such as
      // "yes", gives false instead of the default.
      boolVal = Boolean.parseBoolean(val);
    }
    
    return boolVal;
  }

  /**
   * Extract boolean options string property 
   * 
   * @param options
   * @param optionName
   * @param defaultValue
   * @return
   */
  public static boolean extractBooleanOptionValue(String options, String optionName, boolean defaultValue) {
    boolean boolVal = defaultValue;

    // Matching is by substring on the first letter of the value, so "X=TRUE" and "X=T" both set
    // true. When both forms appear, the =F check runs last and wins. A name that ends another
    // name, for example "A" inside "BA=T", also matches.
    if(options.contains(optionName + "=T")) {
      boolVal = true;
    }

    if(options.contains(optionName + "=F")) {
      boolVal = false;
    }

    return boolVal;
  }

  /**
   * Escapes and surround with double quotes the input identifier if required 
   * 
   * @param columnName
   * @return final (possibly escaped) identifier
   */
  public static String escapeAndEnquoteIdentifier(String columnName) {
    return escapeAndEnquoteIdentifier(columnName,true);
  }
  
  /**
   * Escapes and surround with double quotes the input identifier if required
   * 
   * @param alwaysQuote passed on to the PGQL identifier printer
   * @return final (possibly escaped) identifier
   */
  public static String escapeAndEnquoteIdentifier(String columnName, boolean alwaysQuote) {
    // After printing, any quoted result has every embedded double quote removed and one pair put
    // around it; e.g. a printed "a""b" becomes "ab".
    String identifier = oracle.pgql.lang.ir.PgqlUtils.printIdentifier(columnName,alwaysQuote);

    if (identifier.startsWith("\"")) {
      identifier =  "\"" + identifier.replaceAll("\"", "") + "\"";
    }
      
    return identifier;
  }
  
  /**
   * True when the expression contains an EXISTS or a scalar subquery anywhere the visitor reaches.
   */
  public static boolean containsSubquery(QueryExpression exp) {
    MutableBoolean result = new MutableBoolean(false);

    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryExpression.Function.Exists exists) {
        result.setTrue();
      }

      @Override
      public void visit(QueryExpression.ScalarSubquery subquery) {
        result.setTrue();
      }
    });

    return result.getValue();
  }
  
  /**
   * Constructs a list from the given element
   * 
   * @param element to insert into the list
   * @return list of cardinality 1 
   */
  public static <T> List<T> buildList(T element) {
    // A mutable ArrayList is returned, so callers may add further elements.
    List<T> list = new ArrayList<>();
    list.add(element);
    return list;
  }

}
