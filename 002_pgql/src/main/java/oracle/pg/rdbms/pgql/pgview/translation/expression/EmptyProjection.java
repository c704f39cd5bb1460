/*
 * Builds a query that has the select list's column names but returns no rows: each name is
 * selected as null from SYS.DUAL under a filter that is never true, and the result is passed
 * through wrapSubquery.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.List;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.ExpAsVar;

/**
 * Represents {@code SELECT null AS <alias>, null AS <alias>, ... FROM SYS.DUAL WHERE 1=0}
 */
public class EmptyProjection extends TableExpression {

  private final String projectionHeader;

  public EmptyProjection(List<ExpAsVar> selectElements) {

    this.projectionHeader = getEmptyProjectionHeader(selectElements);
  }

  private String getEmptyProjectionHeader(List<ExpAsVar> selectElements) {

    final StringBuilder header = new StringBuilder();
    // With no select elements the header is a bare null, so the query keeps one column instead of
    // an empty SELECT list.
    if (selectElements.size() == 0) {
      return "null";
    }
    for (int i = 0; i < selectElements.size(); i++) {
      ExpAsVar selectable = selectElements.get(i);
      header.append("null AS ").append(PgqlUtils.escapeAndEnquoteIdentifier(selectable.getName()));
      // The separator goes only between items, so two elements give null AS <first>, null AS
      // <second> with no trailing comma.
      if (i != selectElements.size() - 1) {
        header.append(", ");
      }
    }
    return header.toString();
  }

  @Override
  public String prettyPrint() {

    String query = "SELECT " + projectionHeader + " FROM SYS.DUAL WHERE 1=0";
    return wrapSubquery(query);
  }
}
