/*
 * Loads the property-graph metadata of one graph, identified by name and owner, from the
 * SYS.ALL_PG_* dictionary views through the given JDBC connection. All of the loading happens
 * during construction. Vertex tables are filled first and keyed by the element's object name. Edge
 * tables are then keyed by element name, and the later edge queries only attach ends, key columns
 * and properties to entries already in that map, so the call order in fillEdgeObjects matters.
 * Results stay in four mutable collections that the getters return directly, while the static
 * getGraphNames lists graphs without building an instance.
 */
package oracle.pg.rdbms.sqlpgq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.pgx.graphviz.driver.GraphName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SqlPgqMetadataUtils is a class from which you can retrieve metadata for a given{@code
 * graphName} and {@code graphOwner}. It fills 4 structures which are {@code vertexTables}, {@code
 * edgeTables}, and {@code allVertexProperties} and {@code allEdgeProperties}. For the connection
 * {@code conn}, your user needs access to {@code SYS.ALL_PROPERTY_GRAPHS}, {@code
 * SYS.ALL_PG_ELEMENTS}, {@code SYS.ALL_PG_KEYS}, {@code SYS.ALL_PG_EDGE_RELATIONSHIPS}, {@code
 * SYS.ALL_PG_ELEMENT_LABELS}, {@code SYS.ALL_PG_LABEL_PROPERTIES} and {@code
 * SYS.ALL_PG_PROP_DEFINITIONS}.
 */

class SqlPgqMetadataUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SqlPgqMetadataUtils.class);
    private final String graphName;
    private final String graphOwner;
    private final Connection conn;
    /**
     * Names of every vertex property seen across all vertex labels of the graph, with each name
     * held once; filled by fillVertexObjects.
     */
    private Set<String> allVertexProperties = new HashSet<>();
    private Set<String> allEdgeProperties = new HashSet<>();
    /**
     * Keyed by the edge element name, unlike vertexTables, which is keyed by the underlying object
     * name; fetchSourceAndDestinationTableAndColumnNames, fetchEdgeColumnsIds and
     * fetchEdgeProperties all look entries up by element name.
     */
    private Map<String, EdgeTable> edgeTables = new HashMap<>();
    /**
     * Keyed by the vertex element's object name, which is the same column stored as an edge's
     * source or destination table, so an edge end can be looked up here.
     */
    private Map<String, VertexTable> vertexTables = new HashMap<>();

    /**
     * Every query runs from here, so a failing query makes construction throw SQLException, and a
     * built instance already holds the full metadata.
     */
    public SqlPgqMetadataUtils(String graphName, String graphOwner, Connection conn) throws SQLException {
        this.graphName = graphName;
        this.graphOwner = graphOwner;
        this.conn = conn;
        fillMetadata();
    }

    /**
     * Fills all information about this graph
     */
    private void fillMetadata() throws SQLException {

        // The two loaders fill separate maps; fillEdgeObjects runs its own follow-up queries only
        // after its map is complete.
        fillVertexObjects();
        fillEdgeObjects();
    }

    /**
     * Fetch column IDs for every vertex table
     */
    private void fetchVertexColumnsIds() throws SQLException {
        // Keys are matched to the element of the same owner, graph and element name.
        try (PreparedStatement preparedStatement = conn.prepareStatement("SELECT ELEMENTS.OBJECT_NAME, KEYS.COLUMN_NAME, "
                + "ELEMENTS.ELEMENT_NAME FROM SYS.ALL_PG_KEYS KEYS INNER JOIN SYS.ALL_PG_ELEMENTS ELEMENTS ON "
                + "ELEMENTS.ELEMENT_NAME = KEYS.ELEMENT_NAME WHERE ELEMENT_KIND = ? AND KEYS.GRAPH_NAME = ? AND " + "ELEMENTS.OWNER = ?"
                + " AND ( ELEMENTS.OWNER = KEYS.OWNER AND ELEMENTS.GRAPH_NAME = KEYS.GRAPH_NAME )")) {
            preparedStatement.setString(1, "VERTEX");
            preparedStatement.setString(2, graphName);
            preparedStatement.setString(3, graphOwner);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    String columnName = rs.getString(2);
                    if (tableName != null && columnName != null) {
                        LOG.debug("Column ID name {} for table {}", columnName, tableName);
                        // Column 1 is the object name, matching how fillVertexObjects keys
                        // vertexTables; keys for objects not loaded there are dropped, so this
                        // must run after the vertex map is filled.
                        VertexTable vertexTable = vertexTables.get(tableName);
                        if (vertexTable != null) {
                            // A composite key yields one row per key column, and each row adds its
                            // column here.
                            vertexTable.getColumnIds().add(columnName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetch column IDs for every edge table
     */
    private void fetchEdgeColumnsIds() throws SQLException {
        try (PreparedStatement preparedStatement = conn.prepareStatement("SELECT ELEMENTS.OBJECT_NAME, KEYS.COLUMN_NAME, "
                + "ELEMENTS.ELEMENT_NAME FROM SYS.ALL_PG_KEYS KEYS INNER JOIN SYS.ALL_PG_ELEMENTS ELEMENTS ON "
                + "ELEMENTS.ELEMENT_NAME = KEYS.ELEMENT_NAME WHERE ELEMENT_KIND = ? AND KEYS.GRAPH_NAME = ? AND " + "ELEMENTS.OWNER = ?"
                + " AND ( ELEMENTS.OWNER = KEYS.OWNER AND ELEMENTS.GRAPH_NAME = KEYS.GRAPH_NAME )")) {
            preparedStatement.setString(1, "EDGE");
            preparedStatement.setString(2, graphName);
            preparedStatement.setString(3, graphOwner);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    // Edges are matched by element name (column 3), not object name as for
                    // vertices, because edgeTables is keyed by element name.
                    String tableAlias = rs.getString(3);
                    String columnName = rs.getString(2);
                    // The key check drops key rows of elements that fillEdgeObjects did not load.
                    if (tableAlias != null && columnName != null && edgeTables.keySet().contains(tableAlias)) {
                        edgeTables.get(tableAlias).getColumnIds().add(columnName);
                    }
                }
            }
        }
    }

    /**
     * Fetch vertex tables, labels, columns and table names for every vertex label
     */
    private void fillVertexObjects() throws SQLException {

        // Returns one row per vertex element, label and label property, joined with its property
        // definition; for example, an element P on object PERSONS with label PERSON and properties
        // NAME and AGE gives two rows that both land in the one vertexTables entry under PERSONS.
        try (PreparedStatement preparedStatement = conn.prepareStatement("SELECT ELEM_LABELS.ELEMENT_NAME, ELEM_LABELS.LABEL_NAME, "
                + "ELEMENTS.OBJECT_NAME, LABEL_PROPERTIES.PROPERTY_NAME, PROP_DEFINITIONS.COLUMN_EXPR FROM "
                + "SYS.ALL_PG_ELEMENTS ELEMENTS INNER JOIN SYS.ALL_PG_ELEMENT_LABELS ELEM_LABELS ON "
                + "ELEMENTS.ELEMENT_NAME = ELEM_LABELS.ELEMENT_NAME INNER JOIN SYS.ALL_PG_LABEL_PROPERTIES "
                + "LABEL_PROPERTIES ON ELEM_LABELS.LABEL_NAME = LABEL_PROPERTIES.LABEL_NAME INNER JOIN "
                + "SYS.ALL_PG_PROP_DEFINITIONS PROP_DEFINITIONS ON PROP_DEFINITIONS.PROPERTY_NAME = "
                + "LABEL_PROPERTIES.PROPERTY_NAME WHERE ELEMENTS.ELEMENT_KIND = 'VERTEX' AND "
                + "ELEMENTS.GRAPH_NAME = ? AND ELEMENTS.OWNER = ? AND ( ELEMENTS.OWNER = ELEM_LABELS.OWNER "
                + "AND ELEMENTS.GRAPH_NAME = ELEM_LABELS.GRAPH_NAME AND ELEMENTS.ELEMENT_NAME = "
                + "ELEM_LABELS.ELEMENT_NAME ) AND ( ELEM_LABELS.OWNER = LABEL_PROPERTIES.OWNER AND "
                + "ELEM_LABELS.GRAPH_NAME = LABEL_PROPERTIES.GRAPH_NAME) AND ( ELEMENTS.OWNER = "
                + "PROP_DEFINITIONS.OWNER AND ELEMENTS.GRAPH_NAME = PROP_DEFINITIONS.GRAPH_NAME AND "
                + "ELEMENTS.ELEMENT_NAME = PROP_DEFINITIONS.ELEMENT_NAME )")) {
            preparedStatement.setString(1, graphName);
            preparedStatement.setString(2, graphOwner);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    String tableAlias = rs.getString(1);
                    String labelName = rs.getString(2);
                    String objectName = rs.getString(3);
                    String property = rs.getString(4);
                    String columnExpression = rs.getString(5);
                    // Rows missing the alias, label, property or object name are skipped; a null
                    // column expression alone is allowed and just leaves the property without one.
                    if (tableAlias != null && labelName != null && property != null && objectName != null) {
                        LOG.debug("Property {} for label {}", property, labelName);
                        SqlPgqProperty sqlPgqProperty = new SqlPgqProperty(property);
                        if (columnExpression != null) {
                            sqlPgqProperty.setColumnExpression(columnExpression);
                        }
                        // Because the entry is keyed by object name, when several rows or labels
                        // share an object, the first row's label and alias create the VertexTable,
                        // and later rows only contribute properties.
                        VertexTable vertexTable = vertexTables.get(objectName);
                        if (vertexTable != null) {
                            Set<SqlPgqProperty> properties = vertexTable.getProperties();
                            // A property is added only when no equal one is present, so repeated
                            // rows for the same property do not duplicate it.
                            if (!properties.contains(sqlPgqProperty)) {
                                properties.add(sqlPgqProperty);
                            }
                        } else {
                            VertexTable newVertexTable = new VertexTable(labelName, tableAlias);
                            newVertexTable.getProperties().add(sqlPgqProperty);
                            vertexTables.put(objectName, newVertexTable);
                        }
                        // Collected across all vertex tables, whichever entry the row belongs to.
                        allVertexProperties.add(property);
                    }
                }
            }
        }
        // Key columns are attached only to entries created by the loop above, so this call has to
        // follow it.
        fetchVertexColumnsIds();
    }

    /**
     * Fetch source and destination column names and table names for every edge
     */
    private void fetchSourceAndDestinationTableAndColumnNames() throws SQLException {
        // Relationships and their vertex elements are taken from this graph of this owner only.
        try (PreparedStatement preparedStatement = conn.prepareStatement("SELECT EDGE_TAB_NAME, EDGE_END, EDGE_COL_NAME, "
                + "VERTEX_COL_NAME, ELEMENTS.OBJECT_NAME FROM SYS.ALL_PG_EDGE_RELATIONSHIPS "
                + "RELATIONSHIPS INNER JOIN SYS.ALL_PG_ELEMENTS ELEMENTS ON "
                + "RELATIONSHIPS.VERTEX_TAB_NAME = ELEMENTS.ELEMENT_NAME WHERE "
                + "RELATIONSHIPS.GRAPH_NAME = ? AND RELATIONSHIPS.OWNER = ? AND ( RELATIONSHIPS.OWNER = "
                + "ELEMENTS.OWNER AND RELATIONSHIPS.GRAPH_NAME = ELEMENTS.GRAPH_NAME )")) {
            preparedStatement.setString(1, graphName);
            preparedStatement.setString(2, graphOwner);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    String edgeTableName = rs.getString(1);
                    // EDGE_END tells which end of the edge the row describes.
                    String type = rs.getString(2);
                    String edgeColumnName = rs.getString(3);
                    String vertexColumnName = rs.getString(4);
                    String tableName = rs.getString(5);

                    EdgeTable edgeTable = edgeTables.get(edgeTableName);
                    // skip edges that fillEdgeObjects did not load
                    if (edgeTable == null) {
                        continue;
                    }
                    // Any value other than SOURCE is treated as the destination end. Each end
                    // stores the vertex key column, the vertex object name (matching vertexTables
                    // keys) and the edge's own referencing column, and a later row for the same
                    // end overwrites the earlier one.
                    if ("SOURCE".equals(type)) {
                        edgeTable.setVertexSourceId(vertexColumnName);
                        edgeTable.setVertexSourceTable(tableName);
                        edgeTable.setEdgeColumnNameSource(edgeColumnName);
                    } else {
                        edgeTable.setVertexDestinationId(vertexColumnName);
                        edgeTable.setVertexDestinationTable(tableName);
                        edgeTable.setEdgeColumnNameDestination(edgeColumnName);
                    }
                    // Puts back the same object already in the map; the setters above have already
                    // changed it in place.
                    edgeTables.put(edgeTableName, edgeTable);
                }
            }
        }
    }

    /**
     * Fetch properties for every edge
     */
    private void fetchEdgeProperties() throws SQLException {
        // DISTINCT collapses duplicates when several labels of one element share a property, so
        // each element and property pair arrives once.
        try (PreparedStatement preparedStatement = conn.prepareStatement("SELECT DISTINCT ELEMENT_LABELS.ELEMENT_NAME, "
                + "LABEL_PROPERTIES.PROPERTY_NAME FROM SYS.ALL_PG_ELEMENTS ELEMENTS INNER JOIN " + "SYS.ALL_PG_ELEMENT_LABELS ELEMENT_LABELS ON "
                + "ELEMENTS.ELEMENT_NAME = ELEMENT_LABELS.ELEMENT_NAME INNER JOIN "
                + "SYS.ALL_PG_LABEL_PROPERTIES LABEL_PROPERTIES ON "
                + "ELEMENT_LABELS.LABEL_NAME = LABEL_PROPERTIES.LABEL_NAME WHERE "
                + "ELEMENTS.ELEMENT_KIND = 'EDGE' AND ELEMENTS.GRAPH_NAME = ? AND ELEMENTS.OWNER = ? AND ( "
                + "ELEMENTS.OWNER = ELEMENT_LABELS.OWNER AND ELEMENTS.GRAPH_NAME = ELEMENT_LABELS.GRAPH_NAME ) "
                + "AND ( ELEMENT_LABELS.OWNER = LABEL_PROPERTIES.OWNER AND ELEMENT_LABELS.GRAPH_NAME = "
                + "LABEL_PROPERTIES.GRAPH_NAME )")) {
            preparedStatement.setString(1, graphName);
            preparedStatement.setString(2, graphOwner);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    String edgeTableName = rs.getString(1);
                    String property = rs.getString(2);

                    EdgeTable edgeTable = edgeTables.get(edgeTableName);
                    // fillEdgeObjects loaded every labelled edge element of this graph and owner,
                    // so each element returned here has its entry.
                    edgeTable.addProperty(property);
                    // Gathers edge property names over all edges, holding each name once.
                    allEdgeProperties.add(property);
                }
            }
        }
    }

    /**
     * Fetch edge tables and labels and their associated vertex tables, columns and properties.
     */
    private void fillEdgeObjects() throws SQLException {

        // Elements and labels are taken from this graph of this owner, whoever owns the tables.
        try (PreparedStatement preparedStatement = conn.prepareStatement("SELECT ELEMENTS.ELEMENT_NAME, ELEMENTS.OBJECT_NAME, LABEL_NAME FROM "
                + "SYS.ALL_PG_ELEMENTS ELEMENTS INNER JOIN SYS.ALL_PG_ELEMENT_LABELS ELEMENTS_LABELS ON "
                + "ELEMENTS.ELEMENT_NAME = ELEMENTS_LABELS.ELEMENT_NAME WHERE "
                + "ELEMENTS.ELEMENT_KIND = 'EDGE' AND ELEMENTS_LABELS.GRAPH_NAME = ? AND ELEMENTS.OWNER = ? AND ( "
                + "ELEMENTS.OWNER = ELEMENTS_LABELS.OWNER AND ELEMENTS.GRAPH_NAME = ELEMENTS_LABELS.GRAPH_NAME )")) {
            preparedStatement.setString(1, graphName);
            preparedStatement.setString(2, graphOwner);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    String edgeTableAlias = rs.getString(1);
                    String edgeTableName = rs.getString(2);
                    String edgeLabelName = rs.getString(3);

                    // An element with several labels yields several rows, and each row replaces
                    // the entry with a new EdgeTable, so only the label of the last row returned
                    // remains.
                    EdgeTable edgeTable = new EdgeTable(edgeTableName, edgeLabelName);
                    edgeTables.put(edgeTableAlias, edgeTable);
                }
            }
        }
        // These run after the map is complete because each only updates existing entries; run
        // earlier, they would attach data to EdgeTable objects that the loop above later replaces.
        fetchSourceAndDestinationTableAndColumnNames();
        fetchEdgeColumnsIds();
        fetchEdgeProperties();
    }

    /**
     * Returns a list of all loaded SqlPgq graphs given a {@code conn}
     */
    public static Set<GraphName> getGraphNames(Connection conn) throws SQLException {

        final Set<GraphName> pgSqlNames = new HashSet<>();
        // Reads every graph visible to the connection's user in SYS.ALL_PROPERTY_GRAPHS, with no
        // owner filter; rows with a null owner or graph name are skipped.
        try (PreparedStatement preparedStatement = conn.prepareStatement("SELECT OWNER, GRAPH_NAME FROM SYS.ALL_PROPERTY_GRAPHS");
                ResultSet rs = preparedStatement.executeQuery()) {
            while (rs.next()) {
                String schema = rs.getString(1);
                String graphName = rs.getString(2);
                if (graphName != null && schema != null) {
                    GraphName graphNameObject = new GraphName(schema, graphName);
                    // Duplicates are skipped as far as GraphName's equals and hashCode treat two
                    // names as equal.
                    if (!pgSqlNames.contains(graphNameObject)) {
                        LOG.debug("Graph added to the list: {}", graphNameObject.toString());
                        pgSqlNames.add(graphNameObject);
                    }
                }
            }
            // Returned inside the try, so the statement and result set are closed before the
            // caller gets the set.
            return pgSqlNames;
        }
    }

    /**
     * Returns the live map, not a copy, so a caller's changes are seen by every other user of this
     * instance; the other getters do the same.
     */
    public Map<String, VertexTable> getVertexTables() {
        return vertexTables;
    }

    public Set<String> getAllVertexProperties() {
        return allVertexProperties;
    }

    public Map<String, EdgeTable> getEdgeTables() {
        return edgeTables;
    }

    public Set<String> getAllEdgeProperties() {
        return allEdgeProperties;
    }
}
