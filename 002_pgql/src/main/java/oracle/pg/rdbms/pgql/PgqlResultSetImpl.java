/*
 * Adapts a JDBC ResultSet to PgqlResultSet. Cursor moves go straight to the JDBC result set, with
 * SQLException wrapped as PgqlException, and several typed accessors throw "Feature not
 * implemented" unless a subclass overrides them. Timestamps are read through getObject and
 * converted to java.time; the zoned variant appends the session's time zone offset. close() frees
 * the JDBC resources and deregisters this result set from its PgqlExecution by id, and iterator()
 * hands out one shared iterator that rewinds the cursor each time.
 */
package oracle.pg.rdbms.pgql;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultAccess;
import oracle.pgql.lang.ResultSetFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PgqlResultSetImpl implements PgqlResultSet
{
  private static final Logger ms_log = LoggerFactory.getLogger(PgqlResultSetImpl.class);

  /**
   * Protected so that subclasses can read column values from the same cursor that this class
   * moves.
   */
  protected ResultSet rs;

  private final Statement stmt;
  private final QueryContext ctx;
  private final PgqlExecution ope;
  private final long id;
  private PgqlResultSetIterator iterator = null;
  /**
   * When false, close() leaves the statement open for its owner and closes only the result set.
   */
  private final boolean closeStatement;
  private static final String FEATURE_NOT_IMPLEMENTED = "Feature not implemented";

  protected PgqlResultSetImpl(
      ResultSet rs,
      Statement stmt,
      int fetchSize,
      QueryContext ctx,
      PgqlExecution ope,
      long id,
      boolean closeStatement)
      throws SQLException
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Constructing a new PgqlResultSet id=[" + id + "]");

    this.rs = rs;
    this.stmt = stmt;
    this.ctx = ctx;
    this.ope = ope;
    this.id = id;
    this.closeStatement = closeStatement;

    // A null result set is accepted here, and the fetch size is applied only when one is present.
    if (this.rs != null)
    {
      this.rs.setFetchSize(fetchSize);
    }
  }

  @Override
  public void close() throws PgqlException
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("close() called ... closing the underlying result set and stmt");
      ms_log.debug("Calling OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt");
    }

    DbmsUtils.quietlyCloseResultSetAndStmt(rs, (closeStatement)?stmt:null);

    // Deregistration uses the id passed to the constructor and happens after the JDBC resources
    // are closed.
    ope.deregisterResultSet(id);
  }

  @Override
  public PgqlResultSet print()
  {
    try
    {
      // print declares no checked exceptions, so a PgqlException is rethrown as a
      // RuntimeException; returning this allows chained calls.
      ResultSetFormatter.out(this);
    }
    catch (PgqlException ex)
    {
      throw new RuntimeException(ex);
    }

    return this;
  }

  @Override
  public PgqlResultSet print(PrintStream printStream, long numResults, int from)
  {
    try
    {
      ResultSetFormatter.out(this, printStream, numResults, from);
    }
    catch (PgqlException ex)
    {
      throw new RuntimeException(ex);
    }

    return this;
  }

  public boolean next() throws PgqlException
  {
    try
    {
      return rs.next();
    } catch (SQLException ex)
    {
      throw new PgqlException(ex);
    }
  }

  public boolean previous() throws PgqlException
  {
    try
    {
      return rs.previous();
    } catch (SQLException ex)
    {
      throw new PgqlException(ex);
    }
  }

  public void beforeFirst() throws PgqlException
  {
    try
    {
      rs.beforeFirst();
    } catch (SQLException ex)
    {
      throw new PgqlException(ex);
    }
  }

  public void afterLast() throws PgqlException
  {
    try
    {
      rs.afterLast();
    } catch (SQLException ex)
    {
      throw new PgqlException(ex);
    }
  }

  public boolean first() throws PgqlException
  {
    try
    {
      return rs.first();
    } catch (SQLException ex)
    {
      throw new PgqlException(ex);
    }
  }

  public boolean last() throws PgqlException
  {
    try
    {
      return rs.last();
    } catch (SQLException ex)
    {
      throw new PgqlException(ex);
    }
  }

  public boolean absolute(long row) throws PgqlException
  {
    try
    {
      // The long row number is narrowed to int because JDBC's absolute takes an int; relative does
      // the same.
      return rs.absolute((int)row);
    } catch (SQLException ex)
    {
      throw new PgqlException(ex);
    }
  }

  public boolean relative(long rows) throws PgqlException
  {
    try
    {
      return rs.relative((int)rows);
    } catch (SQLException ex)
    {
      throw new PgqlException(ex);
    }
  }

  /**
   * The accessors that throw FEATURE_NOT_IMPLEMENTED fail on every call at this level, regardless
   * of the column.
   */
  public Set<String> getVertexLabels(int elementIdx) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Set<String> getVertexLabels(String elementName) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalDate getDate(int elementIdx) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalDate getDate(String elementName) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalTime getTime(int elementIdx) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public LocalTime getTime(String elementName) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  /**
   * A SQL null gives null. A value that is not a Timestamp fails the cast, and that failure is
   * wrapped in PgqlException like any other exception here.
   */
  public LocalDateTime getTimestamp(int elementIdx) throws PgqlException
  {
    try
    {
      Timestamp ts = (Timestamp)getObject(elementIdx);
      if (ts == null)
      {
        return null;
      }
      else
      {
        return ts.toLocalDateTime();
      }
    }
    catch (Exception ex)
    {
      throw new PgqlException(ex);
    }
  }

  public LocalDateTime getTimestamp(String elementName) throws PgqlException
  {
    try
    {
      Timestamp ts = (Timestamp)getObject(elementName);
      if (ts == null)
      {
        return null;
      }
      else
      {
        return ts.toLocalDateTime();
      }
    }
    catch (Exception ex)
    {
      throw new PgqlException(ex);
    }
  }

  public OffsetTime getTimeWithTimezone(int elementIdx) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public OffsetTime getTimeWithTimezone(String elementName) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  /**
   * Formats the local timestamp as ISO text, appends the offset string from
   * DbmsUtils.getTzOffsetStr, and parses the result as an ISO offset date-time; an offset such as
   * +02:00 becomes the value's zone offset. The offset is fetched from the connection on every
   * call.
   */
  public OffsetDateTime getTimestampWithTimezone(int elementIdx) throws PgqlException
  {
    try
    {
      LocalDateTime ldt = getTimestamp(elementIdx);
      if (ldt == null)
      {
        return null;
      }
      String tzOffsetStr = DbmsUtils.getTzOffsetStr(ctx.pgqlConn.getJdbcConnection());
      String tsTzStr = ldt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + tzOffsetStr;
      return OffsetDateTime.parse(tsTzStr, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
    catch (Exception ex)
    {
      throw new PgqlException(ex);
    }
  }

  public Date getLegacyDate(int elementIdx) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public Date getLegacyDate(String elementName) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public <T> List<T> getList(int elementIdx) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  public <T> List<T> getList(String elementName) throws PgqlException
  {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  /**
   * The first call creates the iterator, and later calls rewind the same one with beforeFirst.
   * Every iterator returned therefore shares one cursor, and a second call restarts any iteration
   * already in progress. Rewinding requires a result set that supports beforeFirst.
   */
  public Iterator<ResultAccess> iterator()
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Returning PgqlResultSet Iterator");
    }

    if (iterator == null)
    {
      iterator = new PgqlResultSetIterator(this);
    }
    else
    {
      iterator.reset();
    }

    return iterator;
  }

  /**
   * Each element is the enclosing result set itself, positioned on the current row, so values must
   * be read before the iterator advances.
   */
  private class PgqlResultSetIterator implements Iterator
  {
    private final PgqlResultSetImpl rs;
    private boolean inNextPosition;
    private boolean hasNext;

    private PgqlResultSetIterator(PgqlResultSetImpl rs)
    {
      this.rs = rs;
      inNextPosition = false;
      hasNext = false;
    }

    @Override
    public boolean hasNext()
    {
      try
      {
        // The row already fetched is remembered, so repeated hasNext calls do not advance the
        // cursor further.
        if (!inNextPosition)
        {
          hasNext = rs.next();
          inNextPosition = true;
        }

        return hasNext;
      }
      catch (PgqlException ex)
      {
        throw new RuntimeException(ex);
      }
    }

    @Override
    public PgqlResultSet next()
    {
      try
      {
        // When next is called without a preceding hasNext, it advances the cursor itself.
        if (!inNextPosition)
        {
          rs.next();
        }

        // Clearing the flag makes the following hasNext fetch a new row.
        inNextPosition = false;
      }
      catch (PgqlException ex)
      {
        throw new RuntimeException(ex);
      }

      return rs;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    /**
     * Moves the cursor before the first row and clears both flags, so the next hasNext reads the
     * first row again.
     */
    private void reset()
    {
      try
      {
        rs.beforeFirst();
      }
      catch (PgqlException ex)
      {
        throw new PgqlToSqlException(ex);
      }

      inNextPosition = false;
      hasNext = false;
    }
  }
}
