/*
 * Lists the two graph kinds, PG_VIEWS and PG_SQL, as plain constants.
 */
package oracle.pg.rdbms.pgql;

public enum GraphType {
    PG_VIEWS,
    PG_SQL
}
