/*
 * Wraps a JDBC result set, held in the inherited field rs, and serves PGQL's typed getters by
 * reading each value either by column index or by column name. For primitive types it calls
 * wasNull right after the read, so SQL NULL comes back as a Java null and not as 0 or false. Date
 * and time values are turned from java.sql types into java.time types. Values with a time zone are
 * read through the Oracle driver's TIMESTAMPTZ type, using the statement's connection. Every
 * failure is rethrown as a PgqlException, except in getMetaData, which throws the unchecked
 * PgqlToSqlException.
 */
package oracle.pg.rdbms.pgql.pgview;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

import oracle.jdbc.OracleResultSet;
import oracle.pg.rdbms.pgql.PgqlExecution;
import oracle.pg.rdbms.pgql.PgqlResultSetImpl;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSetMetaData;
import oracle.sql.TIMESTAMPTZ;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ResultSet of a PgViewQuery.
 * <p>
 * Encapsulates a JDBC result set.
 *
 */
public class PgViewResultSet extends PgqlResultSetImpl
{

  /**
   * Used only for the debug messages in the constructor and in getMetaData.
   */
  private static final Logger ms_log = LoggerFactory.getLogger(PgViewResultSet.class);

  /**
   * Shared message for both getValueType overloads, which always throw.
   */
  private static final String PG_VIEW_VALUE_TYPE_ERROR = "PG view result set does not have a value type";

  /**
   * Constructs a new PgViewResultSet instance.
   *
   * @param rs ResultSet obtained from the executed PgViewQuery
   * @param stmt statement that was used to execute the PgViewQuery
   * @param fetchSize prefetch-size for the returned ResultSet
   * @param ctx the QueryContext that was used for translating and executing the query
   * @param ope operation to be executed
   * @param id unique ID of the ResultSet in the system
   * @param closeStatement if true, the statement is closed when result set is closed
   * @throws SQLException if a database exception occurs
   */
  public PgViewResultSet(ResultSet rs, Statement stmt, int fetchSize, QueryContext ctx,
                       PgqlExecution ope, long id, boolean closeStatement) throws SQLException
  {
    super(rs, stmt, fetchSize, ctx, ope, id, closeStatement);
    // The level check means the message string is only built when debug logging is on.
    if(ms_log.isDebugEnabled())
      ms_log.debug("Constructing a new PgqlResultSet id=["+id+"]");
  }

  /**
   * Returns a ResultSetMetaData instance for this rs.
   * @return a ResultSetMetaData instance for this rs.
   */
  @Override
  public ResultSetMetaData getMetaData()
  {
    if(ms_log.isDebugEnabled())
      ms_log.debug("Returning a new PgqlResultSetMetaData");
    // The method declares no checked exception, so an SQLException from the driver is wrapped in
    // the unchecked PgqlToSqlException.
    try {
      // Each call builds a new wrapper around the driver's current metadata, and nothing is cached
      // between calls.
      return new PgViewResultSetMetaData(rs.getMetaData());
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Returns whatever object the driver gives, with no conversion; unlike the typed getters below,
   * it catches only SQLException.
   */
  @Override
  public Object getObject(int elementIdx) throws PgqlException {
    try {
      // The index goes to JDBC unchanged, so the first column is 1, not 0.
      return rs.getObject(elementIdx);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Object getObject(String elementName) throws PgqlException {
    try {
      return rs.getObject(elementName);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public String getString(int elementIdx) throws PgqlException {
    try {
      // getString already returns null for SQL NULL, so it needs no wasNull check.
      return rs.getString(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public String getString(String elementName) throws PgqlException {
    try {
      return rs.getString(elementName);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Integer getInteger(int elementIdx) throws PgqlException {
    try {
      // getInt returns 0 for SQL NULL, so a NULL column and a stored 0 look the same here.
      int result = rs.getInt(elementIdx);
      // wasNull reports on the most recent read, so it must come before any other read; for NULL
      // the result is null, for a stored 0 it is 0.
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Integer getInteger(String elementName) throws PgqlException {
    try {
      int result = rs.getInt(elementName);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Long getLong(int elementIdx) throws PgqlException {
    try {
      // The same NULL handling as getInteger: getLong returns 0 for NULL, and wasNull tells the
      // two cases apart.
      long result = rs.getLong(elementIdx);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Long getLong(String elementName) throws PgqlException {
    try {
      long result = rs.getLong(elementName);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Float getFloat(int elementIdx) throws PgqlException {
    try {
      // getFloat returns 0 for SQL NULL, and the wasNull check turns that case into null.
      float result = rs.getFloat(elementIdx);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Float getFloat(String elementName) throws PgqlException {
    try {
      float result = rs.getFloat(elementName);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Double getDouble(int elementIdx) throws PgqlException {
    try {
      // getDouble follows the same pattern: 0.0 from the driver becomes null only when the column
      // was NULL.
      double result = rs.getDouble(elementIdx);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Double getDouble(String elementName) throws PgqlException {
    try {
      double result = rs.getDouble(elementName);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Boolean getBoolean(int elementIdx) throws PgqlException {
    try {
      // getBoolean returns false for SQL NULL, so without wasNull a NULL would read as false.
      boolean result = rs.getBoolean(elementIdx);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Boolean getBoolean(String elementName) throws PgqlException {
    try {
      boolean result = rs.getBoolean(elementName);
      return rs.wasNull() ? null : result;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public LocalDate getDate(int columnIdx) throws PgqlException {
    try {
      Date result = rs.getDate(columnIdx);
      // The wasNull check comes before toLocalDate, so a NULL date never reaches the conversion,
      // which would fail on a null reference.
      return rs.wasNull() ? null : result.toLocalDate();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public LocalDate getDate(String columnName) throws PgqlException {
    try {
      Date result = rs.getDate(columnName);
      return rs.wasNull() ? null : result.toLocalDate();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public LocalTime getTime(int columnIdx) throws PgqlException {
    try {
      Time result = rs.getTime(columnIdx);
      // toLocalTime keeps the hour, minute and second of the java.sql.Time value.
      return rs.wasNull() ? null : result.toLocalTime();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public LocalTime getTime(String columnName) throws PgqlException {
    try {
      Time result = rs.getTime(columnName);
      return rs.wasNull() ? null : result.toLocalTime();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public LocalDateTime getTimestamp(int columnIdx) throws PgqlException {
    try {
      Timestamp result = rs.getTimestamp(columnIdx);
      // toLocalDateTime keeps the nanosecond part of the timestamp.
      return rs.wasNull() ? null : result.toLocalDateTime();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public LocalDateTime getTimestamp(String columnName) throws PgqlException {
    try {
      Timestamp result = rs.getTimestamp(columnName);
      return rs.wasNull() ? null : result.toLocalDateTime();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public OffsetTime getTimeWithTimezone(int columnIdx) throws PgqlException {
    try {
      // The cast works only with the Oracle driver's result set; any other implementation throws
      // ClassCastException here, which the catch rewraps as a PgqlException.
      OracleResultSet ors = (OracleResultSet) rs;
      TIMESTAMPTZ result = ors.getTIMESTAMPTZ(columnIdx);
      // offsetDateTimeValue needs a connection to resolve the stored zone, so it takes the one
      // from the statement that made rs; toOffsetTime then drops the date, so a value at offset
      // +02:00 comes back as a time of day that still carries +02:00.
      return ors.wasNull() ? null : result.offsetDateTimeValue(rs.getStatement().getConnection()).toOffsetTime();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public OffsetTime getTimeWithTimezone(String columnName) throws PgqlException {
    try {
      OracleResultSet ors = (OracleResultSet) rs;
      TIMESTAMPTZ result = ors.getTIMESTAMPTZ(columnName);
      // Same conversion as the index overload, with the column looked up by name.
      return ors.wasNull() ? null : result.offsetDateTimeValue(rs.getStatement().getConnection()).toOffsetTime();
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public OffsetDateTime getTimestampWithTimezone(int elementIdx) throws PgqlException {
    try {
      OracleResultSet ors = (OracleResultSet) rs;
      TIMESTAMPTZ result = ors.getTIMESTAMPTZ(elementIdx);
      // Unlike getTimeWithTimezone, this keeps both the date and the offset.
      return ors.wasNull() ? null : result.offsetDateTimeValue(rs.getStatement().getConnection());
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public OffsetDateTime getTimestampWithTimezone(String elementName) throws PgqlException {
    try {
      OracleResultSet ors = (OracleResultSet) rs;
      TIMESTAMPTZ result = ors.getTIMESTAMPTZ(elementName);
      return ors.wasNull() ? null : result.offsetDateTimeValue(rs.getStatement().getConnection());
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public int getValueType(int elementIdx) throws PgqlException {
    // This result set carries no per-value type information, so callers must use the typed
    // getters.
    throw new PgqlException(PG_VIEW_VALUE_TYPE_ERROR);
  }

  @Override
  public int getValueType(String elementName) throws PgqlException {
    throw new PgqlException(PG_VIEW_VALUE_TYPE_ERROR);
  }
}
