package oracle.pg.rdbms.pgql;

import java.sql.Statement;

/**
 * Shared state for a running query; fields are public and written directly by callers.
 */
public class ExecutionInfo {
    // the current statements being executed
    public Statement[] currentStmts;
    // has the query been canceled
    public boolean isCanceled = false;
    // query modification count
    public long modifyCount = -1L;
}
