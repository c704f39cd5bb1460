package oracle.pg.rdbms.pgql;

import oracle.pgx.graphviz.driver.Property;

/**
 * A vertex or edge property name of a PG view graph, as the visualization server lists it.
 */
public class PgProperty extends Property {

  /**
   * Adds nothing to Property beyond its own type.
   */
  public PgProperty(String propertyName) {
    super(propertyName);
  }
}
