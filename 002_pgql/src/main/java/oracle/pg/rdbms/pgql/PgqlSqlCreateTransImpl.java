/*
 * Holds the graph schema, graph name and translation array given to the constructor and returns
 * them as given; the array is stored without copying. The translation type is always CREATE.
 */
package oracle.pg.rdbms.pgql;

public class PgqlSqlCreateTransImpl implements PgqlSqlCreateTrans {

    private String graphSchema;
    private String graphName;
    private Object[] createTranslation;

    public PgqlSqlCreateTransImpl(String graphSchema, String graphName, Object[] createTranslation) {
        this.graphSchema = graphSchema;
        this.graphName = graphName;
        this.createTranslation = createTranslation;
    }

    @Override
    public TranslationType getTranslationType() {
        return TranslationType.CREATE;
    }

    @Override
    public String getGraphSchema() {
        return graphSchema;
    }

    @Override
    public String getGraphName() {
        return graphName;
    }

    @Override
    public Object[] getCreateTranslation() {
        return createTranslation;
    }

}
