/*
 * Prints a FROM item as a table name, qualified by its schema when one is given and followed by an
 * alias when one is given, with each part passed through printIdentifier.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public class TableReference extends TableExpression {

  private final String schemaName;
  private final String tableName;
  private final QueryVariable alias;

  public TableReference(SchemaQualifiedName schemaQualifiedName, QueryVariable alias) {

    this.schemaName = schemaQualifiedName.getSchemaName();
    this.tableName = schemaQualifiedName.getName();
    this.alias = alias;
  }

  @Override
  public String prettyPrint() {

    String tablePrint = "";
    // A null schema leaves the table unqualified and a null alias omits the alias, so schema S,
    // table T and alias x print as S.T x, formatted by printIdentifier.
    if (schemaName != null) {
      tablePrint += PgqlUtils.printIdentifier(schemaName) + ".";
    }
    tablePrint += PgqlUtils.printIdentifier(tableName);
    if (alias != null) {
      tablePrint += " " + PgqlUtils.printIdentifier(alias.getName());
    }
    return tablePrint;
  }
}
