/*
 * Holds the schema and graph name of a DROP PROPERTY GRAPH translation, plus an optional drop
 * statement, and reports its kind as DROP so callers can branch on getTranslationType before
 * casting.
 */
package oracle.pg.rdbms.pgql;

public class PgqlSqlDropTransImpl implements PgqlSqlDropTrans{

    private String graphSchema;
    private String graphName;
    private String dropTranslation;

    /**
     * PgqlTranslator builds this with a null drop translation, so only the two names identify the
     * graph.
     */
    public PgqlSqlDropTransImpl(String graphSchema, String graphName, String dropTranslation) {
        this.graphSchema = graphSchema;
        this.graphName = graphName;
        this.dropTranslation = dropTranslation;
    }

    @Override
    public PgqlSqlTrans.TranslationType getTranslationType() {
        return TranslationType.DROP;
    }

    @Override
    public String getGraphSchema() {
        return this.graphSchema;
    }

    @Override
    public String getGraphName() {
        return this.graphName;
    }

    // may be null
    @Override
    public String getDropTranslation() {
        return this.dropTranslation;
    }

}
