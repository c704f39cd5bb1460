/*
 * Checks the labels of a CREATE PROPERTY GRAPH statement for consistency. All vertex tables are
 * walked first, then all edge tables, and both feed the same two maps. The first table that uses a
 * label records its property names, and its column types when type checking is on. Any later table
 * with that label must have the same property set and compatible types, or a PgqlToSqlException is
 * thrown. Type lookups share one prepared statement that is created in verify and reused for every
 * column.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.translation.GraphPatternTranslator;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.QueryExpression;

public class PgqlCreatePgVerifier
{
  /**
   * Selects data_type and data_length for one column; getColumnType reads only data_type.
   */
  final static String CHECK_TYPE_STMT = "select data_type, data_length\n" +
                                        "from sys.all_tab_columns atc\n" +
                                        "where atc.owner = ?\n" +
                                        "  and atc.table_name = ?\n" +
                                        "  and atc.column_name = ?";

  /**
   * The statement is prepared only when checkTypes is set and is null otherwise. It is closed in
   * finally, so it is also released when a verification error propagates.
   */
  public static void verify(CreatePropertyGraph cpg, Connection conn, boolean checkTypes) throws SQLException
  {
    // Labels map with: label -> (provider, propertyKeys)
    Map<String, Pair<String, Set<String>>> labelProperties = new HashMap<String, Pair<String, Set<String>>>();

    // Labels map with: label -> (provider, (propertyKey,propertType))
    Map<String, Pair<String, Map<String, String>>> labelTypes = new HashMap<String, Pair<String, Map<String, String>>>();

    PreparedStatement ps = null;

    try
    {
      if (checkTypes)
      {
        ps = conn.prepareStatement(CHECK_TYPE_STMT);
      }

      // Because vertex tables are processed first, a label used by both kinds of table takes a
      // vertex table as its reference provider.
      for (VertexTable vt : cpg.getVertexTables())
      {
        PgqlCreatePgVerifier.verifyElementTable(vt, labelProperties, labelTypes, ps, checkTypes);
      }
      for (EdgeTable et : cpg.getEdgeTables())
      {
        PgqlCreatePgVerifier.verifyElementTable(et, labelProperties, labelTypes, ps, checkTypes);
      }
    }
    finally
    {
      if (ps != null)
        ps.close();
    }

  }

  // This method do not support multiple labels
  public static void verifyElementTable(ElementTable et, Map<String, Pair<String, Set<String>>> labelProperties, Map<String, Pair<String, Map<String, String>>> labelTypes, PreparedStatement ps, boolean checkTypes) throws SQLException
  {
    // The alias is the provider name that appears in mismatch error messages.
    final String tableAlias = et.getTableAlias();
    final String tableSchema = et.getTableName().getSchemaName();
    final String tableName = et.getTableName().getName();

    // Check if we have multiple labels
    if (et.getLabels().size() > 1)
    {
      throw new PgqlToSqlException("Table " + et.getTableAlias() + " has multiple labels. Multiple labels are not supported");
    }

    // Verify labels
    for (Label label : et.getLabels())
    {
      // With the multi-label check above, this loop runs at most once. A table with no labels
      // records nothing.
      verifyLabel(tableAlias, tableSchema, tableName, label, labelProperties, labelTypes, ps, checkTypes);
    }
  }

  /**
   * Builds the property name set and, when checkTypes is set, the name-to-type map for one table's
   * label. Types are looked up from the dictionary column that each property's value expression
   * names, so every value expression must be a plain variable reference (VarRef) for the cast to
   * hold. The sets and types are then recorded or compared against the label's earlier provider.
   */
  private static void verifyLabel(String tableAlias, String tableSchema, String tableName,
      Label label, Map<String, Pair<String, Set<String>>> labelProperties,
      Map<String, Pair<String, Map<String, String>>> labelTypes,
      PreparedStatement ps, boolean checkTypes) throws SQLException
  {
    Set<String> properties = new HashSet<String>();
    Map<String, String> types = new HashMap<String, String>();

    for (Property property : label.getProperties())
    {
      String propertyName = property.getPropertyName();
      properties.add(propertyName);
      if (checkTypes)
      {
        QueryExpression qe = property.getValueExpression();
        String columnName = ((QueryExpression.VarRef) qe).getVariable().getName();
        String type = getColumnType(ps, tableSchema, tableName, columnName);
        types.put(propertyName, type);
      }
    }
    String labelName = label.getName();

    if (labelProperties.containsKey(labelName))
    {
      if (!labelProperties.get(labelName).second.equals(properties))
      {
        Set<String> checkProperties = labelProperties.get(labelName).second;
        Set<String> difference;
        String provider1;
        String provider2;

        // The difference is always the larger set minus the smaller, so the property reported is
        // one that provider1 lacks. For example, if T1 recorded {a,b} and T2 has {a}, the message
        // says b is not in T2's label but is in T1's. When the sizes are equal but the sets
        // differ, the current table's extra property is reported as missing from the earlier
        // provider.
        if (properties.size() < checkProperties.size())
        {
            difference = new HashSet<String>(checkProperties);
            difference.removeAll(properties);
            provider1 = tableAlias;
            provider2 = labelProperties.get(labelName).first;
        }
        else
        {
            difference = new HashSet<String>(properties);
            difference.removeAll(checkProperties);
            provider1 = labelProperties.get(labelName).first;
            provider2 = tableAlias;
        }

        // Only one differing property is reported, taken from a HashSet, so which one appears is
        // not fixed.
        throw new PgqlToSqlException("Property " + difference.iterator().next() + " is not in label " +
                                            labelName + " of provider " + provider1 + ", but it is in label " + labelName +
                                            " of provider " + provider2);

      }

      if (checkTypes)
      {
        // The property sets are equal at this point, so every key of the earlier map is also
        // present in the current map.
        Map<String, String> previousTypes = labelTypes.get(labelName).second;
        for (String property : previousTypes.keySet())
        {
          String type1 = types.get(property);
          String type2 = previousTypes.get(property);
          // Whether two column types may back the same property is decided by
          // GraphPatternTranslator.areCompatibleTypes.
          if (!GraphPatternTranslator.areCompatibleTypes(type1, type2))
          {
            String provider2 = labelProperties.get(labelName).first;
            throw new PgqlToSqlException("Incompatible types. Property " +
                                        property + " of label " + labelName + " is of type " +
                                        type2 + " in provider " + provider2 + " but it is of type " + type1 +
                                        " in provider " + tableAlias);
          }
        }
      }
    }
    else
    {
      // The first table to use a label becomes its reference provider for all later comparisons.
      labelProperties.put(labelName, new Pair<String, Set<String>>(tableAlias, properties));
      if (checkTypes)
        labelTypes.put(labelName, new Pair<String, Map<String, String>>(tableAlias, types));
    }
  }


  /**
   * Rebinds all three parameters on every call, replacing the previous values, and returns
   * data_type from the first row. The column is expected to exist in the dictionary.
   */
  static String getColumnType(PreparedStatement ps, String owner, String tableName, String columnName) throws SQLException
  {
    ps.setString(1, owner);
    ps.setString(2, tableName);
    ps.setString(3, columnName);
    try (ResultSet rs = ps.executeQuery())
    {
      rs.next();
      return rs.getString(1);
    }
  }

}
