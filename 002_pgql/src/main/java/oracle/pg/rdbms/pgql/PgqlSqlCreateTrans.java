/*
 * Translation result for CREATE: target graph schema, name, and translated objects.
 */
package oracle.pg.rdbms.pgql;

public interface PgqlSqlCreateTrans extends PgqlSqlTrans {
  public String getGraphSchema();
  public String getGraphName();
  public Object[] getCreateTranslation();
}
