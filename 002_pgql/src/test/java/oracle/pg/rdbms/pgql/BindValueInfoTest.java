/*
 * Checks that BindValueInfo refuses null values and reads of untyped indices, and records a type
 * for each PGQL index as values are set. It also checks that encoded markers in translated SQL
 * become JDBC '?' placeholders, with the values reported in SQL order, where one PGQL index can
 * fill several SQL positions.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;

import org.junit.jupiter.api.Test;

/**
 * Bind values: their types, their SQL positions and values set after translation.
 */
public class BindValueInfoTest {

  @Test
  void checksTypesAndValues() {
    BindValueInfo bvInfo = BindValueInfo.getBindValueInfo();
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class, () -> bvInfo.setString(1, null));
    assertEquals("Setting parameters to null is not allowed", e.getMessage());
    // No setter has run for index 2 yet, so its type is unknown and the lookup throws.
    e = assertThrows(PgqlToSqlException.class, () -> bvInfo.getBindVarType(new BindVariable(2)));
    assertEquals("Bind variable 2 has undefined type", e.getMessage());
    bvInfo.setBoolean(2, true);
    // Indices need not be contiguous: 2, 25 and 70 each take their type from the setter used, and
    // setLong gives INTEGER.
    bvInfo.setLong(25, 5L);
    bvInfo.setString(70, "far");
    assertEquals(ExpressionType.BOOLEAN, bvInfo.getBindVarType(new BindVariable(2)));
    assertEquals(ExpressionType.INTEGER, bvInfo.getBindVarType(new BindVariable(25)));
    assertEquals(ExpressionType.STRING, bvInfo.getBindVarType(new BindVariable(70)));
  }

  @Test
  void mapsMarkersToSqlPositions() {
    BindValueInfo bvInfo = BindValueInfo.getBindValueInfo();
    bvInfo.setString(1, "a");
    bvInfo.setBoolean(2, false);
    String b1 = BindValueInfo.getBvEncoding(new BindVariable(1));
    String b2 = BindValueInfo.getBvEncoding(new BindVariable(2));
    // Marker 1 appears twice, so the SQL gets three '?' and the list for query 0 is a, N, a, with
    // false shown as N.
    assertEquals("x =?AND y =?OR z =?", bvInfo.processBindVariables("x =" + b1 + "AND y =" + b2 + "OR z =" + b1, 0));
    assertEquals(Arrays.asList("a", "N", "a"), bvInfo.getSqlBvList(0));

    // The list reflects current values, so setting index 1 again changes both of its positions
    // without processing the SQL again.
    bvInfo.setString(1, "b");
    assertEquals(Arrays.asList("b", "N", "b"), bvInfo.getSqlBvList(0));
    // Index 1 maps to query 0 at SQL positions 0 and 2.
    assertEquals(new Pair<>(0, List.of(0, 2)), bvInfo.getBindPositions(1));
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class, () -> bvInfo.getBindPositions(3));
    assertEquals("Tried to set bind variable 3 but the query only has 2 bind variables", e.getMessage());
  }
}
