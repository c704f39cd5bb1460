/*
 * Adds typed setters for the numbered parameters and a no-argument executeQuery that runs the
 * statement's own text; PgqlExecution stores each value set and applies it whenever that text is
 * translated.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Timestamp;

import oracle.pgql.lang.PgqlException;

/**
 * A statement bound to one PGQL text with 1-based {@code ?} parameters.
 */
public interface PgqlPreparedStatement extends PgqlStatement {

    void setBoolean(int parameterIndex, boolean x);

    void setDouble(int parameterIndex, double x);

    void setFloat(int parameterIndex, float x);

    void setInt(int parameterIndex, int x);

    void setLong(int parameterIndex, long x);

    void setString(int parameterIndex, String x);

    void setTimestamp(int parameterIndex, Timestamp x);

    PgqlResultSet executeQuery() throws PgqlToSqlException, PgqlException;
}
