/*
 * Renders an XMLTABLE that expands the EXP_PATH column of the base alias into one row per
 * EXPRESSIONS node, with the given columns, under the base alias plus _xmltab. Duplicate column
 * names are dropped at construction. When a row number is requested, the table is wrapped in a
 * lateral subquery that adds ROWNUM as ROWN_$, and the rows can first be put in reverse order.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.PgqlUtils;

/**
 * Represents a XMLTABLE table-like expression
 */
public class XmlTable extends TableExpression {

  public static final String ROWNUM_COL = "\"ROWN_$\"";
  public static final String ALIAS_SUFFIX = "_xmltab";
  public static final String DUMMY_COL = "\"DUMMY_$\"";

  private final String baseAlias;
  private final String alias;
  private final List<Column> columns;
  private final boolean addRownum;
  private final boolean isReversed;

  public XmlTable(String baseAlias, List<Column> columns, boolean addRownum, boolean isReversed) {

    this.baseAlias = PgqlUtils.printIdentifier(baseAlias);
    this.alias = getTableAlias(baseAlias);
    this.columns = removeDuplicateColumns(columns);
    this.addRownum = addRownum;
    this.isReversed = isReversed;
  }

  @Override
  public String prettyPrint() {

    String columnsClause = getColumnsClause();
    String xmlTable = "xmltable('/EXP_PATH/EXPRESSIONS'"
        + " passing xmltype(nvl(" + baseAlias + ".\"EXP_PATH\", '')) "
        + columnsClause + ")";
    if (addRownum) {
      String selectColumns = columns.stream()
          .map(column -> oracle.pg.rdbms.pgql.PgqlUtils.escapeAndEnquoteIdentifier(column.columnName))
          .collect(Collectors.joining(", "));
      boolean hasColumns = columns.size() > 0;
      if (isReversed) {
        // The inner query orders rows by ROWNUM descending, so the outer ROWNUM counts them from
        // last to first; with no columns it selects 1 to stay valid.
        xmlTable = "(SELECT " + (hasColumns ? selectColumns : "1") + " FROM " + xmlTable
            + " ORDER BY ROWNUM desc)";
      }
      // The comma is added only when columns come before ROWNUM.
      xmlTable = "lateral ( SELECT " + selectColumns
          + (hasColumns ? ", " : "") + "ROWNUM AS " + ROWNUM_COL + " FROM " + xmlTable + ")";
    }
    return xmlTable + " " + alias;
  }

  private List<Column> removeDuplicateColumns(List<Column> columns) {

    Set<String> columnNames = new HashSet<>();
    List<Column> newColumns = new ArrayList<>();
    for (Column column : columns) {
      // The first column with a given quoted name is kept, and later ones with that name are
      // dropped even if their type or path differs.
      if (!columnNames.contains(column.columnName)) {
        newColumns.add(column);
        columnNames.add(column.columnName);
      }
    }
    return newColumns;
  }

  private String getColumnsClause() {

    return "columns " + (columns.size() > 0
        ? columns.stream().map(Column::prettyPrint).collect(Collectors.joining(", "))
        : XmlTable.DUMMY_COL + " VARCHAR2(1) path '/EXPRESSIONS'");
  }

  public static String getTableAlias(String baseAlias) {

    return PgqlUtils.printIdentifier(baseAlias + ALIAS_SUFFIX);
  }

  public static class Column {

    final String columnName;
    final String type;
    final String path;

    public Column(String columnName, String type, String path) {

      // The name is quoted here, so the duplicate check and the rendered output both use the
      // quoted form.
      this.columnName = oracle.pg.rdbms.pgql.PgqlUtils.escapeAndEnquoteIdentifier(columnName);
      this.type = type;
      this.path = path;
    }

    public String prettyPrint() {

      return columnName + " " + type + " path '" + path + "'";
    }
  }
}
