/*
 * Holds the schema-qualified table name, the labels and the key of a graph element table; labels
 * and key start empty and are filled in through addLabel and the key's add.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.HashSet;
import java.util.Set;

import oracle.pgql.lang.ir.SchemaQualifiedName;

public abstract class ElementTable {
  public final SchemaQualifiedName tableName;
  public final Set<Label> labels;
  public final Key key;


  public ElementTable(SchemaQualifiedName tableName){
    this.tableName = tableName;
    this.labels = new HashSet<>();
    this.key = new Key();
  }

  public SchemaQualifiedName getTableName(){
    return this.tableName;
  }

  /**
   * Label does not override equals, so the set only drops the very same Label instance added
   * twice.
   */
  public void addLabel(Label label) { this.labels.add(label); }

  public Set<Label> getLabels(){
    // Returns the live set, so changes made by the caller affect this table.
    return this.labels;
  }

  public Key getKey(){
    return this.key;
  }
}
