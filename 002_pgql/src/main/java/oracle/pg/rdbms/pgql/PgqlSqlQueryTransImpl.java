/*
 * Stores a SELECT translation as a fixed SQL string and its bind value list, and gives value
 * equality on both so two translations of the same query compare equal. toString prints both for
 * debugging.
 */
package oracle.pg.rdbms.pgql;

import java.util.List;

/**
 * A PGQL-to-SQL query translation.
 */
public class PgqlSqlQueryTransImpl implements PgqlSqlQueryTrans {

    private final String sqlTranslation;
    private final List<Object> sqlBvList;

    /**
     * The buffer is turned into a String here, so later appends to sqlBuff by the translator do
     * not change this translation.
     */
    public PgqlSqlQueryTransImpl(StringBuffer sqlBuff, List<Object> sqlBvList) {
        this.sqlTranslation = sqlBuff.toString();
        this.sqlBvList = sqlBvList;
    }

    @Override
    public TranslationType getTranslationType() {
        return TranslationType.QUERY;
    }

    @Override
    public String getSqlTranslation() {
        return sqlTranslation;
    }

    @Override
    public List<Object> getSqlBvList() {
        return sqlBvList;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        // Output starts with a closing brace line, followed by the SQL and the bind list.
        buff.append("}\n");
        buff.append("SQL Translation:\n");
        buff.append(getSqlTranslation());
        buff.append("\nBind Values List:\n");
        buff.append(getSqlBvList());
        return buff.toString();
    }

    /**
     * Two translations are equal only when both are of exactly this class and their SQL strings
     * and bind lists match; two null fields count as a match, one null field does not.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PgqlSqlQueryTrans s = (PgqlSqlQueryTrans) o;
        String sql = s.getSqlTranslation();
        if (sql != null && !sql.equals(this.sqlTranslation)) {
            return false;
        }
        if (sql == null && this.sqlTranslation != null) {
            return false;
        }
        List<Object> bvList = s.getSqlBvList();
        if (bvList != null && !bvList.equals(this.sqlBvList)) {
            return false;
        }
        if (bvList == null && this.sqlBvList != null) {
            return false;
        }

        return true;
    }

    /**
     * Mixes both field hashes into a seed of 31, skipping null fields; with both null the result
     * is 31. Objects that are equal by equals have equal fields and so equal hash codes.
     */
    public int hashCode() {
        int hc = 31;
        if (sqlTranslation != null) {
            hc ^= (31 * sqlTranslation.hashCode());
        }
        if (sqlBvList != null) {
            hc ^= (31 * sqlBvList.hashCode());
        }
        return hc;
    }

}
