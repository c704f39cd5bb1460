/*
 * Pairs a PGQL property name and type with the Column, of the same type plus a length, that stores
 * its values.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

/**
 * Property backed by a table column
 */
public class Property extends oracle.pgql.lang.metadata.Property {
    public Column column;

    public Property(String name, String column, String type, int length) {
        super(name, type);
        this.column = new Column(column, type, length);
    }

    public Column getColumn(){
        return column;
    }
}
