/*
 * Static helpers that turn values and query text into Oracle SQL fragments: quoted literals and
 * identifiers through the JDBC statement API, chunked CLOB literals, optimizer hint strings, and a
 * wrapper that adds a hint and a ROWNUM limit around a query. Before wrapping, the wrapper lifts a
 * leading WITH clause off the query so that clause stays ahead of the outer SELECT. Other helpers
 * close JDBC resources quietly, read the session time-zone offset and the database major version,
 * and choose a parallel degree.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbmsUtils {
	private final static Logger ms_log = LoggerFactory.getLogger(DbmsUtils.class);
        
        protected final static int DEFAULT_TIMEOUT = 0;
        protected final static int DEFAULT_PARALLEL = 0;
        /**
         * buildHint leaves out dynamic_sampling when the requested level equals this value.
         */
        protected final static int DEFAULT_DS = 2; // default dynamic sampling
        protected final static int DEFAULT_PARALLEL_PTT = 1;
        protected final static int DEFAULT_MAX_RESULTS = -1;
        public final static int DB_18C = 18;
        public final static int DB_19C = 19;
        public final static int DB_23C = 23;
        /**
         * Largest piece of text that splitClobInChunks puts into one quoted literal.
         */
        public final static int CHUNKS_LENGTH = 3500;
        /**
         * End markers of a leading WITH clause; removeWithClause cuts just after the
         * shortest_path_function end when present, else after the temporary WITH marker.
         */
        private final static String END_SP_FUNCTION = "END shortest_path_function;";
        private final static int END_SP_FUNCTION_LENGTH = END_SP_FUNCTION.length();
        public final static String END_TMP_WITH = "/* end_tmp_with_clause */";
        private final static int END_TMP_WITH_LENGTH = END_TMP_WITH.length();

	/**
	 * The statement is closed in the finally block, so it is still closed when closing the result
	 * set fails; SQLExceptions from either close are dropped and null arguments are skipped.
	 */
	public static void quietlyCloseResultSetAndStmt(ResultSet rs, Statement stmt) {
		try {
			// close result set
			if(rs != null) { 
				rs.close();	
			}
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("quietlyCloseResultSetAndStmt: close result set");
			}
		}
		catch (SQLException e){
			// ignore errors in closing
		}
		finally {
			try {
				if(stmt != null) { 
					stmt.close();		
					if (ms_log.isDebugEnabled()) {
						ms_log.debug("quietlyCloseResultSetAndStmt: done closing statement in final block");
					}
				}
			}
			catch (SQLException e){
				// ignore errors in closing query handle / statement
			}
		}
	}

	/**
	 * The connection must be an OracleConnection or the cast throws; e.g. "5:30" gains a sign to
	 * become "+5:30" and then gets a zero to give "+05:30", while an offset already five
	 * characters long after the sign is kept as it is.
	 */
	static String getTzOffsetStr(Connection conn) throws SQLException {
		String tzOffsetStr = ((OracleConnection) conn).getSessionTimeZoneOffset();

		if (!tzOffsetStr.startsWith("+") && !tzOffsetStr.startsWith("-")) {
			tzOffsetStr = "+" + tzOffsetStr;
		}

		String sign = tzOffsetStr.substring(0, 1);
		String offset = tzOffsetStr.substring(1);
		if (offset.length()<5) {
			offset = "0"+offset;
		}

		return sign+offset;
	}

	public static String escapeAndEnquoteLiteral(String str) throws PgqlToSqlException {
		return escapeAndEnquoteLiteral(str, true);
	}
	
	/**
	 * Doubles each single quote and wraps the text in quotes, with an n prefix for national
	 * character literals: O'Neil becomes n'O''Neil'; a null str makes replace throw, which is
	 * reported as PgqlToSqlException.
	 */
	public static String escapeAndEnquoteLiteral(String str, boolean forNVarchar) throws PgqlToSqlException {
		String escStr = (forNVarchar ? "n" : "");
		try {
			escStr+= "'"+str.replace("'", "''")+"'";
		}
		catch (Exception ex) {
			throw new PgqlToSqlException("Invalid SQL literal "+str);
		}
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("escapeSingleQuotes input=[" + str + "] output=[" + escStr + "]");
		}
		return escStr;
	}
	
	/**
	 * Joins to_clob pieces of at most CHUNKS_LENGTH characters with ||; e.g. 8000 characters give
	 * pieces 0-3500, 3500-7000 and 7000-8000. The strict loop test means exactly 3500 characters
	 * yield one to_clob call, and empty text yields (to_clob('')).
	 */
	public static String splitClobInChunks(String longString) {
		// Break the string into chunks of 3500 characters
		String result="(";
		int idx = 0;
		while (idx+CHUNKS_LENGTH<longString.length()) {
			String chunk = longString.substring(idx,idx+CHUNKS_LENGTH);
			chunk = DbmsUtils.escapeAndEnquoteLiteral(chunk, false);
			result+="to_clob("+chunk+") ||";
			idx+=CHUNKS_LENGTH;
		}
		// idx is the start of the remaining characters
		result+="to_clob("+DbmsUtils.escapeAndEnquoteLiteral(longString.substring(idx), false)+"))";
		return result;
	}
	
	/**
	 * With alwaysQuote true the name always comes back in double quotes; the statement only serves
	 * this call and is closed in finally.
	 */
	public static String enquoteTableName(Connection conn, String tableName) 
	throws SQLException {
		OracleStatement ostmt = null;
		try {
			ostmt = (OracleStatement) conn.createStatement();
			return ostmt.enquoteIdentifier(tableName, true);
		}
		finally {
			if (ostmt!=null) {
				ostmt.close();
			}
		}
	}
	/**
	 * sanitizeIdentifier passes alwaysQuote false, so a simple name may return unquoted; the check
	 * below makes the owner quoted in every case.
	 */
	public static String sanitizeGraphOwner(Connection conn, String ownerName) throws SQLException {
		// the identifier is not always quoted by sanitizeIdentifier,
		// so add the quotes if they are missing

		String clnGraphOwner = sanitizeIdentifier(conn, ownerName);
		
		if (!clnGraphOwner.startsWith("\"")) {
			clnGraphOwner = "\""+clnGraphOwner+"\"";
		}

		return clnGraphOwner;
	}
        
        public static String sanitizeIdentifier(Connection conn, String identifier) throws SQLException {
            OracleStatement ostmt = (OracleStatement) conn.createStatement();
            
            try (ostmt) {
                return ostmt.enquoteIdentifier(identifier, false);
            }	
	}
        
        /**
         * The query must begin with one of these two prefixes exactly, with nothing before them.
         */
        public static boolean hasWithClause(String query) {
            return query != null && (query.startsWith("WITH FUNCTION shortest_path_function") || query.startsWith("WITH tmp"));
        }
        
        public static StringBuffer getQueryWrapper(String query, int maxResults, int parallel, int dynamicSampling) {
            String hint = buildHintString(parallel, dynamicSampling);
            String where = "";
            if (maxResults >= 0) {
                where = "\nWHERE ROWNUM <= " + maxResults;
            }
            StringBuffer wQuery = new StringBuffer();

            if (hint.equals("") && where.equals("")) {
                wQuery.append(query); // don't make it more complex for no reason
            } else {
                // One-element array acting as an out-parameter: removeWithClause stores the
                // remaining query back into slot 0.
                String queryArr[] = {query}; // lets removeWithClause also hand back the query without the WITH clause
                String withClause = removeWithClause(queryArr);
                wQuery.append(withClause)
                        .append("SELECT ").append(hint).append("* FROM(").append(queryArr[0]).append(")").append(where);
            }
            return wQuery;
        }

        /**
         * On a match returns the text up to the end marker plus a newline and removes it from
         * query[0]; otherwise returns "" and leaves query[0] as it was.
         */
        public static String removeWithClause(String query[]) {
            String withClause = "";
            if (hasWithClause(query[0])) {
                int endIdx = query[0].indexOf(END_SP_FUNCTION);
                if (endIdx == -1) {
                    endIdx = query[0].indexOf(END_TMP_WITH) + END_TMP_WITH_LENGTH;
                } else {
                    endIdx += END_SP_FUNCTION_LENGTH;
                }
                /*the WITH clause is returned separately and
                removed from query[0]*/
                withClause = query[0].substring(0, endIdx) + "\n";
                // replace drops every occurrence of the clause text, not only the first.
                query[0] = query[0].replace(withClause, "");
            }
            return withClause;
        }
    
        protected static String buildHintString(int parallel, int dynamicSampling) {
            String hint =  buildHint(parallel, dynamicSampling, false, false);
            if(!hint.equals(""))
                hint = "/*+ " + hint + "*/ ";
            return hint;
        }
        
        /**
         * Appends space-terminated hint words in a fixed order: nologging, parallel(n) when n > 0,
         * append, and dynamic_sampling(n) when n is neither DEFAULT_DS nor negative; with
         * everything off or at defaults the result is "".
         */
        public static String buildHint(int parallel, int dynamicSampling, boolean append, boolean nologging) {
            String hint = "";
            if (nologging) {
                hint = hint + "nologging ";
            }
            if (parallel > 0) {
                hint = hint + "parallel(" + parallel + ") ";
            }
            if (append) {
                hint = hint + "append ";
            }
            if (dynamicSampling != DEFAULT_DS && dynamicSampling > -1) {
                hint = hint + "dynamic_sampling(" + dynamicSampling + ") ";
            }
            return hint;
        }
        
        /**
         * The SQLException is rethrown inside PgqlToSqlException, so callers need no throws
         * clause.
         */
        protected static int getDatabaseMajorVersion(Connection conn) {
            try {
                return conn.getMetaData().getDatabaseMajorVersion();
            } catch (SQLException ex) {
                throw new PgqlToSqlException(ex);
            }
        }
        
        /**
         * E.g. owner SCOTT, graph G, suffix VT$ give "SCOTT"."GVT$", both parts quoted.
         */
        public static String getTableForSuffix(Connection conn, String graphSchema, String graphName, String suffix)
                        throws SQLException {
                return DbmsUtils.sanitizeGraphOwner(conn, graphSchema) + "." + DbmsUtils.enquoteTableName(conn, graphName + suffix);
        }
        
        
            /**
             * Any non-empty bind list forces DEFAULT_PARALLEL_PTT (1); a null or empty list keeps
             * the requested parallel value.
             */
            public static int getParallelSafeValueForPTT(int parallel, List<Object> bindValues) {
                if(bindValues != null && bindValues.size() > 0) {
                    if (ms_log.isDebugEnabled()) {
                        ms_log.debug("Parallel not safe for PTT, using [1] instead");
                    }
                    return DEFAULT_PARALLEL_PTT;
                }
                return parallel;
            }
}
