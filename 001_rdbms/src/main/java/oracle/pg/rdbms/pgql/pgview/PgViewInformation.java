package oracle.pg.rdbms.pgql.pgview;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.pgql.lang.PgqlException;

/**
 * The labels and properties of one PG view graph.
 */
public class PgViewInformation extends PgViewMetadataInformation {

  /**
   * The superclass constructor does all the work with conn; its PgqlException and SQLException
   * pass through unchanged.
   */
  public PgViewInformation(String schemaName, String graphName, Connection conn)
      throws PgqlException, SQLException {
    super(schemaName, graphName, conn);
  }
}
