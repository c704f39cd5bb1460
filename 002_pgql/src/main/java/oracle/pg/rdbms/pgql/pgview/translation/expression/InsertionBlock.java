package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.DbmsUtils;

/**
 * Plsql block bulk insert is implemented as cursor on the select part (insertion matching and binding part). 
 * The number of inserted elements is returned through the bind parameter of the block.
 * Non-null constraint on primary key columns of insertions is ensured.
 *
 */
public class InsertionBlock extends TableExpression {

  /**
   * When true the inserts run once per row fetched from the match result; otherwise they run once.
   */
  public boolean hasMatchTable;
  private final Set<String> declaredVariables;
  // list of variables (primary keys from query cursor/subquery) ordered as needed for binding
  private final List<String> selectVariables;
  private final List<String> declareVariables;
  private final List<ElementInsertion> insertions;
  /**
   * Maps a variable name to its index in insertions, so a later insertion of the same variable can
   * find the earlier one.
   */
  private final Map<String, Integer> insertionsVariables;

  public InsertionBlock(boolean hasMatchTable) {

    this.hasMatchTable = hasMatchTable;
    declaredVariables = new HashSet<>();
    declareVariables = new ArrayList<>();
    selectVariables = new ArrayList<>();
    insertions = new ArrayList<>();
    insertionsVariables = new HashMap<>();
  }

  /**
   * 
   * Declares a variable of the given column's type once; match variables are also
   * fetched from the cursor.
   * 
   */
  public void addVariable(String variableName, String tableName, String column,
      boolean isMatchVariable) {

    if (isMatchVariable) {
      // Added on every call, even when already declared, because the fetch target list must follow
      // the cursor column order.
      selectVariables.add(variableName);
    }
    // A variable is declared only once even if several insertions request it.
    if (!declaredVariables.contains(variableName)) {
      declareVariables.add("  " + variableName + "  " + tableName + "." + column + "%type;\n");
      declaredVariables.add(variableName);
    }
  }

  public void addInsert(ElementInsertion insert) {

    insertions.add(insert);
    insertionsVariables.put(insert.getVariableName(), insertions.size() - 1);
    insert.addVariablesToBlock(this);
  }

  public ElementInsertion checkDuplicate(String variableName) {
    ElementInsertion duplicate = null;
    if (insertionsVariables.containsKey(variableName)) {
      duplicate = insertions.get(insertionsVariables.get(variableName));
      // Marks the earlier insertion as duplicate, so it prints nothing and the caller can merge it
      // into the new one.
      duplicate.setDuplicate();
    }
    return duplicate;
  }

  /**
   * Builds the block of plsql code implementing bulk insert.
   * For each row of the cursor created by the matching sql call, insert rows for each vertex/edge.
   */
  @Override
  public String prettyPrint() {

    String inserts = insertions.stream().map(ElementInsertion::prettyPrint)
        .collect(Collectors.joining());
    String declares = String.join("", declareVariables);

    if (hasMatchTable) {
      String selectProperties = String.join(", ", selectVariables);

      // cursor(query) implementation where cnt is used to count inserted rows and return value
      return "DECLARE\n" + "  curs  SYS_REFCURSOR;\n" + "  cnt   NUMBER := 0;\n" + declares
          + "BEGIN\n" + "  open curs for\n    "
          + DbmsUtils.escapeAndEnquoteLiteral("SELECT " + selectProperties + "\n     FROM " + gttTableName,
              false)
          + ";\n" + "  fetch curs into " + selectProperties + ";\n"
          + "  while curs%FOUND loop\n" + inserts + "    fetch curs into " + selectProperties
          + ";\n" + "  end loop;\n" + "  close curs;\n" + "  ? := cnt;\n" + "END;\n";
    } else {
      // only insertions remaining
      return "DECLARE\n" + "  cnt   NUMBER := 0;\n" + declares + "BEGIN\n" + inserts
          + "  ? := cnt;\n" + "END;\n";
    }
  }

}
