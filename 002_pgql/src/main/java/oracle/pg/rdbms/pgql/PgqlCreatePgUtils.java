/*
 * Looks up Oracle data dictionary views through the JDBC connection of a PgqlConnection: a table's
 * column names, its primary key columns, the foreign keys from an edge table to a vertex table,
 * and whether a graph, table or view, or column exists. Each query binds owner and name as
 * parameters, turns any SQLException into a PgqlToSqlException, and closes its result set and
 * statement in a finally block. The key lookups return null when nothing matches, while the column
 * lookup returns an empty list, so callers must handle both forms of "not found".
 */
package oracle.pg.rdbms.pgql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public class PgqlCreatePgUtils
{
  /**
   * Returns the column names of owner.table in whatever order the dictionary yields, since the
   * query has no ORDER BY; an unknown or inaccessible table gives an empty list.
   */
  static List<String> getColumns(PgqlConnection pgqlConn, String tableOwner, String tableName)
  {
    List<String> columns = new ArrayList<>();

    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      String query =  "\n"
                      + "SELECT column_name FROM sys.all_tab_columns \n"
                      + "WHERE owner = ?\n"
                      + " AND table_name= ?";

      ps = pgqlConn.getJdbcConnection().prepareStatement(query);
      ps.setString(1, tableOwner);
      ps.setString(2, tableName);

      rs = ps.executeQuery();

      if (rs != null)
      {
        while(rs.next())
        {
          columns.add(rs.getString(1));
        }
      }

    } catch(SQLException ex)
    {
      throw new PgqlToSqlException(ex);
    } finally
    {
      // Runs on both success and failure, so the cursor and statement are released even when the
      // SQLException is rethrown.
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, ps);
    }

    return columns;
  }

  /**
   * Returns the table's primary key column names, or null when the table has no constraint of type
   * 'P'. Because ORDER BY 1 sorts by column_name rather than key position, a key declared as (B,
   * A) comes back as [A, B].
   */
  static List<String> getPrimaryKey(PgqlConnection pgqlConn, ElementTable et)
  {
    SchemaQualifiedName tableName = et.getTableName();

    List<String> primaryKey = null;

    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      String query = "\n"
                    + "SELECT cls.column_name\n"
                    + "FROM sys.all_cons_columns cls, sys.all_constraints cst\n"
                    + "WHERE cls.owner = ?\n"
                    + "  AND cls.table_name = ?\n"
                    + "  AND cls.owner = cst.owner\n"
                    + "  AND cls.constraint_name = cst.constraint_name\n"
                    + "  AND cst.constraint_type = 'P'\n"
                    + "ORDER BY 1";

      ps = pgqlConn.getJdbcConnection().prepareStatement(query);

      ps.setString(1, tableName.getSchemaName());
      ps.setString(2, tableName.getName());

      rs = ps.executeQuery();

      // The first row is read before the list is created, so a table without a primary key yields
      // null, not an empty list.
      if (rs != null && rs.next())
      {
        primaryKey = new ArrayList<>();

        do
        {
          primaryKey.add(rs.getString(1));
        } while(rs.next());
      }
    } catch (SQLException ex)
    {
      throw new PgqlToSqlException(ex);
    }
    finally
    {
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, ps);
    }

    return primaryKey;
  }

  /**
   * Returns one pair per foreign key on the edge table that references a key of the vertex table.
   * The first list holds the edge columns and the second the vertex columns they reference,
   * aligned index by index; the result is null when no such constraint exists.
   */
  static List<Pair<List<String>, List<String>>> getForeignKeys(PgqlConnection pgqlConn, EdgeTable et, VertexTable vt)
  {
    SchemaQualifiedName vtName = vt.getTableName();
    SchemaQualifiedName etName = et.getTableName();

    List<Pair<List<String>, List<String>>> foreignKeys = null;

    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      // The referencing constraint (type 'R') is joined to the referenced vertex constraint
      // through r_owner and r_constraint_name, and columns are matched on position so composite
      // keys pair up. Sorting by constraint name, then position, keeps each constraint's rows
      // together and in key order, which the grouping loop below relies on.
      String query =  "\n"
                    + "SELECT DISTINCT edge_cols.constraint_name, edge_cols.column_name, vertex_cols.column_name, edge_cols.position \n"
                    + "FROM sys.all_constraints vertex_cst, sys.all_constraints edge_cst, sys.all_cons_columns edge_cols, sys.all_cons_columns vertex_cols \n"
                    + "WHERE vertex_cst.owner = ? \n"
                    + "  AND vertex_cst.table_name = ? \n"
                    + "  AND vertex_cst.owner=edge_cst.r_owner \n"
                    + "  AND vertex_cst.constraint_name=edge_cst.r_constraint_name \n"
                    + "  AND edge_cst.constraint_type='R' \n"
                    + "  AND edge_cst.constraint_name=edge_cols.constraint_name \n"
                    + "  AND edge_cols.owner = ? \n"
                    + "  AND edge_cst.table_name = ? \n"
                    + "  AND vertex_cols.constraint_name = vertex_cst.constraint_name \n"
                    + "  AND vertex_cols.owner = vertex_cst.owner \n"
                    + "  AND vertex_cols.position = edge_cols.position \n"
                    + "ORDER BY edge_cols.constraint_name, edge_cols.position";

      ps = pgqlConn.getJdbcConnection().prepareStatement(query);

      ps.setString(1, vtName.getSchemaName());
      ps.setString(2, vtName.getName());
      ps.setString(3, etName.getSchemaName());
      ps.setString(4, etName.getName());

      rs = ps.executeQuery();

      if (rs != null && rs.next())
      {
        foreignKeys = new ArrayList<>();

        String previousConstraint = "";
        String currentConstraint;
        List<String> currentForeignKey = null;
        List<String> currentRefColumns = null;

        do
        {
          currentConstraint = rs.getString(1);

          // A change of constraint name closes the current group. For rows (FK1,A,X), (FK1,B,Y),
          // (FK2,C,Z) the result is [([A,B],[X,Y]), ([C],[Z])].
          if (!currentConstraint.equals(previousConstraint))
          {
            // On the first row there is no group yet, so nothing is added.
            if (currentForeignKey != null && currentRefColumns != null)
            {
              foreignKeys.add(new Pair(currentForeignKey, currentRefColumns));
            }

            currentForeignKey = new ArrayList<>();
            currentRefColumns = new ArrayList<>();

            previousConstraint = currentConstraint;
          }

          currentForeignKey.add(rs.getString(2));
          currentRefColumns.add(rs.getString(3));
        } while(rs.next());

        // The last group is never followed by a name change, so it is added here after the loop.
        if (currentForeignKey != null && currentRefColumns != null)
        {
          foreignKeys.add(new Pair(currentForeignKey, currentRefColumns));
        }
      }
    } catch (SQLException  ex)
    {
      throw new PgqlToSqlException(ex);
    }
    finally
    {
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, ps);
    }

    return foreignKeys;
  }

  /**
   * A graph counts as existing when PgqlUtils.getGraphType returns a non-null type for the owner
   * and name.
   */
  static boolean existsGraph(PgqlConnection pgqlConn, String graphOwner, String graphName)
  {
    return PgqlUtils.getGraphType(pgqlConn.getJdbcConnection(), graphOwner, graphName, false, false) != null;
  }

  /**
   * Counts ALL_OBJECTS rows of type TABLE or VIEW with the given owner and name. A count(*) query
   * always returns exactly one row, so rs.next() is called without checking its result.
   */
  static boolean existsTableOrView(PgqlConnection pgqlConn, String objectOwner, String objectName)
  {
    boolean exists;

    String query =  "SELECT count(*) FROM SYS.ALL_OBJECTS\n"
                  + "WHERE OWNER = ?\n"
                  + "  AND OBJECT_TYPE IN ('TABLE', 'VIEW')"
                  + "  AND OBJECT_NAME = ?";

    ResultSet rs = null;

    // Try-with-resources closes the statement, so the finally block passes null and closes only
    // the result set.
    try (PreparedStatement ps = pgqlConn.getJdbcConnection().prepareStatement(query))
    {
      ps.setString(1, objectOwner);
      ps.setString(2, objectName);
      rs = ps.executeQuery();
      rs.next();
      exists = rs.getInt(1) > 0;
    }
    catch (SQLException  ex)
    {
      throw new PgqlToSqlException(ex);
    }
    finally
    {
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, null);
    }

    return exists;
  }

  /**
   * Same single-row count pattern as existsTableOrView, but it checks ALL_TAB_COLS for owner,
   * table and column.
   */
  static boolean existsColumn(PgqlConnection pgqlConn, String tableOwner, String tableName, String columnName)
  {
    boolean exists;

    String query =  "SELECT count(*) FROM SYS.ALL_TAB_COLS\n"
                    + "WHERE OWNER = ?\n"
                    + "  AND TABLE_NAME = ?\n"
                    + "  AND COLUMN_NAME = ?";

    ResultSet rs = null;

    try (PreparedStatement ps = pgqlConn.getJdbcConnection().prepareStatement(query))
    {
      ps.setString(1, tableOwner);
      ps.setString(2, tableName);
      ps.setString(3, columnName);
      rs = ps.executeQuery();
      rs.next();
      exists = rs.getInt(1) > 0;
    }
    catch (SQLException  ex)
    {
      throw new PgqlToSqlException(ex);
    }
    finally
    {
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, null);
    }

    return exists;
  }
}
