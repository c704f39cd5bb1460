// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An expression of the PGQL IR. Children are exposed through {@link #children()} so that visitors and
 * {@code ReplaceExpressions} can walk and substitute them generically.
 */
public interface QueryExpression {

  /**
   * The stub's ExpressionType leaves out entries the PGQL library defines, such as
   * TIME_WITH_TIMEZONE and TIMESTAMP_WITH_TIMEZONE, and no constant classes for those types are
   * given here.
   */
  enum ExpressionType {
    VARREF, PROP_ACCESS, BIND_VARIABLE, INTEGER, DECIMAL, STRING, BOOLEAN, DATE, TIME, TIMESTAMP,
    ADD, SUB, MUL, DIV, MOD, UMIN, AND, OR, NOT, EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL,
    STRING_CONCAT, AGGR_COUNT, AGGR_MIN, AGGR_MAX, AGGR_SUM, AGGR_AVG, AGGR_ARRAY_AGG, AGGR_LISTAGG,
    EXISTS, SCALAR_SUBQUERY, FUNCTION_CALL, CAST, CASE, IS_NULL, IS_NOT_NULL, SOURCE_DESTINATION_PREDICATE
  }

  ExpressionType getExpType();

  void accept(QueryExpressionVisitor v);

  /** The direct child expressions (empty for leaves). */
  default List<QueryExpression> children() {
    return Collections.emptyList();
  }

  /** Replaces the i-th child. */
  default void setChild(int i, QueryExpression exp) {
    throw new UnsupportedOperationException();
  }

  /** Common base: children in a list, value equality over class, children and {@link #attributes()}. */
  abstract class AbstractQueryExpression implements QueryExpression {
    private final ExpressionType type;
    protected final List<QueryExpression> args;

    protected AbstractQueryExpression(ExpressionType type, List<QueryExpression> args) {
      this.type = type;
      this.args = new ArrayList<>(args);
    }

    protected AbstractQueryExpression(ExpressionType type, QueryExpression... args) {
      this(type, Arrays.asList(args));
    }

    @Override
    public ExpressionType getExpType() {
      return type;
    }

    @Override
    public List<QueryExpression> children() {
      return args;
    }

    @Override
    public void setChild(int i, QueryExpression exp) {
      args.set(i, exp);
    }

    /** Non-child fields taking part in equals/hashCode. */
    protected List<Object> attributes() {
      return Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || o.getClass() != getClass()) {
        return false;
      }
      AbstractQueryExpression that = (AbstractQueryExpression) o;
      return args.equals(that.args) && attributes().equals(that.attributes());
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, args, attributes());
    }

    static String paren(QueryExpression e) {
      return e instanceof BinaryExpression ? "(" + e + ")" : String.valueOf(e);
    }

    static String join(List<QueryExpression> l) {
      return l.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }
  }

  abstract class UnaryExpression extends AbstractQueryExpression {
    protected UnaryExpression(ExpressionType type, QueryExpression exp) {
      super(type, exp);
    }

    public QueryExpression getExp() {
      return args.get(0);
    }
  }

  abstract class BinaryExpression extends AbstractQueryExpression {
    private final String op;

    protected BinaryExpression(ExpressionType type, String op, QueryExpression exp1, QueryExpression exp2) {
      super(type, exp1, exp2);
      this.op = op;
    }

    public QueryExpression getExp1() {
      return args.get(0);
    }

    public QueryExpression getExp2() {
      return args.get(1);
    }

    @Override
    public String toString() {
      return paren(getExp1()) + " " + op + " " + paren(getExp2());
    }
  }

  class VarRef extends AbstractQueryExpression {
    private QueryVariable variable;

    public VarRef(QueryVariable variable) {
      super(ExpressionType.VARREF);
      this.variable = variable;
    }

    public QueryVariable getVariable() {
      return variable;
    }

    public void setVariable(QueryVariable variable) {
      this.variable = variable;
    }

    @Override
    protected List<Object> attributes() {
      return Collections.singletonList(variable);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return PgqlUtils.printIdentifier(variable.getName());
    }
  }

  class PropertyAccess extends AbstractQueryExpression {
    private QueryVariable variable;
    private String propertyName;

    public PropertyAccess(QueryVariable variable, String propertyName) {
      super(ExpressionType.PROP_ACCESS);
      this.variable = variable;
      this.propertyName = propertyName;
    }

    public QueryVariable getVariable() {
      return variable;
    }

    public void setVariable(QueryVariable variable) {
      this.variable = variable;
    }

    public String getPropertyName() {
      return propertyName;
    }

    @Override
    protected List<Object> attributes() {
      return Arrays.asList(variable, propertyName);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return PgqlUtils.printIdentifier(variable.getName()) + "." + PgqlUtils.printIdentifier(propertyName);
    }
  }

  /** A {@code ?} parameter; indexes count from 1 in the order of the query text. */
  class BindVariable extends AbstractQueryExpression {
    private final int parameterIndex;

    public BindVariable(int parameterIndex) {
      super(ExpressionType.BIND_VARIABLE);
      this.parameterIndex = parameterIndex;
    }

    public int getParameterIndex() {
      return parameterIndex;
    }

    @Override
    protected List<Object> attributes() {
      return Collections.singletonList(parameterIndex);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return "?";
    }
  }

  /** Constants; {@code getValue()} gives the Java value. */
  abstract class Constant<T> extends AbstractQueryExpression {
    protected final T value;

    protected Constant(ExpressionType type, T value) {
      super(type);
      this.value = value;
    }

    public T getValue() {
      return value;
    }

    @Override
    protected List<Object> attributes() {
      return Collections.singletonList(value);
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    public static class ConstInteger extends Constant<Long> {
      public ConstInteger(long value) {
        super(ExpressionType.INTEGER, value);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    public static class ConstDecimal extends Constant<Double> {
      public ConstDecimal(double value) {
        super(ExpressionType.DECIMAL, value);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    public static class ConstString extends Constant<String> {
      public ConstString(String value) {
        super(ExpressionType.STRING, value);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "'" + value.replace("'", "''") + "'";
      }
    }

    public static class ConstBoolean extends Constant<Boolean> {
      public ConstBoolean(boolean value) {
        super(ExpressionType.BOOLEAN, value);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    public static class ConstDate extends Constant<LocalDate> {
      public ConstDate(LocalDate value) {
        super(ExpressionType.DATE, value);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "DATE '" + value + "'";
      }
    }

    public static class ConstTime extends Constant<LocalTime> {
      public ConstTime(LocalTime value) {
        super(ExpressionType.TIME, value);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "TIME '" + value.format(DateTimeFormatter.ISO_LOCAL_TIME) + "'";
      }
    }

    public static class ConstTimestamp extends Constant<LocalDateTime> {
      public ConstTimestamp(LocalDateTime value) {
        super(ExpressionType.TIMESTAMP, value);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "TIMESTAMP '" + value.toLocalDate() + " " + value.toLocalTime().format(DateTimeFormatter.ISO_LOCAL_TIME) + "'";
      }
    }
  }

  interface ArithmeticExpression {
    class Add extends BinaryExpression {
      public Add(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.ADD, "+", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Sub extends BinaryExpression {
      public Sub(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.SUB, "-", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Mul extends BinaryExpression {
      public Mul(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.MUL, "*", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Div extends BinaryExpression {
      public Div(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.DIV, "/", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Mod extends BinaryExpression {
      public Mod(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.MOD, "%", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class UMin extends UnaryExpression {
      public UMin(QueryExpression exp) {
        super(ExpressionType.UMIN, exp);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "-" + paren(getExp());
      }
    }
  }

  class StringConcat extends BinaryExpression {
    public StringConcat(QueryExpression exp1, QueryExpression exp2) {
      super(ExpressionType.STRING_CONCAT, "||", exp1, exp2);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
  }

  interface LogicalExpression {
    class And extends BinaryExpression {
      public And(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.AND, "AND", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Or extends BinaryExpression {
      public Or(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.OR, "OR", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Not extends UnaryExpression {
      public Not(QueryExpression exp) {
        super(ExpressionType.NOT, exp);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "NOT " + paren(getExp());
      }
    }
  }

  interface RelationalExpression {
    class Equal extends BinaryExpression {
      public Equal(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.EQUAL, "=", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class NotEqual extends BinaryExpression {
      public NotEqual(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.NOT_EQUAL, "<>", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Greater extends BinaryExpression {
      public Greater(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.GREATER, ">", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class GreaterEqual extends BinaryExpression {
      public GreaterEqual(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.GREATER_EQUAL, ">=", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Less extends BinaryExpression {
      public Less(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.LESS, "<", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class LessEqual extends BinaryExpression {
      public LessEqual(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.LESS_EQUAL, "<=", exp1, exp2);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }
  }

  interface Aggregation {
    /** An aggregate over {@code getExp()}; COUNT(*) has a null expression and no children. */
    abstract class AbstractAggregation extends AbstractQueryExpression {
      private final boolean distinct;
      private final String name;

      protected AbstractAggregation(ExpressionType type, String name, boolean distinct, QueryExpression exp) {
        super(type, exp == null ? Collections.<QueryExpression>emptyList() : Collections.singletonList(exp));
        this.name = name;
        this.distinct = distinct;
      }

      public QueryExpression getExp() {
        return args.isEmpty() ? null : args.get(0);
      }

      public boolean isDistinct() {
        return distinct;
      }

      @Override
      protected List<Object> attributes() {
        return Collections.singletonList(distinct);
      }

      protected String printArgs() {
        return getExp() == null ? "*" : (distinct ? "DISTINCT " : "") + getExp();
      }

      @Override
      public String toString() {
        return name + "(" + printArgs() + ")";
      }
    }

    class AggrCount extends AbstractAggregation {
      /** COUNT(*) when exp is null. */
      public AggrCount(boolean distinct, QueryExpression exp) {
        super(ExpressionType.AGGR_COUNT, "COUNT", distinct, exp);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrMin extends AbstractAggregation {
      public AggrMin(boolean distinct, QueryExpression exp) {
        super(ExpressionType.AGGR_MIN, "MIN", distinct, exp);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrMax extends AbstractAggregation {
      public AggrMax(boolean distinct, QueryExpression exp) {
        super(ExpressionType.AGGR_MAX, "MAX", distinct, exp);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrSum extends AbstractAggregation {
      public AggrSum(boolean distinct, QueryExpression exp) {
        super(ExpressionType.AGGR_SUM, "SUM", distinct, exp);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrAvg extends AbstractAggregation {
      public AggrAvg(boolean distinct, QueryExpression exp) {
        super(ExpressionType.AGGR_AVG, "AVG", distinct, exp);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrArrayAgg extends AbstractAggregation {
      public AggrArrayAgg(boolean distinct, QueryExpression exp) {
        super(ExpressionType.AGGR_ARRAY_AGG, "ARRAY_AGG", distinct, exp);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrListagg extends AbstractAggregation {
      private final String separator;

      /** separator may be null (no separator given). */
      public AggrListagg(boolean distinct, QueryExpression exp, String separator) {
        super(ExpressionType.AGGR_LISTAGG, "LISTAGG", distinct, exp);
        this.separator = separator;
      }

      public String getSeparator() {
        return separator;
      }

      @Override
      protected List<Object> attributes() {
        return Arrays.asList(isDistinct(), separator);
      }

      @Override
      protected String printArgs() {
        return super.printArgs() + (separator == null ? "" : ", " + new Constant.ConstString(separator));
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }
  }

  interface Function {
    /** EXISTS ( subquery ). */
    class Exists extends AbstractQueryExpression {
      private SelectQuery query;

      public Exists(SelectQuery query) {
        super(ExpressionType.EXISTS);
        this.query = query;
      }

      public SelectQuery getQuery() {
        return query;
      }

      @Override
      public boolean equals(Object o) {
        return this == o;
      }

      @Override
      public int hashCode() {
        return System.identityHashCode(this);
      }

      @Override
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "EXISTS ( " + query + " )";
      }
    }
  }

  /** ( subquery ) used as a value. */
  class ScalarSubquery extends AbstractQueryExpression {
    private SelectQuery query;

    public ScalarSubquery(SelectQuery query) {
      super(ExpressionType.SCALAR_SUBQUERY);
      this.query = query;
    }

    public SelectQuery getQuery() {
      return query;
    }

    @Override
    public boolean equals(Object o) {
      return this == o;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(this);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return "( " + query + " )";
    }
  }

  /**
   * [schema.][package.]name(args). PGQL built-ins (has_label, id, label, labels, ...) have lower-case names;
   * other unquoted names are upper-cased.
   */
  class FunctionCall extends AbstractQueryExpression {
    private final String schemaName;
    private final String packageName;
    private final String functionName;

    public FunctionCall(String schemaName, String packageName, String functionName, List<QueryExpression> args) {
      super(ExpressionType.FUNCTION_CALL, args);
      this.schemaName = schemaName;
      this.packageName = packageName;
      this.functionName = functionName;
    }

    public FunctionCall(String functionName, List<QueryExpression> args) {
      this(null, null, functionName, args);
    }

    public String getSchemaName() {
      return schemaName;
    }

    public String getPackageName() {
      return packageName;
    }

    public String getFunctionName() {
      return functionName;
    }

    public List<QueryExpression> getArgs() {
      return args;
    }

    @Override
    protected List<Object> attributes() {
      return Arrays.asList(schemaName, packageName, functionName);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return (schemaName == null ? "" : PgqlUtils.printIdentifier(schemaName) + ".")
          + (packageName == null ? "" : PgqlUtils.printIdentifier(packageName) + ".")
          + (functionName.equals(functionName.toLowerCase()) ? functionName : PgqlUtils.printIdentifier(functionName))
          + "(" + join(args) + ")";
    }
  }

  /** CAST(exp AS type); the type name is kept as written, upper-cased (e.g. STRING, INTEGER, VARCHAR2(10)). */
  class Cast extends UnaryExpression {
    private final String targetTypeName;

    public Cast(QueryExpression exp, String targetTypeName) {
      super(ExpressionType.CAST, exp);
      this.targetTypeName = targetTypeName;
    }

    public String getTargetTypeName() {
      return targetTypeName;
    }

    @Override
    protected List<Object> attributes() {
      return Collections.singletonList(targetTypeName);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return "CAST(" + getExp() + " AS " + targetTypeName + ")";
    }
  }

  /**
   * CASE [operand] WHEN w1 THEN t1 ... [ELSE e] END. Children: operand (if any), then w1, t1, w2, t2, ..., then
   * the else expression (if any).
   */
  class CaseExpression extends AbstractQueryExpression {
    private final boolean hasOperand;
    private final boolean hasElse;

    public CaseExpression(QueryExpression operand, List<QueryExpression> whenThenExps, QueryExpression elseExp) {
      super(ExpressionType.CASE, concat(operand, whenThenExps, elseExp));
      this.hasOperand = operand != null;
      this.hasElse = elseExp != null;
    }

    private static List<QueryExpression> concat(QueryExpression operand, List<QueryExpression> whenThen,
        QueryExpression elseExp) {
      List<QueryExpression> l = new ArrayList<>();
      if (operand != null) {
        l.add(operand);
      }
      l.addAll(whenThen);
      if (elseExp != null) {
        l.add(elseExp);
      }
      return l;
    }

    /** null for a searched CASE. */
    public QueryExpression getOperand() {
      return hasOperand ? args.get(0) : null;
    }

    /** Alternating WHEN and THEN expressions. */
    public List<QueryExpression> getWhenThenExps() {
      return args.subList(hasOperand ? 1 : 0, args.size() - (hasElse ? 1 : 0));
    }

    public QueryExpression getElseExp() {
      return hasElse ? args.get(args.size() - 1) : null;
    }

    @Override
    protected List<Object> attributes() {
      return Arrays.asList(hasOperand, hasElse);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("CASE");
      if (hasOperand) {
        sb.append(' ').append(getOperand());
      }
      List<QueryExpression> wt = getWhenThenExps();
      for (int i = 0; i + 1 < wt.size(); i += 2) {
        sb.append(" WHEN ").append(wt.get(i)).append(" THEN ").append(wt.get(i + 1));
      }
      if (hasElse) {
        sb.append(" ELSE ").append(getElseExp());
      }
      return sb.append(" END").toString();
    }
  }

  class IsNull extends UnaryExpression {
    public IsNull(QueryExpression exp) {
      super(ExpressionType.IS_NULL, exp);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return paren(getExp()) + " IS NULL";
    }
  }

  class IsNotNull extends UnaryExpression {
    public IsNotNull(QueryExpression exp) {
      super(ExpressionType.IS_NOT_NULL, exp);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return paren(getExp()) + " IS NOT NULL";
    }
  }

  /** {@code v IS [NOT] SOURCE OF e} / {@code v IS [NOT] DESTINATION OF e}. Children: vertex ref, edge ref. */
  class SourceDestinationPredicate extends AbstractQueryExpression {
    private final boolean source;
    private final boolean not;

    public SourceDestinationPredicate(VarRef vertexReference, VarRef edgeReference, boolean source, boolean not) {
      super(ExpressionType.SOURCE_DESTINATION_PREDICATE, vertexReference, edgeReference);
      this.source = source;
      this.not = not;
    }

    public VarRef getVertexReference() {
      return (VarRef) args.get(0);
    }

    public VarRef getEdgeReference() {
      return (VarRef) args.get(1);
    }

    /** true for SOURCE OF, false for DESTINATION OF. */
    public boolean isSource() {
      return source;
    }

    public boolean isNot() {
      return not;
    }

    @Override
    protected List<Object> attributes() {
      return Arrays.asList(source, not);
    }

    @Override
    public void accept(QueryExpressionVisitor v) { v.visit(this); }

    @Override
    public String toString() {
      return args.get(0) + " IS " + (not ? "NOT " : "") + (source ? "SOURCE" : "DESTINATION") + " OF " + args.get(1);
    }
  }
}
