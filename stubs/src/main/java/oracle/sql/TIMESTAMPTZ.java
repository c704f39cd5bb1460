// Stand-in for the database's JDBC driver: its TIMESTAMP WITH TIME ZONE value type.
package oracle.sql;

import java.sql.Connection;
import java.time.OffsetDateTime;

public class TIMESTAMPTZ {

  private final OffsetDateTime value;

  public TIMESTAMPTZ(OffsetDateTime value) {
    this.value = value;
  }

  /** The value with its own offset; the connection is not needed here. */
  public OffsetDateTime offsetDateTimeValue(Connection conn) {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
