/*
 * Reports whether a schema and graph name resolve to graph type PG_SQL, calling
 * PgqlUtils.getGraphType with both flags false.
 */
package oracle.pg.rdbms.pgql.pgsql;

import java.sql.Connection;

import oracle.pg.rdbms.pgql.GraphType;
import oracle.pg.rdbms.pgql.PgqlUtils;

public class PgSqlMetaDataConnector {

    public static boolean existsPgSql(Connection conn, String schemaName, String graphName) {
        return GraphType.PG_SQL == PgqlUtils.getGraphType(conn,schemaName,graphName,false, false);
    }
}
