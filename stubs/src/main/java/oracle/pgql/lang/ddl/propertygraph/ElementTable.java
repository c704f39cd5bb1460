// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/** A vertex or edge table: [schema.]table [AS alias] [KEY (...)] labels. The alias defaults to the table name. */
public abstract class ElementTable {

  private SchemaQualifiedName tableName;
  private String tableAlias;
  private Key key;
  private List<Label> labels;

  protected ElementTable(SchemaQualifiedName tableName, String tableAlias, Key key, List<Label> labels) {
    this.tableName = tableName;
    this.tableAlias = tableAlias;
    this.key = key;
    this.labels = labels;
  }

  public SchemaQualifiedName getTableName() {
    return tableName;
  }

  public String getTableAlias() {
    return tableAlias;
  }

  /** null when KEY is omitted. */
  public Key getKey() {
    return key;
  }

  public void setKey(Key key) {
    this.key = key;
  }

  public List<Label> getLabels() {
    return labels;
  }

  protected String printHead() {
    return tableName + " AS " + PgqlUtils.printIdentifier(tableAlias) + (key == null ? "" : " KEY " + key);
  }

  protected String printLabels() {
    return labels.stream().map(l -> " " + l).collect(Collectors.joining());
  }
}
