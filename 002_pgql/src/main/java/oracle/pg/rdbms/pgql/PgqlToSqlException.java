/*
 * Unchecked exception for translation failures; constructors mirror those of RuntimeException,
 * with or without message and cause.
 */
package oracle.pg.rdbms.pgql;

/**
 * The Exception class for PGQL-to-SQL Translation errors.
 */
public class PgqlToSqlException extends RuntimeException {

    public PgqlToSqlException() {
        super();
    }

    public PgqlToSqlException(String message) {
        super(message);
    }

    public PgqlToSqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public PgqlToSqlException(Throwable cause) {
        super(cause);
    }

}
