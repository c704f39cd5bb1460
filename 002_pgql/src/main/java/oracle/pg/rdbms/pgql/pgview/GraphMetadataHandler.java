/*
 * Keeps a PG view graph named PROPERTY_GRAPH_METADATA in a schema in step with the PG view graphs
 * listed in SYS.ALL_TABLES. When the graph's element metadata table is missing,
 * graphMetadataInitiator creates the PGM$ data tables and then the graph over them. On every call
 * it empties and refills those tables. Graphs are found through tables whose names end in the
 * element table suffix. fillGraph copies each graph's element table, label and property rows with
 * one INSERT ... SELECT per data table, and cleanup drops the tables after the graph itself is
 * dropped.
 */
package oracle.pg.rdbms.pgql.pgview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlStatement;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.PgqlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the PG view graph PROPERTY_GRAPH_METADATA, which describes the PG view graphs the user
 * can see: vertices property_graph(graph_name, owner), element_table, label(label_name) and
 * property(property_name); edges has_vertex_table, has_edge_table, has_label and has_property.
 * Its rows live in PGM$ tables that are refilled from the graphs' metadata tables on every use.
 */
public class GraphMetadataHandler {

  private static final Logger ms_log = LoggerFactory.getLogger(GraphMetadataHandler.class);

  private static final String GRAPH_NAME = "PROPERTY_GRAPH_METADATA";
  private static final String GRAPH_TABLE = "PGM$GRAPH";
  private static final String NAME_COLUMNS = "OWNER VARCHAR2(128), GRAPH_NAME VARCHAR2(128)";

  /**
   * Each data table: name, its columns after OWNER and GRAPH_NAME, the metadata table it is filled
   * from and the element type it keeps (null for all).
   */
  private static final String[][] DATA_TABLES = {
      { "PGM$ELEM", "ET_NAME, ET_TYPE, SCHEMA_NAME, TABLE_NAME", MetadataConnector.ELEM_TABLE_SUFFIX, null },
      { "PGM$HAS_VT", "ET_NAME, ET_TYPE", MetadataConnector.ELEM_TABLE_SUFFIX, MetadataConnector.VERTEX_TYPE },
      { "PGM$HAS_ET", "ET_NAME, ET_TYPE", MetadataConnector.ELEM_TABLE_SUFFIX, MetadataConnector.EDGE_TYPE },
      { "PGM$LABEL", "LABEL_NAME", MetadataConnector.LABEL_SUFFIX, null },
      { "PGM$ELEM_LABEL", "ET_NAME, ET_TYPE, LABEL_NAME", MetadataConnector.LABEL_SUFFIX, null },
      { "PGM$PROPERTY", "LABEL_NAME, PROPERTY_NAME", MetadataConnector.PROPERTY_SUFFIX, null } };

  /**
   * Row keys used in the generated CREATE PROPERTY GRAPH; edge source and destination keys reuse
   * them so they match the keys of the vertex tables they reference.
   */
  private static final String ELEM_KEY = "OWNER, GRAPH_NAME, ET_NAME, ET_TYPE";
  private static final String LABEL_KEY = "OWNER, GRAPH_NAME, LABEL_NAME";
  private static final String PROPERTY_KEY = "OWNER, GRAPH_NAME, LABEL_NAME, PROPERTY_NAME";

  private GraphMetadataHandler() {
  }

  /**
   * Creates PROPERTY_GRAPH_METADATA in the schema when it does not exist, then refills its rows.
   *
   * @return true if the graph was created
   */
  public static boolean graphMetadataInitiator(PgqlConnection pgqlConn, String schemaName) throws SQLException {
    Connection conn = pgqlConn.getJdbcConnection();
    boolean created = false;
    // Existence is judged by the element metadata table named after the graph, not by the PGM$
    // tables.
    if (!tableExists(conn, schemaName, GRAPH_NAME + MetadataConnector.ELEM_TABLE_SUFFIX)) {
      ms_log.debug("Creating " + GRAPH_NAME + " in schema " + schemaName);
      // Drops only the data tables that already exist, so the CREATE TABLE statements below do not
      // fail on leftovers.
      dropDataTables(conn, schemaName, true);
      try (Statement stmt = conn.createStatement()) {
        stmt.execute("CREATE TABLE " + table(schemaName, GRAPH_TABLE) + " (" + NAME_COLUMNS + ")");
        for (String[] data : DATA_TABLES) {
          // Every column is VARCHAR2(128): replacing each comma types all names but the last,
          // which is typed after the string, so "ET_NAME, ET_TYPE" becomes "ET_NAME VARCHAR2(128),
          // ET_TYPE VARCHAR2(128)".
          stmt.execute("CREATE TABLE " + table(schemaName, data[0]) + " (" + NAME_COLUMNS + ", "
              + data[1].replace(",", " VARCHAR2(128),") + " VARCHAR2(128))");
        }
      }
      try (PgqlStatement pgqlStmt = pgqlConn.createStatement()) {
        // The PGQL statement references the PGM$ tables, so it runs only after they exist; a
        // PgqlException is rethrown as SQLException to fit the method's signature.
        pgqlStmt.execute(getCreateStatement(schemaName));
      } catch (PgqlException ex) {
        throw new SQLException(ex.getMessage(), ex);
      }
      created = true;
    }
    // Runs on each call, whether or not the graph was just created.
    fillDataTables(conn, schemaName);
    return created;
  }

  /**
   * Drops the data tables once PROPERTY_GRAPH_METADATA is dropped.
   */
  public static void cleanup(Connection conn) throws SQLException {
    // With onlyExisting false every DROP is attempted, so a table that is already missing raises
    // SQLException and the tables after it are not dropped.
    dropDataTables(conn, conn.getSchema(), false);
  }

  private static void dropDataTables(Connection conn, String schemaName, boolean onlyExisting)
      throws SQLException {
    List<String> tables = new ArrayList<>();
    tables.add(GRAPH_TABLE);
    for (String[] data : DATA_TABLES) {
      tables.add(data[0]);
    }
    try (Statement stmt = conn.createStatement()) {
      for (String tableName : tables) {
        if (!onlyExisting || tableExists(conn, schemaName, tableName)) {
          stmt.execute("DROP TABLE " + table(schemaName, tableName));
        }
      }
    }
  }

  private static void fillDataTables(Connection conn, String schemaName) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      // All rows are removed first, so graphs that no longer exist drop out of the metadata.
      stmt.execute("DELETE FROM " + table(schemaName, GRAPH_TABLE));
      for (String[] data : DATA_TABLES) {
        stmt.execute("DELETE FROM " + table(schemaName, data[0]));
      }
    }
    List<String[]> graphs = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT OWNER, TABLE_NAME FROM SYS.ALL_TABLES WHERE TABLE_NAME LIKE ?")) {
      // LIKE treats % and _ as wildcards, so the pattern can match more than the literal suffix;
      // endsWith below keeps only exact matches, and the graph name is the table name with the
      // suffix cut off.
      ps.setString(1, "%" + MetadataConnector.ELEM_TABLE_SUFFIX);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String tableName = rs.getString(2);
          if (tableName.endsWith(MetadataConnector.ELEM_TABLE_SUFFIX)) {
            graphs.add(new String[] { rs.getString(1),
                tableName.substring(0, tableName.length() - MetadataConnector.ELEM_TABLE_SUFFIX.length()) });
          }
        }
      }
    }
    for (String[] graph : graphs) {
      try {
        // A failing graph is skipped, but rows fillGraph inserted for it before the failure stay
        // in place.
        fillGraph(conn, schemaName, graph[0], graph[1]);
      } catch (SQLException ex) {
        // A table that only looks like a graph's element table is skipped
        ms_log.debug("Skipping graph " + graph[0] + "." + graph[1] + ": " + ex.getMessage());
      }
    }
  }

  private static void fillGraph(Connection conn, String schemaName, String owner, String graphName)
      throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO " + table(schemaName, GRAPH_TABLE) + " (OWNER, GRAPH_NAME) VALUES (?, ?)")) {
      ps.setString(1, owner);
      ps.setString(2, graphName);
      ps.execute();
    }
    for (String[] data : DATA_TABLES) {
      // For PGM$HAS_VT this inserts (OWNER, GRAPH_NAME, ET_NAME, ET_TYPE) selected as the two
      // bound names plus ET_NAME and ET_TYPE from the graph's element metadata table where ET_TYPE
      // is the vertex type. The casts give the bound names a column type, and DISTINCT collapses
      // repeats, such as a label shared by several element tables, into one row.
      String sql = "INSERT INTO " + table(schemaName, data[0]) + " (OWNER, GRAPH_NAME, " + data[1] + ")"
          + " SELECT DISTINCT CAST(? AS VARCHAR2(128)), CAST(? AS VARCHAR2(128)), " + data[1]
          + " FROM " + table(owner, graphName + data[2]) + (data[3] == null ? "" : " WHERE ET_TYPE = ?");
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        ps.setString(1, owner);
        ps.setString(2, graphName);
        // The third parameter exists only when index 3 names an element type.
        if (data[3] != null) {
          ps.setString(3, data[3]);
        }
        ps.execute();
      }
    }
  }

  private static boolean tableExists(Connection conn, String schemaName, String tableName) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT COUNT(*) FROM SYS.ALL_TABLES WHERE OWNER = ? AND TABLE_NAME = ?")) {
      ps.setString(1, schemaName);
      ps.setString(2, tableName);
      try (ResultSet rs = ps.executeQuery()) {
        // Names are compared exactly as stored in SYS.ALL_TABLES, so the case passed in must
        // match.
        return rs.next() && rs.getInt(1) > 0;
      }
    }
  }

  private static String table(String schemaName, String tableName) {
    return PgqlUtils.escapeAndEnquoteIdentifier(schemaName) + "."
        + PgqlUtils.escapeAndEnquoteIdentifier(tableName);
  }

  private static String getCreateStatement(String schemaName) {
    String s = PgqlUtils.escapeAndEnquoteIdentifier(schemaName) + ".";
    // PGM$PROPERTY is both the PGM_PROPERTY vertex table and the PGM_HAS_PROPERTY edge table: each
    // row is an edge from its label's vertex, keyed by its first three columns, to its own
    // property vertex. PGM$HAS_VT and PGM$HAS_ET link a graph vertex to an element table vertex,
    // and PGM$ELEM_LABEL links an element table to a label.
    return "CREATE PROPERTY GRAPH " + s + GRAPH_NAME + "\n"
        + "VERTEX TABLES (\n"
        + "  " + s + "\"PGM$GRAPH\" AS PGM_GRAPH KEY (OWNER, GRAPH_NAME)\n"
        + "    LABEL PROPERTY_GRAPH PROPERTIES (GRAPH_NAME, OWNER),\n"
        + "  " + s + "\"PGM$ELEM\" AS PGM_ELEM KEY (" + ELEM_KEY + ")\n"
        + "    LABEL ELEMENT_TABLE PROPERTIES (ET_NAME, ET_TYPE, SCHEMA_NAME, TABLE_NAME),\n"
        + "  " + s + "\"PGM$LABEL\" AS PGM_LABEL KEY (" + LABEL_KEY + ")\n"
        + "    LABEL \"LABEL\" PROPERTIES (LABEL_NAME),\n"
        + "  " + s + "\"PGM$PROPERTY\" AS PGM_PROPERTY KEY (" + PROPERTY_KEY + ")\n"
        + "    LABEL \"PROPERTY\" PROPERTIES (PROPERTY_NAME)\n"
        + ")\n"
        + "EDGE TABLES (\n"
        + "  " + s + "\"PGM$HAS_VT\" AS PGM_HAS_VT KEY (" + ELEM_KEY + ")\n"
        + "    SOURCE KEY (OWNER, GRAPH_NAME) REFERENCES PGM_GRAPH (OWNER, GRAPH_NAME)\n"
        + "    DESTINATION KEY (" + ELEM_KEY + ") REFERENCES PGM_ELEM (" + ELEM_KEY + ")\n"
        + "    LABEL HAS_VERTEX_TABLE NO PROPERTIES,\n"
        + "  " + s + "\"PGM$HAS_ET\" AS PGM_HAS_ET KEY (" + ELEM_KEY + ")\n"
        + "    SOURCE KEY (OWNER, GRAPH_NAME) REFERENCES PGM_GRAPH (OWNER, GRAPH_NAME)\n"
        + "    DESTINATION KEY (" + ELEM_KEY + ") REFERENCES PGM_ELEM (" + ELEM_KEY + ")\n"
        + "    LABEL HAS_EDGE_TABLE NO PROPERTIES,\n"
        + "  " + s + "\"PGM$ELEM_LABEL\" AS PGM_HAS_LABEL KEY (" + ELEM_KEY + ", LABEL_NAME)\n"
        + "    SOURCE KEY (" + ELEM_KEY + ") REFERENCES PGM_ELEM (" + ELEM_KEY + ")\n"
        + "    DESTINATION KEY (" + LABEL_KEY + ") REFERENCES PGM_LABEL (" + LABEL_KEY + ")\n"
        + "    LABEL HAS_LABEL NO PROPERTIES,\n"
        + "  " + s + "\"PGM$PROPERTY\" AS PGM_HAS_PROPERTY KEY (" + PROPERTY_KEY + ")\n"
        + "    SOURCE KEY (" + LABEL_KEY + ") REFERENCES PGM_LABEL (" + LABEL_KEY + ")\n"
        + "    DESTINATION KEY (" + PROPERTY_KEY + ") REFERENCES PGM_PROPERTY (" + PROPERTY_KEY + ")\n"
        + "    LABEL HAS_PROPERTY NO PROPERTIES\n"
        + ")\n"
        + "OPTIONS (PG_VIEW)";
  }
}
