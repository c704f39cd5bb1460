/*
 * Presents an open JDBC ResultSet as a table with a given header, reading rows lazily while they
 * are iterated. The header's size decides how many columns are read from each row, and column
 * values that arrive as InputStreams are turned into UTF-8 strings. SQL and I/O failures are
 * rethrown as SqlPgqVisualizationException.
 */
package oracle.pg.rdbms.sqlpgq;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import oracle.pg.rdbms.sqlpgq.exception.SqlPgqVisualizationException;
import oracle.pgx.graphviz.formatter.Table;

import org.apache.commons.io.IOUtils;

/**
 * Class from which we read a query {@code rs} and generate the output of the query.
 */
class SqlPgqResultSetTable implements Table {
  @Nonnull private final ResultSet rs;
  @Nonnull private final List<String> header;

  public SqlPgqResultSetTable(@Nonnull ResultSet rs, @Nonnull List<String> header) {
    this.rs = rs;
    this.header = header;
  }

  /**
   * JDBC columns are 1-based; a stream value is read fully and decoded as UTF-8, so the row holds
   * text rather than a stream that could be read only once.
   */
  private Object getObject(int idx) {
    try {
      Object value = rs.getObject(idx);
      if(value instanceof InputStream) {
        InputStream inputStream = (InputStream) value;
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
      } else {
        return rs.getObject(idx);
      }
    } catch (IOException | SQLException e) {
      throw new SqlPgqVisualizationException(e);
    }
  }

  @Override
  @Nonnull
  public List<String> getHeader() {
    return header;
  }

  @Override
  @Nonnull
  public Iterable<List<Object>> getRows() {
    // Every iterator built from this Iterable advances the same ResultSet cursor, so rows consumed
    // by one iteration are not returned again by another.
    return () ->
        new Iterator<List<Object>>() {
          // Caches the result of rs.next(); null means the cursor has not yet been advanced for
          // the coming row, so repeated hasNext calls advance it only once.
          @Nullable Boolean hasNext = null;
          int numCols = getHeader().size();

          @Override
          public boolean hasNext() {
            if (hasNext == null) {
              try {
                hasNext = rs.next();
              } catch (SQLException e) {
                // A database error is thrown, so a cut-off result is not taken for a complete one.
                throw new SqlPgqVisualizationException(e);
              }
            }
            return hasNext;
          }

          @Override
          @Nonnull
          public List<Object> next() {
            if (!hasNext()) {
              throw new NoSuchElementException();
            }
            // Clearing the cache makes the next hasNext call advance the cursor. With a header of
            // two names, IntStream.range(1, 3) reads columns 1 and 2.
            hasNext = null;
            return IntStream.range(1, numCols + 1)
                .mapToObj(idx -> getObject(idx))
                .collect(Collectors.toList());
          }
        };
  }
}
