/*
 * Keeps the endpoint metadata of one edge element table on top of what ElementTable holds: the
 * names of its source and destination vertex elements, a key for each end, and optional referenced
 * vertex columns. The two end keys are final and have no setters, so their getters return the same
 * instance every time. The referenced-column keys are replaced as a whole through their setters.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Edge element table: its source and destination vertex elements and the key columns that reference them.
 */
public class EdgeTable extends ElementTable {
    private String source;
    private String destination;
    /**
     * Created with the object and never replaced, so every caller of getSourceKey or
     * getDestinationKey sees one shared instance.
     */
    private final Key sourceKey = new Key();
    private final Key destinationKey = new Key();
    /**
     * Referenced vertex columns; null unless the metadata names them.
     */
    private Key refSourceVtColumns;
    /**
     * Like refSourceVtColumns, this stays null until its setter is called.
     */
    private Key refDestinationVtColumns;

    public EdgeTable(SchemaQualifiedName tableName) {
        super(tableName);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Key getSourceKey() {
        return sourceKey;
    }

    public Key getDestinationKey() {
        return destinationKey;
    }

    public Key getRefSourceVtColumns() {
        return refSourceVtColumns;
    }

    public void setRefSourceVtColumns(Key refSourceVtColumns) {
        this.refSourceVtColumns = refSourceVtColumns;
    }

    public Key getRefDestinationVtColumns() {
        return refDestinationVtColumns;
    }

    public void setRefDestinationVtColumns(Key refDestinationVtColumns) {
        this.refDestinationVtColumns = refDestinationVtColumns;
    }
}
