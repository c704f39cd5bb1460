/*
 * Holds one cached PGQL-to-SQL translation with its bind-value info. TranslationCache stores these
 * under a key of the connection's schema, graph, query text and options.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlSqlTrans;

public class TranslationCacheValue {
    private PgqlSqlTrans sqlTrans;
    private BindValueInfo bvInfo;
    /**
     * Graph the translation depends on, as given to TranslationCache.cacheTranslation; it can
     * differ from the connection's default schema and graph used in the lookup key.
     */
    private String schemaName;
    private String graphName;

    public TranslationCacheValue(PgqlSqlTrans sqlTrans, BindValueInfo bvInfo, String schemaName, String graphName) {
        this.sqlTrans = sqlTrans;
        this.bvInfo = bvInfo;
        this.schemaName = schemaName;
        this.graphName = graphName;
    }

    public PgqlSqlTrans getSqlTrans() {
        return sqlTrans;
    }

    public void setSqlTrans(PgqlSqlTrans sqlTrans) {
        this.sqlTrans = sqlTrans;
    }

    public BindValueInfo getBvInfo() {
        return bvInfo;
    }

    public void setBvInfo(BindValueInfo bvInfo) {
        this.bvInfo = bvInfo;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getGraphName() {
        return graphName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }
}
