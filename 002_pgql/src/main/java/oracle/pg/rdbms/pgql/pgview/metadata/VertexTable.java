package oracle.pg.rdbms.pgql.pgview.metadata;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Vertex tables add nothing beyond the element table; the type marks the role.
 */
public class VertexTable extends ElementTable {
    /**
     * Constructs a vertex table.
     * @param tableName - Table name
     */
    public VertexTable(SchemaQualifiedName tableName) {
        super(tableName);
    }
}
