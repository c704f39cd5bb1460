package oracle.pg.rdbms.pgql;

import java.io.PrintStream;

import oracle.pgql.lang.ResultAccess;
import oracle.pgql.lang.ResultSet;
import oracle.pgql.lang.ResultSetMetaData;

/**
 * Result of a PGQL query: a JDBC result set read through PGQL's typed accessors. Closing it closes
 * the JDBC objects and deregisters it from its statement.
 */
public interface PgqlResultSet extends ResultSet<ResultAccess> {

    PgqlResultSet print();

    PgqlResultSet print(PrintStream out, long numResults, int from);

    ResultSetMetaData getMetaData();
}
