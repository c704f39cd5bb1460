/*
 * Completes and checks a parsed CREATE PROPERTY GRAPH statement against the database catalog,
 * changing the CreatePropertyGraph in place. expand fills missing schema names from the
 * connection, then runs every vertex table and edge table through expandElementTable. That method
 * checks the table exists, takes its primary key when no key was given, and expands or verifies
 * label properties. Edge tables also go through expandEdgeTable, which derives missing source and
 * destination keys from foreign keys, checks that paired keys have equal column counts and
 * compares the catalog types of paired columns. Each failed check throws PgqlToSqlException, so
 * the first problem found stops the expansion.
 */
package oracle.pg.rdbms.pgql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class PgqlCpgRdbmsExpander {

  private final PgqlConnection pgqlConn;
  /**
   * When true, a graph with no vertex tables is rejected, and an edge table with no foreign key to
   * its vertex table cannot fall back to its own key.
   */
  private final boolean forPgView;
  
  private PgqlCpgRdbmsExpander(PgqlConnection pgqlConn,
      boolean forPgView) {
    this.pgqlConn = pgqlConn;
    this.forPgView = forPgView;
  }

  public static PgqlCpgRdbmsExpander getPgqlCpgRdbmsExpander(PgqlConnection pgqlConn,
      boolean forPgView) {
    return new PgqlCpgRdbmsExpander(pgqlConn, forPgView);
  }

  public void expand(CreatePropertyGraph cpg) throws SQLException {
    // The graph name, like each table name below, takes the connection's schema (the one set on
    // it, or else the session schema) when the statement gives none.
    if (cpg.getGraphName().getSchemaName() == null)
      cpg.getGraphName().setSchemaName(pgqlConn.getSchema());
    if (forPgView && cpg.getVertexTables().size() == 0)
      throw new PgqlToSqlException("At least one vertex table should be specified to create PG view");
    // All vertex tables are expanded before any edge table; expandEdgeTable reads a referenced
    // vertex table's key whenever the statement gives no vertex key.
    for (VertexTable vt : cpg.getVertexTables())
      expandElementTable(vt, "vertex");
    // expandElementTable runs first for an edge table, so its own key is already set when
    // getForeignKey may reuse it.
    for (EdgeTable et : cpg.getEdgeTables()) {
      expandElementTable(et, "edge");
      expandEdgeTable(et);
    }
  }

  public void expandElementTable(ElementTable et, String tableType) {
    //check existence of element table
    SchemaQualifiedName tableName = et.getTableName();
    if (tableName.getSchemaName() == null)
      tableName.setSchemaName(pgqlConn.getSchema());
    // The schema is filled in before this existence check, which needs it.
    if (!PgqlCreatePgUtils.existsTableOrView(
        pgqlConn, tableName.getSchemaName(), tableName.getName()))
      throwTableError(et, tableType, "does not exist");
    //set or verify key for this table
    if (et.getKey() == null) {
      List<String> key = PgqlCreatePgUtils.getPrimaryKey(pgqlConn, et);
      if (key != null)
        et.setKey(new Key(key));
      else
        throwTableError(et, tableType, 
          "does not have a primary key, please provide one");
    } else
      verifyKeyColumnsExist(et.getKey(), et, tableType, "table");
    //check or extend label properties
    for (Label l : et.getLabels())
      expandLabel(l, et, tableType);
  }

  public void expandEdgeTable(EdgeTable et) throws SQLException {
    //set or verify vertex keys
    if (et.getEdgeSourceKey() == null) {
      Pair<Key, Key> srcForeignKeys 
        = getForeignKey(et, et.getSourceVertexTable());
      et.setEdgeSourceKey(srcForeignKeys.first);
      et.setSourceVertexKey(srcForeignKeys.second);
    }
    else
      verifyKeyColumnsExist(et.getEdgeSourceKey(), et, "edge", "source");
    // When only the edge side was given, the vertex side defaults to the vertex table's key.
    if (et.getSourceVertexKey() == null)
      et.setSourceVertexKey(et.getSourceVertexTable().getKey());
    else 
      verifyKeyColumnsExist(et.getSourceVertexKey(), 
        et.getSourceVertexTable(), "vertex", "source");
    // The counts must agree because verifyKeyColumnsTypes pairs columns by position; a two-column
    // edge key that references a one-column vertex key throws here, before any type lookup.
    if (et.getEdgeSourceKey().getColumnNames().size() != 
            et.getSourceVertexKey().getColumnNames().size())
      throw new PgqlToSqlException("In edge provider " 
        + et.getTableAlias() 
        + ", the edge source key and referenced vertex key do not have" 
        + " matching number of columns");
    // The destination side follows the same steps as the source side.
    if (et.getEdgeDestinationKey() == null) {
      Pair<Key, Key> dstForeignKey 
        = getForeignKey(et, et.getDestinationVertexTable());
      et.setEdgeDestinationKey(dstForeignKey.first);
      et.setDestinationVertexKey(dstForeignKey.second);
    }
    else
      verifyKeyColumnsExist(et.getEdgeDestinationKey(),
        et, "edge", "destination");
    if (et.getDestinationVertexKey() == null)
      et.setDestinationVertexKey(et.getDestinationVertexTable().getKey());
    else
      verifyKeyColumnsExist(et.getDestinationVertexKey(), 
        et.getDestinationVertexTable(), "vertex", "destination");
    if (et.getEdgeDestinationKey().getColumnNames().size() != 
            et.getDestinationVertexKey().getColumnNames().size())
      throw new PgqlToSqlException("In edge provider " 
        + et.getTableAlias() 
        + ", the edge destination key and referenced vertex key do not have" 
        + " matching number of columns");
    //verify matching  data type between pairs of columns (key-vertexKey)
    //in src keys and dst keys
    try (PreparedStatement ps 
        = pgqlConn.getJdbcConnection().prepareStatement(
          "select data_type, data_length\n"+
          "from sys.all_tab_columns atc\n"+
          "where atc.owner = ?\n"+
          "  and atc.table_name = ?\n"+
          "  and atc.column_name = ?")) {
      // One prepared statement on sys.all_tab_columns, selecting type and length for an owner,
      // table and column, serves every comparison and is closed by try-with-resources. A
      // SQLException surfaces as PgqlToSqlException carrying only its message.
      verifyKeyColumnsTypes(ps,
        et.getEdgeSourceKey(), et.getSourceVertexKey(),
        et, et.getSourceVertexTable(), "source");
      verifyKeyColumnsTypes(ps,
        et.getEdgeDestinationKey(), et.getDestinationVertexKey(),
        et, et.getDestinationVertexTable(), "destination");
    } catch (SQLException e) {
      throw new PgqlToSqlException(e.getMessage());
    } 
  }

  /**
   * Looks up the foreign keys from the edge table to the vertex table and returns the edge columns
   * first and the referenced vertex columns second. Exactly one foreign key is required, and two
   * or more throw as ambiguous.
   */
  private Pair<Key, Key> getForeignKey(EdgeTable et, VertexTable vt) {
    SchemaQualifiedName etName = et.getTableName();
    SchemaQualifiedName vtName = vt.getTableName();
    List<Pair<List<String>, List<String>>> foreignKeys 
      = PgqlCreatePgUtils.getForeignKeys(pgqlConn, et, vt);
    if (foreignKeys == null || foreignKeys.isEmpty()) {
      // When the edge table is the same table as the vertex table and has no foreign key to it,
      // the edge's own key serves as both the edge key and the vertex key. For a table T used as
      // both, the pair is (key of T, key of T). PG views do not allow this.
      if (!forPgView && etName.equals(vtName) && et.getKey() != null) {
        //vertical edge case
        return new Pair<Key, Key>(et.getKey(), et.getKey());
      }
      else
        throwTableError(et, "edge", "does not have a key referencing " 
          + vtName + ", please provide one");
    }
    else if (foreignKeys.size() > 1)
      throw new PgqlToSqlException("Ambiguous key for edge provider "
          + et.getTableAlias()
          + ". Edge table "
          + etName + " has several columns referencing " + vtName
          + ", please specify a key");
    // throwTableError always throws, so this line is reached only when exactly one foreign key was
    // found.
    return new Pair<Key, Key>(
             new Key(foreignKeys.get(0).first), 
             new Key(foreignKeys.get(0).second));
  }

  /**
   * When the label takes all columns, the catalog column list minus the excluded names becomes an
   * explicit property list, each property referencing its column under the same name. Both
   * all-columns flags are then cleared, so the label reads as an explicit list from then on.
   * Otherwise every column referenced in each property expression must exist.
   */
  private void expandLabel(Label l, ElementTable et, String tableType) {
    SchemaQualifiedName tableName = et.getTableName();
    if (l.isPropertiesAreAllColumns()) {
      List<String> columns 
        = PgqlCreatePgUtils.getColumns(pgqlConn, tableName.getSchemaName(), 
            tableName.getName());
      List<Property> properties 
        = new ArrayList<>();
      for (String col : columns) {
        // The exclusion test is an exact, case-sensitive string match against the catalog column
        // names.
        if (l.getPropertiesAreAllColumnsExcept() != null && 
            l.getPropertiesAreAllColumnsExcept().contains(col))
          continue;
        else {
          properties.add(
             new Property(
                new QueryExpression.VarRef(
                   new ExpAsVar(
                      new QueryExpression.Constant.ConstString(col), 
                      col, true)), 
                col));
        }
      }
      l.setProperties(properties);
      l.setPropertiesAreAllColumns(false);
      l.setPropertiesAreAllColumnsExcept(null);
    } else {
      for (Property property : l.getProperties()) {
        QueryExpression qe = property.getValueExpression();
        verifyNestedColumnNames(qe, et, tableType);
      }
    }
  }

  /**
   * The overridden visit checks each VarRef the visitor reaches, taking the variable name as a
   * column of the element table.
   */
  private void verifyNestedColumnNames(QueryExpression exp, ElementTable et,
      String tableType) {
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryExpression.VarRef qe) {
        String columnName = qe.getVariable().getName();
        verifyColumnExists(columnName, et, tableType, "property");
      }
    });
  }

  /**
   * keyType only shapes the error text: "source" gives a message such as "does not have a source
   * key column X".
   */
  private void verifyKeyColumnsExist(Key key, ElementTable et,
      String tableType, String keyType) {
    for (String column : key.getColumnNames())
      verifyColumnExists(column, et, tableType, keyType + " key");
  }
  
  private void verifyColumnExists(String column, 
      ElementTable et, String tableType, String columnType) {
    SchemaQualifiedName tableName  = et.getTableName();
    if (!PgqlCreatePgUtils.existsColumn(pgqlConn, 
        tableName.getSchemaName(), tableName.getName(), column))
      throwTableError(et, tableType, "does not have a "
          + columnType + " column " + column);
  }

  /**
   * Always throws. The message reads like "In edge provider E, table T does not exist", where E is
   * the alias and T is the table name as printed.
   */
  private void throwTableError(ElementTable et, String tableType, 
      String errorMessage) {
    throw new PgqlToSqlException("In " + tableType + " provider "
        + et.getTableAlias() + ", table " 
        + et.getTableName() + " " + errorMessage);
  }

  /**
   * Pairs the i-th edge key column with the i-th vertex key column, which relies on the
   * column-count check in expandEdgeTable.
   */
  private void verifyKeyColumnsTypes(PreparedStatement ps, 
      Key edgeKey, Key vertexKey, ElementTable et, 
      ElementTable vt, String keyType) throws SQLException {
    int columnNumber = 0;
    for (String column : edgeKey.getColumnNames())
      verifyColumnsType(ps, et, vt, column, 
        vertexKey.getColumnNames().get(columnNumber++), keyType);
  }

  /**
   * Looks up the type once for each column of the pair and compares the two results with equals.
   * Any difference rejects the edge table, naming both columns and the edge table by its bare
   * table name rather than its alias.
   */
  private void verifyColumnsType(PreparedStatement ps,
      ElementTable et, ElementTable vt, 
      String edgeKeyColumn, String vertexKeyColumn,
      String keyType) throws SQLException {
    String tableSchema1 = et.getTableName().getSchemaName();
    String tableName1 = et.getTableName().getName();
    String tableSchema2 = vt.getTableName().getSchemaName();
    String tableName2 = vt.getTableName().getName();
    if (!PgqlCreatePgVerifier.getColumnType(
          ps, tableSchema1, tableName1, edgeKeyColumn).equals(
        PgqlCreatePgVerifier.getColumnType(
          ps, tableSchema2, tableName2, vertexKeyColumn)))
      throw new PgqlToSqlException("In edge provider " + tableName1
        + ", the " + keyType + " key column " + edgeKeyColumn
        + " has a data type that is incompatible with column " 
        + vertexKeyColumn 
        + " of the referenced vertex table " + tableName2);
  }    
}
