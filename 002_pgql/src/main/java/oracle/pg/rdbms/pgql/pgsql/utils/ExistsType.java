/*
 * Four constants, AND, OR, AND_NOT and OR_NOT, stored as ExistSubQuery's type.
 */
package oracle.pg.rdbms.pgql.pgsql.utils;

public enum ExistsType {
    AND, OR, AND_NOT, OR_NOT;
}
