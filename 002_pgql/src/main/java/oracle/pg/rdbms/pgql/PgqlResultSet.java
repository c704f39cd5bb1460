package oracle.pg.rdbms.pgql;

import java.io.PrintStream;
import java.time.OffsetDateTime;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultAccess;
import oracle.pgql.lang.ResultSet;
import oracle.pgql.lang.ResultSetMetaData;

/**
 * Result of a PGQL query: a JDBC result set read through PGQL's typed accessors. Closing it closes
 * the JDBC objects and deregisters it from its statement.
 */
public interface PgqlResultSet extends ResultSet<ResultAccess> {

    @Override
    void close() throws PgqlException;

    PgqlResultSet print();

    PgqlResultSet print(PrintStream out, long numResults, int from);

    boolean next() throws PgqlException;

    ResultSetMetaData getMetaData();

    Object getObject(int elementIdx) throws PgqlException;

    Object getObject(String elementName) throws PgqlException;

    String getString(int elementIdx) throws PgqlException;

    String getString(String elementName) throws PgqlException;

    Integer getInteger(int elementIdx) throws PgqlException;

    Integer getInteger(String elementName) throws PgqlException;

    Long getLong(int elementIdx) throws PgqlException;

    Long getLong(String elementName) throws PgqlException;

    Float getFloat(int elementIdx) throws PgqlException;

    Float getFloat(String elementName) throws PgqlException;

    Double getDouble(int elementIdx) throws PgqlException;

    Double getDouble(String elementName) throws PgqlException;

    Boolean getBoolean(int elementIdx) throws PgqlException;

    Boolean getBoolean(String elementName) throws PgqlException;

    OffsetDateTime getTimestampWithTimezone(String elementName) throws PgqlException;

    int getValueType(int elementIdx) throws PgqlException;

    int getValueType(String elementName) throws PgqlException;
}
