/*
 * Translation result for DROP: target graph schema, name, and SQL text.
 */
package oracle.pg.rdbms.pgql;

public interface PgqlSqlDropTrans extends PgqlSqlTrans {
  public String getGraphSchema();
  public String getGraphName();
  public String getDropTranslation();
}
