package oracle.pg.rdbms.sqlpgq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQL text for the SQL/PGQ visualization: counting and sampling the user's query, the view and
 * materialized view over it, and the vertex and edge queries run against the materialized view.
 *
 * A vertex id in the graph is "ELEMENT:key" (key values joined by ','), built alike for a vertex
 * and for an edge end, so the graph builder can join edges to their vertices. The statements are
 * run through Statement.execute or without binds, so the few values they hold are quoted literals.
 */
final class SqlPgqQueryGenerator {

  private SqlPgqQueryGenerator() {
  }

  static String generateSelectQueryAgainstOriginalResultSet(SqlPgqMetadata m) {
    // The user's query becomes a subquery, so it must be one SELECT with no trailing semicolon.
    // This only checks whether a first row exists.
    return "SELECT * FROM (" + m.getOriginalQuery() + ") FETCH FIRST 1 ROWS ONLY";
  }

  static String generateCountQuery(SqlPgqMetadata m) {
    return "SELECT COUNT(*) FROM (" + m.getOriginalQuery() + ")";
  }

  static String generateCreateViewStatement(SqlPgqMetadata m) {
    // The view holds the user's query verbatim. The materialized view below is built from the
    // view, not from the query.
    return "CREATE VIEW " + quote(m.getViewName()) + " AS " + m.getOriginalQuery();
  }

  static String generateCreateMaterializedView(SqlPgqMetadata m) {
    return "CREATE MATERIALIZED VIEW " + quote(m.getMaterializedViewName()) + " AS SELECT * FROM "
        + quote(m.getViewName());
  }

  static String generateCheckIfMaterializedViewExists(SqlPgqMetadata m) {
    // MVIEW_NAME is compared as stored, while quote() keeps the name's case, so the name must
    // already be in the case the dictionary holds.
    return "SELECT COUNT(*) FROM USER_MVIEWS WHERE MVIEW_NAME = " + literal(m.getMaterializedViewName());
  }

  static String dropMaterializedView(SqlPgqMetadata m) {
    return "DROP MATERIALIZED VIEW " + quote(m.getMaterializedViewName());
  }

  static String dropView(SqlPgqMetadata m) {
    return "DROP VIEW " + quote(m.getViewName());
  }

  /**
   * One row per vertex of every vertex table that the column {@code columnName} of the materialized
   * view refers to: the vertex id, its label and every vertex property (NULL where the table lacks
   * it).
   */
  static String generateVertexQuery(String columnName, SqlPgqMetadata m) {
    // M is the alias of the materialized view in every WHERE clause built below.
    String column = "M." + quote(columnName);
    List<String> branches = new ArrayList<>();
    for (Map.Entry<String, VertexTable> entry : m.getVertexTables().entrySet()) {
      VertexTable vertexTable = entry.getValue();
      List<String> inner = new ArrayList<>();
      List<String> ids = new ArrayList<>();
      StringBuilder match = new StringBuilder(elementMatch(column, vertexTable.getTableAlias()));
      List<String> keys = vertexTable.getColumnIds();
      for (int i = 0; i < keys.size(); i++) {
        // Key columns are renamed $K0, $K1, ... so the outer select can refer to them whatever
        // their names are.
        inner.add(quote(keys.get(i)) + " AS " + quote("$K" + i));
        ids.add("TO_CHAR(T." + quote("$K" + i) + ")");
        match.append(keyMatch(column, keys.get(i), "T." + quote("$K" + i)));
      }
      Map<String, String> propertyColumns = new HashMap<>();
      for (SqlPgqProperty property : vertexTable.getProperties()) {
        // The properties form a set unique by name, so the map size gives $P0, $P1, ... without
        // clashes.
        String alias = "$P" + propertyColumns.size();
        // A property with no column expression is read from the column of its own name.
        String expression = property.getColumnExpression() == null ? quote(property.getName())
            : property.getColumnExpression();
        inner.add(expression + " AS " + quote(alias));
        propertyColumns.put(property.getName(), "T." + quote(alias));
      }
      // For element P with keys 1 and 7 this builds 'P:' || TO_CHAR(..) || ',' || TO_CHAR(..),
      // which gives P:1,7. With no keys the id is just P:.
      String id = literal(vertexTable.getTableAlias() + ":")
          + (ids.isEmpty() ? "" : " || " + String.join(" || ',' || ", ids));
      // Every branch lists all vertex properties of the graph in the same order, because UNION ALL
      // needs equal column lists. Properties a table lacks are NULL.
      branches.add("SELECT " + id + " AS " + quote(columnName) + ", " + literal(vertexTable.getLabel())
          + " AS \"label\"" + propertyList(m.getAllVertexProperties(), propertyColumns) + " FROM (SELECT "
          + String.join(", ", inner) + " FROM " + quote(m.getGraphSchemaName()) + "." + quote(entry.getKey())
          + ") T WHERE EXISTS (SELECT 1 FROM " + quote(m.getMaterializedViewName()) + " M WHERE " + match + ")");
    }
    return String.join(" UNION ALL ", branches);
  }

  /**
   * One row per edge that the column {@code columnName} of the materialized view holds: the edge id
   * as stored there, the ids of its source and destination vertices, its label and every edge
   * property (NULL where the table lacks it).
   */
  static String generateEdgeQuery(String columnName, SqlPgqMetadata m) {
    String column = "M." + quote(columnName);
    List<String> branches = new ArrayList<>();
    for (Map.Entry<String, EdgeTable> entry : m.getEdgeTables().entrySet()) {
      EdgeTable edgeTable = entry.getValue();
      // Edge branches match ELEM_TABLE against the edge-map key, while vertex branches match it
      // against the table alias.
      StringBuilder match = new StringBuilder(elementMatch(column, entry.getKey()));
      for (String key : edgeTable.getColumnIds()) {
        match.append(keyMatch(column, key, "T." + quote(key)));
      }
      Map<String, String> propertyColumns = new HashMap<>();
      // Edge properties are read from columns of the same name; no column expression is used here.
      edgeTable.getProperties().forEach(property -> propertyColumns.put(property, "T." + quote(property)));
      // The edge id is the materialized-view value itself, not rebuilt like a vertex id. The join
      // yields one row per matching view row, so an edge named in several rows appears that many
      // times.
      branches.add("SELECT " + column + " AS " + quote(columnName) + ", "
          + endId(m, edgeTable.getVertexSourceTable(), edgeTable.getEdgeColumnNameSource()) + " AS \"srcid\", "
          + endId(m, edgeTable.getVertexDestinationTable(), edgeTable.getEdgeColumnNameDestination())
          + " AS \"dstid\", " + literal(edgeTable.getLabel()) + " AS \"label\""
          + propertyList(m.getAllEdgeProperties(), propertyColumns) + " FROM "
          + quote(m.getMaterializedViewName()) + " M, " + quote(m.getGraphSchemaName()) + "."
          + quote(edgeTable.getObjectName()) + " T WHERE " + match);
    }
    return String.join(" UNION ALL ", branches);
  }

  /**
   * The id of the vertex an edge column points to; vertex tables are keyed by their object name.
   */
  private static String endId(SqlPgqMetadata m, String vertexObjectName, String edgeColumn) {
    if (edgeColumn == null) {
      return "NULL";
    }
    VertexTable vertexTable = m.getVertexTables().get(vertexObjectName);
    // A vertex table outside the map still gets an id, prefixed with its object name instead of an
    // alias.
    String element = vertexTable == null ? vertexObjectName : vertexTable.getTableAlias();
    // Only the one referenced column is used, so this id can equal a vertex id only for one-column
    // keys: P:1, never P:1,7.
    return literal(element + ":") + " || TO_CHAR(T." + quote(edgeColumn) + ")";
  }

  private static String propertyList(Set<String> allProperties, Map<String, String> columns) {
    StringBuilder list = new StringBuilder();
    for (String property : allProperties) {
      String column = columns.get(property);
      // TO_CHAR gives every property column one type across all UNION ALL branches.
      list.append(", ").append(column == null ? "NULL" : "TO_CHAR(" + column + ")").append(" AS ")
          .append(quote(property));
    }
    return list.toString();
  }

  private static String elementMatch(String idColumn, String element) {
    return "JSON_VALUE(" + idColumn + ", '$.ELEM_TABLE') = " + literal(element);
  }

  private static String keyMatch(String idColumn, String key, String tableColumn) {
    return " AND JSON_VALUE(" + idColumn + ", " + literal("$.KEY_VALUE.\"" + key + "\"") + ") = TO_CHAR("
        + tableColumn + ")";
  }

  private static String quote(String identifier) {
    // Doubling an embedded quote keeps it inside the identifier. Quoted names are case-sensitive.
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  private static String literal(String value) {
    // Doubling an embedded apostrophe keeps it inside the literal.
    return "'" + value.replace("'", "''") + "'";
  }
}
