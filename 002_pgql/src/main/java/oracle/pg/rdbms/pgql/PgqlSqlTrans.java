/*
 * Common parent of the translations; getTranslationType tells callers which subinterface to cast
 * to.
 */
package oracle.pg.rdbms.pgql;

/**
 * A PGQL-to-SQL translation.
 */

public interface PgqlSqlTrans {

    public enum TranslationType {
        QUERY, MODIFY, CREATE, DROP, CALL;
    }
    
    public TranslationType getTranslationType();
}
