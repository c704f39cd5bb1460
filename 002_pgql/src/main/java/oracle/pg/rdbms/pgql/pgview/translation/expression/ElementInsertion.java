package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlUtils;

/**
 * Builds the PL/SQL insert of one vertex or edge; values and columns are parallel lists, so entry
 * i of values is written into column i.
 */
public class ElementInsertion extends TableExpression {

  private final String variableName;
  private final String tableName;
  private final List<String> key;
  private final List<String> columns;
  private final List<String> values;
  private final List<Integer> srcOrDstCols;
  private final List<String> srcOrDstVertexNames;
  private String combineCheck;

  /**
   * Whether another insertion of the same variable/element exists, in which case
   * this one prints nothing
   */
  private boolean isDuplicate;

  public ElementInsertion(String variableName, String tableName, List<String> key) {

    this.variableName = variableName;
    this.tableName = tableName;
    this.key = key;
    this.columns = new ArrayList<>();
    this.values = new ArrayList<>();
    srcOrDstCols = new ArrayList<>();
    srcOrDstVertexNames = new ArrayList<>();
    combineCheck = "";
    isDuplicate = false;
  }

  public void addValue(String value, String column, boolean isSrcOrDstKey, String vertexName) {

    values.add(value);
    columns.add(column);
    if (isSrcOrDstKey) {
      // Records the position just appended, so srcOrDstCols indexes into columns and values at the
      // time of the call.
      srcOrDstCols.add(columns.size() - 1);
      srcOrDstVertexNames.add(vertexName);
    }
  }

  /**
   * Declare in the generated plsql block variables needed to store primary keys
   * of inserted elements
   *
   */
  public void addVariablesToBlock(InsertionBlock insertionBlock) {

    // One variable per key column, named variable_keycolumn, receives the key returned by the
    // insert; prettyPrint builds the same names, so both must change together.
    key.forEach(
        keyColumn -> insertionBlock.addVariable(
            PgqlUtils.escapeAndEnquoteIdentifier(variableName + "_" + keyColumn), tableName,
            PgqlUtils.escapeAndEnquoteIdentifier(keyColumn), false));
  }

  public String getTableName() {

    return tableName;
  }

  public String getVariableName() {

    return variableName;
  }
  
  public void setDuplicate() {

    isDuplicate = true;
  }

  /**
   * Collapses columns a b and a c in columns a, b and c ensuring the values are also the same
   */
  public void combine(ElementInsertion elementInsertion) {

    // Only the other insertion's plain columns are merged; its source or destination key positions
    // are not carried over.
    int numCols = elementInsertion.columns.size();
    int thisColumns = columns.size();
    for (int i = 0; i < numCols; i++) {
      String column = elementInsertion.columns.get(i);
      String value = elementInsertion.values.get(i);
      boolean isCommon = false;
      // Limited to the original column count so columns appended in this loop are not matched
      // again.
      for (int j = 0; j < thisColumns; j++) {
        if (columns.get(j).equals(column)) {
          isCommon = true;
          // A shared column keeps this insertion's value and adds a runtime check that the other
          // value equals it.
          combineCheck += buildValueCheck(values.get(j), value, column,
              elementInsertion.getVariableName(), column, false);
        }
      }
      if (!isCommon) {
        columns.add(column);
        values.add(value);
      }
    }
  }

  /**
   * Collapses columns of primary keys of source or destination vertex equal to the referenced properties
   */
  private String getSrcOrDstKeyCheck() {

    String check = "";
    // Walks backwards so removing a later index does not shift positions still to be visited.
    for (int j = srcOrDstCols.size() - 1; j >= 0; j--) {
      int idx = srcOrDstCols.get(j);
      String column = columns.get(idx);
      for (int i = 0; i < idx; i++) {
        if (column.equals(columns.get(i))) {
          String value1 = values.get(i);
          String vertexKey = values.get(idx);
          String vertexName = srcOrDstVertexNames.get(j);
          // Recovers the vertex key column by dropping the vertex name prefix, e.g. "v_ID" with
          // vertex "v" gives "ID".
          String vertexKeyColumn = vertexKey.replaceFirst(vertexName + "_", "");
          check += buildValueCheck(value1, vertexKey, column, vertexName, vertexKeyColumn, true);
          // The explicit property earlier in the list is kept; the vertex key copy is dropped
          // after the check is emitted, so the first earlier column of that name is checked alone.
          columns.remove(idx);
          values.remove(idx);
          break;
        }
      }
    }
    return check;
  }

  /**
   * Generates block to ensure that flattening an explicit property of the element
   * with the implicit reference to source or destination vertex will generate the 
   * same value otherwise insertion of data is ambiguous
   */
  private String buildValueCheck(String value1, String value2, String column1, String vertexName,
      String column2, boolean isKey) {

    // SQLCODE -6502 is the PL/SQL numeric or value error raised when comparing values of
    // incompatible types; it is reported as the same mismatch, any other error is re-raised.
    return "    BEGIN\n" + "      if " + value1 + " <> " + value2 + " then\n" + "        "
        + getErrorMessage(value1, value2, column1, vertexName, column2, isKey)
        + "      end if;\n" + "     EXCEPTION when others then\n"
        + "      if SQLCODE != -6502 then\n" + "        raise;\n" + "      else\n"
        + "        "
        + getErrorMessage(value1, value2, column1, vertexName, column2, isKey)
        + "      end if;\n" + "    END;\n";
  }

  private String getErrorMessage(String value1, String vertexKey, String column,
      String vertexName, String vertexColumn, boolean isKey) {

    String propMsg = isKey ? " references vertex key " : " is the same as ";
    return "raise_application_error(-20000, "
        + DbmsUtils.escapeAndEnquoteLiteral("Cannot insert edge " + variableName + " because property "
            + variableName + "." + column + propMsg + "property " + vertexName + "." + vertexColumn
            + " but its value ", false)
        + " || " + value1 + " || " + DbmsUtils.escapeAndEnquoteLiteral(" is not the same as value ", false)
        + " || " + vertexKey + " || "
        + DbmsUtils.escapeAndEnquoteLiteral(" defined in insertion of vertex " + vertexName, false)
        + ");\n";
  }

  /**
   * Generates the PL/SQL insert of the element corresponding to this object.
   * Checks values shared with source or destination vertex keys and combined insertions.
   * Checks null constraint for primary keys.
   *
   */
  @Override
  public String prettyPrint() {
    
    if (isDuplicate) {
      // this element was already inserted in the same operation
      return "";
    }
    
    // Key columns and key variables are built in the same order, so RETURNING INTO pairs each
    // column with its variable.
    String keyCols = key.stream().map(PgqlUtils::escapeAndEnquoteIdentifier)
        .collect(Collectors.joining(", "));
    List<String> keyVars = key.stream()
        .map(keyColumn -> PgqlUtils.escapeAndEnquoteIdentifier(variableName + "_" + keyColumn))
        .collect(Collectors.toList());

    String nullCheck = keyVars.stream().map(keyVar -> keyVar + " IS NULL ")
        .collect(Collectors.joining(" or "));

    // Must run before columns and values are joined below, since it removes duplicated key columns
    // from them.
    String srcOrDstCheck = getSrcOrDstKeyCheck();

    // cnt counts each inserted row and is returned by the enclosing block.
    return srcOrDstCheck + combineCheck + "    INSERT INTO " + tableName + "("
        + String.join(", ", columns) + ")\n" + "      VALUES(" + String.join(", ", values) + ")\n"
        + "      RETURNING " + keyCols + " INTO " + String.join(", ", keyVars) + ";\n" + "    if "
        + nullCheck + " then\n" + "      raise_application_error(-20000, "
        + DbmsUtils.escapeAndEnquoteLiteral(
            "Cannot insert element " + variableName + ". Please, provide non-null key values.",
            false)
        + ");\n" + "    end if;\n" + "    cnt := cnt + 1;\n";
  }

}
