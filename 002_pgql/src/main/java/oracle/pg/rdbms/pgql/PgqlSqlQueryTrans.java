/*
 * Exposes a query translation as one SQL string plus its bind values.
 */
package oracle.pg.rdbms.pgql;

import java.util.List;

/**
 * A PGQL-to-SQL query translation.
 */
public interface PgqlSqlQueryTrans extends PgqlSqlTrans {

    public String getSqlTranslation();

    public List<Object> getSqlBvList();

}
