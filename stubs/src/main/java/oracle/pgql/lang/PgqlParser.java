// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ddl.CallStatement;
import oracle.pgql.lang.ddl.propertygraph.BaseGraph;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.CreateSuperPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.DropPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.PgqlStatement;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.ir.modify.AbstractInsertion;
import oracle.pgql.lang.ir.modify.DeleteClause;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.Modification;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.Update;
import oracle.pgql.lang.ir.modify.UpdateClause;
import oracle.pgql.lang.ir.modify.VertexInsertion;
import oracle.pgql.lang.ir.unnest.OneRowPerMatch;
import oracle.pgql.lang.ir.unnest.OneRowPerStep;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** Hand-written tokenizer and recursive-descent parser for the PGQL statements this project uses. */
final class PgqlParser {

  private static final Set<String> BUILTINS = new HashSet<>(Arrays.asList("has_label", "id", "label", "labels",
      "vertex_id", "edge_id", "vertex_key", "edge_key", "element_number", "matchnum", "is_source_of",
      "is_destination_of", "in_degree", "out_degree", "all_different", "vertex_equal", "edge_equal"));

  private enum T {
    IDENT, QIDENT, STRING, NUMBER, SYM, EOF
  }

  private static final class Tok {
    final T type;
    final String text;
    final int line;
    final int col;

    Tok(T type, String text, int line, int col) {
      this.type = type;
      this.text = text;
      this.line = line;
      this.col = col;
    }

    @Override
    public String toString() {
      return type == T.EOF ? "end of input" : type == T.QIDENT ? "\"" + text + "\"" : type == T.STRING
          ? "'" + text + "'" : text;
    }
  }

  private static final class ParseError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    ParseError(Tok at, String message) {
      super("Error at line " + at.line + ", column " + at.col + ": " + message);
    }
  }

  /** A name seen before the variables are known; replaced during resolution. */
  private static final class Unresolved extends QueryVariable {
    final Tok tok;

    Unresolved(String name, Tok tok) {
      super(name, false);
      this.tok = tok;
    }

    @Override
    public VariableType getVariableType() {
      return null;
    }
  }

  private static final class Scope {
    final Scope parent;
    final Map<String, QueryVariable> vars = new LinkedHashMap<>();

    Scope(Scope parent) {
      this.parent = parent;
    }

    void add(QueryVariable v) {
      vars.putIfAbsent(v.getName(), v);
    }

    QueryVariable find(String name, boolean forProperty) {
      for (Scope s = this; s != null; s = s.parent) {
        QueryVariable v = s.vars.get(name);
        if (v != null && !(forProperty && v instanceof ExpAsVar)) {
          return v;
        }
      }
      return null;
    }
  }

  /** The MATCH patterns of one query. */
  private final class Pattern {
    final Map<String, QueryVertex> vertexByName = new HashMap<>();
    final Set<QueryVertex> vertices = new LinkedHashSet<>();
    final Set<VertexPairConnection> connections = new LinkedHashSet<>();
    final Set<QueryExpression> constraints = new LinkedHashSet<>();
    SchemaQualifiedName graphName;
  }

  private final String text;
  private final List<Tok> toks = new ArrayList<>();
  private int p;
  private int bindCount;
  private int anonCount;
  private final Map<SelectQuery, Boolean> starQueries = new HashMap<>();
  private final Map<QueryEdge, Tok[]> pendingEdgeEnds = new LinkedHashMap<>();

  PgqlParser(String text) {
    this.text = text;
  }

  PgqlResult parseStatement() {
    try {
      lex();
      PgqlStatement stmt = statement();
      acceptSym(";");
      if (peek().type != T.EOF) {
        throw error(peek(), "unexpected " + peek());
      }
      return new PgqlResult(true, null, stmt);
    } catch (ParseError e) {
      return new PgqlResult(false, e.getMessage(), null);
    }
  }

  // ------------------------------------------------------------------ tokenizer

  private void lex() {
    int i = 0;
    int line = 1;
    int lineStart = 0;
    int n = text == null ? 0 : text.length();
    while (i < n) {
      char c = text.charAt(i);
      int col = i - lineStart + 1;
      if (c == '\n') {
        line++;
        lineStart = ++i;
      } else if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
        int end = text.indexOf("*/", i + 2);
        if (end < 0) {
          throw error(new Tok(T.EOF, "", line, col), "unterminated comment");
        }
        for (; i < end + 2; i++) {
          if (text.charAt(i) == '\n') {
            line++;
            lineStart = i + 1;
          }
        }
      } else if (Character.isLetter(c) || c == '_') {
        int j = i;
        while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
            || text.charAt(j) == '$')) {
          j++;
        }
        toks.add(new Tok(T.IDENT, text.substring(i, j).toUpperCase(), line, col));
        i = j;
      } else if (c == '"' || c == '\'') {
        StringBuilder sb = new StringBuilder();
        int j = i + 1;
        while (true) {
          if (j >= n) {
            throw error(new Tok(T.EOF, "", line, col), "unterminated " + (c == '"' ? "identifier" : "string"));
          }
          char d = text.charAt(j);
          if (d == c && j + 1 < n && text.charAt(j + 1) == c) {
            sb.append(c);
            j += 2;
          } else if (d == c) {
            break;
          } else {
            if (d == '\n') {
              line++;
              lineStart = j + 1;
            }
            sb.append(d);
            j++;
          }
        }
        toks.add(new Tok(c == '"' ? T.QIDENT : T.STRING, sb.toString(), line, col));
        i = j + 1;
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
        int j = i;
        while (j < n && Character.isDigit(text.charAt(j))) {
          j++;
        }
        if (j + 1 < n && text.charAt(j) == '.' && Character.isDigit(text.charAt(j + 1))) {
          j++;
          while (j < n && Character.isDigit(text.charAt(j))) {
            j++;
          }
        }
        if (j < n && (text.charAt(j) == 'e' || text.charAt(j) == 'E')) {
          int k = j + 1;
          if (k < n && (text.charAt(k) == '+' || text.charAt(k) == '-')) {
            k++;
          }
          if (k < n && Character.isDigit(text.charAt(k))) {
            j = k;
            while (j < n && Character.isDigit(text.charAt(j))) {
              j++;
            }
          }
        }
        toks.add(new Tok(T.NUMBER, text.substring(i, j), line, col));
        i = j;
      } else {
        String two = i + 1 < n ? text.substring(i, i + 2) : "";
        if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||")) {
          toks.add(new Tok(T.SYM, two, line, col));
          i += 2;
        } else if ("()[]{},.:|*+-/%=<>?;".indexOf(c) >= 0) {
          toks.add(new Tok(T.SYM, String.valueOf(c), line, col));
          i++;
        } else {
          throw error(new Tok(T.SYM, String.valueOf(c), line, col), "unexpected character '" + c + "'");
        }
      }
    }
    toks.add(new Tok(T.EOF, "", line, n - lineStart + 1));
  }

  // ------------------------------------------------------------------ token helpers

  private Tok peek() {
    return peek(0);
  }

  private Tok peek(int k) {
    return toks.get(Math.min(p + k, toks.size() - 1));
  }

  private Tok next() {
    Tok t = peek();
    if (t.type != T.EOF) {
      p++;
    }
    return t;
  }

  private boolean isSym(int k, String s) {
    Tok t = peek(k);
    return t.type == T.SYM && t.text.equals(s);
  }

  private boolean isSym(String s) {
    return isSym(0, s);
  }

  private boolean isKw(int k, String kw) {
    Tok t = peek(k);
    return t.type == T.IDENT && t.text.equals(kw);
  }

  private boolean isKw(String kw) {
    return isKw(0, kw);
  }

  private boolean acceptSym(String s) {
    if (isSym(s)) {
      p++;
      return true;
    }
    return false;
  }

  private boolean acceptKw(String kw) {
    if (isKw(kw)) {
      p++;
      return true;
    }
    return false;
  }

  private void expectSym(String s) {
    if (!acceptSym(s)) {
      throw error(peek(), "expected '" + s + "' but found " + peek());
    }
  }

  private void expectKw(String... kws) {
    for (String kw : kws) {
      if (!acceptKw(kw)) {
        throw error(peek(), "expected " + kw + " but found " + peek());
      }
    }
  }

  private boolean isIdent(int k) {
    return peek(k).type == T.IDENT || peek(k).type == T.QIDENT;
  }

  private String ident() {
    if (!isIdent(0)) {
      throw error(peek(), "expected an identifier but found " + peek());
    }
    return next().text;
  }

  private SchemaQualifiedName qualifiedName() {
    String first = ident();
    if (acceptSym(".")) {
      return new SchemaQualifiedName(first, ident());
    }
    return new SchemaQualifiedName(null, first);
  }

  private List<String> identList() {
    expectSym("(");
    List<String> l = new ArrayList<>();
    do {
      l.add(ident());
    } while (acceptSym(","));
    expectSym(")");
    return l;
  }

  private long integer() {
    Tok t = next();
    if (t.type != T.NUMBER || !t.text.chars().allMatch(Character::isDigit)) {
      throw error(t, "expected an integer but found " + t);
    }
    return Long.parseLong(t.text);
  }

  private static ParseError error(Tok at, String message) {
    return new ParseError(at, message);
  }

  private String anonName(String kind) {
    return "ANON_" + kind + (++anonCount);
  }

  // ------------------------------------------------------------------ statements

  private PgqlStatement statement() {
    if (isKw("SELECT")) {
      SelectQuery q = select();
      resolveSelect(q, null);
      return q;
    }
    if (isKw("INSERT") || isKw("UPDATE") || isKw("DELETE")) {
      return modify();
    }
    if (acceptKw("CREATE")) {
      expectKw("PROPERTY", "GRAPH");
      return createPropertyGraph();
    }
    if (acceptKw("DROP")) {
      expectKw("PROPERTY", "GRAPH");
      return new DropPropertyGraph(qualifiedName());
    }
    if (acceptKw("CALL")) {
      return call();
    }
    throw error(peek(), "expected SELECT, INSERT, UPDATE, DELETE, CREATE, DROP or CALL but found " + peek());
  }

  private SelectQuery select() {
    expectKw("SELECT");
    boolean distinct = acceptKw("DISTINCT");
    List<ExpAsVar> items = null;
    if (!acceptSym("*")) {
      items = new ArrayList<>();
      do {
        items.add(expAsVar());
      } while (acceptSym(","));
    }
    Pattern pattern = new Pattern();
    expectKw("FROM");
    fromMatch(pattern);
    SelectQuery q = new SelectQuery(new Projection(distinct, items), null, null, null, null, null, null, null);
    tail(q, pattern);
    if (items == null) {
      starQueries.put(q, true);
    }
    return q;
  }

  private ExpAsVar expAsVar() {
    QueryExpression e = expression();
    if (acceptKw("AS")) {
      return new ExpAsVar(e, ident(), false);
    }
    String name = e instanceof VarRef ? ((VarRef) e).getVariable().getName()
        : e instanceof PropertyAccess ? ((PropertyAccess) e).getPropertyName() : e.toString();
    return new ExpAsVar(e, name, true);
  }

  /** WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET after the FROM clause. */
  private void tail(GraphQuery q, Pattern pattern) {
    if (pattern != null && acceptKw("WHERE")) {
      addConjuncts(expression(), pattern.constraints);
    }
    if (pattern != null) {
      q.setGraphName(pattern.graphName);
      q.setGraphPattern(new GraphPattern(pattern.vertices, pattern.connections, pattern.constraints));
    }
    if (acceptKw("GROUP")) {
      expectKw("BY");
      List<ExpAsVar> l = new ArrayList<>();
      do {
        l.add(expAsVar());
      } while (acceptSym(","));
      q.setGroupBy(new GroupBy(l));
    }
    if (acceptKw("HAVING")) {
      q.setHaving(expression());
    }
    if (acceptKw("ORDER")) {
      expectKw("BY");
      List<OrderByElem> l = new ArrayList<>();
      do {
        QueryExpression e = expression();
        boolean asc = !acceptKw("DESC");
        if (asc) {
          acceptKw("ASC");
        }
        l.add(new OrderByElem(e, asc));
      } while (acceptSym(","));
      q.setOrderBy(new OrderBy(l));
    }
    for (int i = 0; i < 2; i++) {
      if (q.getLimit() == null && acceptKw("LIMIT")) {
        q.setLimit(expression());
      } else if (q.getOffset() == null && acceptKw("OFFSET")) {
        q.setOffset(expression());
      }
    }
  }

  private static void addConjuncts(QueryExpression e, Set<QueryExpression> target) {
    if (e instanceof LogicalExpression.And) {
      addConjuncts(((LogicalExpression.And) e).getExp1(), target);
      addConjuncts(((LogicalExpression.And) e).getExp2(), target);
    } else {
      target.add(e);
    }
  }

  // ------------------------------------------------------------------ MATCH patterns

  /** MATCH ... [, MATCH ...]; also a comma-separated list of path patterns after one MATCH. */
  private void fromMatch(Pattern pattern) {
    expectKw("MATCH");
    do {
      acceptKw("MATCH");
      matchPattern(pattern);
    } while (acceptSym(","));
  }

  private void matchPattern(Pattern pattern) {
    PathFindingGoal goal = null;
    int k = -1;
    String pathName = null;
    if (isIdent(0) && isSym(1, "=")) {
      pathName = ident();
      next();
    }
    if (acceptKw("ANY")) {
      goal = acceptKw("SHORTEST") ? PathFindingGoal.SHORTEST : PathFindingGoal.REACHES;
      k = 1;
    } else if (acceptKw("ALL")) {
      goal = acceptKw("SHORTEST") ? PathFindingGoal.SHORTEST : PathFindingGoal.REACHES;
    } else if (acceptKw("SHORTEST")) {
      goal = PathFindingGoal.SHORTEST;
      k = 1;
    } else if (acceptKw("TOP")) {
      k = (int) integer();
      expectKw("SHORTEST");
      goal = PathFindingGoal.SHORTEST;
    }
    if (pathName == null && isIdent(0) && isSym(1, "=")) {
      pathName = ident();
      next();
    }
    boolean parenthesized = isSym("(") && isSym(1, "(");
    if (parenthesized) {
      next();
    }
    List<QueryPath> paths = pathPattern(pattern, goal, k, pathName);
    if (parenthesized) {
      expectSym(")");
    }
    for (int i = 0; i < 2; i++) {
      if (acceptKw("ON")) {
        SchemaQualifiedName g = qualifiedName();
        if (pattern.graphName == null) {
          pattern.graphName = g;
        }
      } else if (isKw("ONE") && isKw(1, "ROW")) {
        Tok at = next();
        next();
        expectKw("PER");
        rowsPerMatch(pattern, paths, at);
      }
    }
  }

  private void rowsPerMatch(Pattern pattern, List<QueryPath> paths, Tok at) {
    if (acceptKw("MATCH")) {
      return;
    }
    if (paths.isEmpty()) {
      throw error(at, "ONE ROW PER STEP needs a variable-length path");
    }
    QueryPath path = paths.get(paths.size() - 1);
    expectKw("STEP");
    expectSym("(");
    QueryVertex v1 = new QueryVertex(ident(), false);
    expectSym(",");
    String e = ident();
    expectSym(",");
    QueryVertex v2 = new QueryVertex(ident(), false);
    expectSym(")");
    Direction d = path.getDirection() == Direction.ANY ? Direction.ANY : Direction.OUTGOING;
    path.setRowsPerMatch(new OneRowPerStep(v1, new QueryEdge(v1, v2, e, false, d), v2));
  }

  /** (v) [conn (v)]*; returns the paths created. */
  private List<QueryPath> pathPattern(Pattern pattern, PathFindingGoal goal, int k, String pathName) {
    List<QueryPath> paths = new ArrayList<>();
    QueryVertex left = vertex(pattern);
    while (isSym("-") || (isSym("<") && isSym(1, "-"))) {
      Tok at = peek();
      boolean leftArrow = acceptSym("<");
      expectSym("-");
      String name = null;
      List<String> labels = null;
      QueryExpression where = null;
      boolean slashed = false;
      boolean rightArrow;
      int[] hops = null;
      if (acceptSym("[")) {
        if (isIdent(0) && !isKw("WHERE")) {
          name = ident();
        }
        if (acceptSym(":")) {
          labels = labels();
        }
        if (acceptKw("WHERE")) {
          where = expression();
        }
        expectSym("]");
        expectSym("-");
        rightArrow = acceptSym(">");
      } else if (acceptSym("/")) {
        slashed = true;
        if (acceptSym(":")) {
          labels = labels();
        }
        hops = quantifier();
        expectSym("/");
        expectSym("-");
        rightArrow = acceptSym(">");
      } else {
        rightArrow = acceptSym(">");
      }
      if (leftArrow && rightArrow) {
        throw error(at, "an edge cannot point both ways");
      }
      if (!slashed) {
        hops = quantifier();
      }
      QueryVertex right = vertex(pattern);
      Direction dir = leftArrow ? Direction.INCOMING : rightArrow ? Direction.OUTGOING : Direction.ANY;
      QueryVertex src = leftArrow ? right : left;
      QueryVertex dst = leftArrow ? left : right;
      boolean anonymous = name == null;
      if (hops == null && (slashed || goal != null || pathName != null)) {
        hops = new int[] { 1, 1 };
      }
      if (hops == null) {
        QueryEdge edge = new QueryEdge(src, dst, anonymous ? anonName("E") : name, anonymous, dir);
        pattern.connections.add(edge);
        addLabelConstraint(edge, labels, pattern.constraints);
        if (where != null) {
          addConjuncts(where, pattern.constraints);
        }
      } else {
        QueryVertex stepSrc = new QueryVertex(anonName("V"), true);
        QueryVertex stepDst = new QueryVertex(anonName("V"), true);
        QueryEdge step = new QueryEdge(stepSrc, stepDst, anonymous ? anonName("E") : name, anonymous,
            dir == Direction.ANY ? Direction.ANY : Direction.OUTGOING);
        Set<QueryExpression> constraints = new LinkedHashSet<>();
        addLabelConstraint(step, labels, constraints);
        if (where != null) {
          addConjuncts(where, constraints);
        }
        boolean anonPath = pathName == null || !paths.isEmpty();
        QueryPath path = new QueryPath(src, dst, anonPath ? anonName("P") : pathName, anonPath,
            new ArrayList<>(Arrays.asList(stepSrc, stepDst)), new ArrayList<>(Arrays.asList(step)), constraints,
            hops[0], hops[1], goal == null ? PathFindingGoal.REACHES : goal, goal == null ? -1 : k, dir,
            new OneRowPerMatch());
        pattern.connections.add(path);
        paths.add(path);
      }
      left = right;
    }
    return paths;
  }

  /** *, +, ?, {n}, {n,m}, {n,}, {,m}; null when there is none. */
  private int[] quantifier() {
    if (acceptSym("*")) {
      return new int[] { 0, -1 };
    }
    if (acceptSym("+")) {
      return new int[] { 1, -1 };
    }
    if (acceptSym("?")) {
      return new int[] { 0, 1 };
    }
    if (acceptSym("{")) {
      int min = isSym(",") ? 0 : (int) integer();
      int max = min;
      if (acceptSym(",")) {
        max = isSym("}") ? -1 : (int) integer();
      }
      expectSym("}");
      return new int[] { min, max };
    }
    return null;
  }

  private List<String> labels() {
    List<String> l = new ArrayList<>();
    do {
      l.add(ident());
    } while (acceptSym("|"));
    return l;
  }

  private QueryVertex vertex(Pattern pattern) {
    expectSym("(");
    QueryVertex v;
    if (isIdent(0) && !isKw("WHERE")) {
      String name = ident();
      v = pattern.vertexByName.computeIfAbsent(name, n -> new QueryVertex(n, false));
    } else {
      v = new QueryVertex(anonName("V"), true);
    }
    pattern.vertices.add(v);
    if (acceptSym(":")) {
      addLabelConstraint(v, labels(), pattern.constraints);
    }
    if (acceptKw("WHERE")) {
      addConjuncts(expression(), pattern.constraints);
    }
    expectSym(")");
    return v;
  }

  private static void addLabelConstraint(QueryVariable var, List<String> labels, Set<QueryExpression> target) {
    if (labels == null) {
      return;
    }
    QueryExpression result = null;
    for (String label : labels) {
      QueryExpression hasLabel = new FunctionCall("has_label",
          new ArrayList<>(Arrays.asList(new VarRef(var), new Constant.ConstString(label))));
      result = result == null ? hasLabel : new LogicalExpression.Or(result, hasLabel);
    }
    target.add(result);
  }

  // ------------------------------------------------------------------ INSERT / UPDATE / DELETE

  private ModifyQuery modify() {
    List<Modification> modifications = new ArrayList<>();
    List<AbstractInsertion> insertions = new ArrayList<>();
    while (true) {
      if (acceptKw("INSERT")) {
        SchemaQualifiedName into = acceptKw("INTO") ? qualifiedName() : null;
        List<AbstractInsertion> l = new ArrayList<>();
        do {
          l.add(insertion());
        } while (acceptSym(","));
        insertions.addAll(l);
        modifications.add(new InsertClause(into, l));
      } else if (acceptKw("UPDATE")) {
        List<Update> l = new ArrayList<>();
        do {
          l.add(update());
        } while (acceptSym(","));
        modifications.add(new UpdateClause(l));
      } else if (acceptKw("DELETE")) {
        List<VarRef> l = new ArrayList<>();
        do {
          Tok t = peek();
          l.add(new VarRef(new Unresolved(ident(), t)));
        } while (acceptSym(","));
        modifications.add(new DeleteClause(l));
      } else {
        break;
      }
    }
    ModifyQuery q = new ModifyQuery(modifications, null, null, null, null, null, null, null);
    Pattern pattern = null;
    if (acceptKw("FROM")) {
      pattern = new Pattern();
      fromMatch(pattern);
    }
    tail(q, pattern);
    resolveModify(q, insertions);
    return q;
  }

  private AbstractInsertion insertion() {
    if (acceptKw("VERTEX")) {
      QueryVertex v = isIdent(0) && !isKw("LABELS") && !isKw("PROPERTIES") ? new QueryVertex(ident(), false)
          : new QueryVertex(anonName("V"), true);
      return new VertexInsertion(v, insertLabels(), insertProperties());
    }
    expectKw("EDGE");
    QueryEdge e = isIdent(0) && !isKw("BETWEEN") ? new QueryEdge(null, null, ident(), false, Direction.OUTGOING)
        : new QueryEdge(null, null, anonName("E"), true, Direction.OUTGOING);
    expectKw("BETWEEN");
    Tok src = peek();
    ident();
    expectKw("AND");
    Tok dst = peek();
    ident();
    pendingEdgeEnds.put(e, new Tok[] { src, dst });
    return new EdgeInsertion(e, insertLabels(), insertProperties());
  }

  private List<String> insertLabels() {
    if (acceptKw("LABELS")) {
      return identList();
    }
    return new ArrayList<>();
  }

  private List<SetPropertyExpression> insertProperties() {
    List<SetPropertyExpression> l = new ArrayList<>();
    if (acceptKw("PROPERTIES")) {
      expectSym("(");
      do {
        l.add(setProperty());
      } while (acceptSym(","));
      expectSym(")");
    }
    return l;
  }

  private SetPropertyExpression setProperty() {
    Tok t = peek();
    String var = ident();
    expectSym(".");
    String prop = ident();
    expectSym("=");
    return new SetPropertyExpression(new PropertyAccess(new Unresolved(var, t), prop), expression());
  }

  /** x SET ( x.p = e, ... ) or x SET x.p = e [, x.q = f ...]. */
  private Update update() {
    Tok t = peek();
    String var = ident();
    expectKw("SET");
    List<SetPropertyExpression> l = new ArrayList<>();
    if (acceptSym("(")) {
      do {
        l.add(setProperty());
      } while (acceptSym(","));
      expectSym(")");
    } else {
      l.add(setProperty());
      while (isSym(",") && isIdent(1) && isSym(2, ".")) {
        next();
        l.add(setProperty());
      }
    }
    return new Update(new VarRef(new Unresolved(var, t)), l);
  }

  // ------------------------------------------------------------------ DDL and CALL

  private CreatePropertyGraph createPropertyGraph() {
    SchemaQualifiedName name = qualifiedName();
    List<BaseGraph> baseGraphs = null;
    if (acceptKw("BASE")) {
      expectKw("GRAPHS");
      expectSym("(");
      baseGraphs = new ArrayList<>();
      do {
        SchemaQualifiedName g = qualifiedName();
        List<String> tables = null;
        List<String> except = null;
        if (acceptKw("ELEMENT")) {
          expectKw("TABLES");
          tables = identList();
        } else if (acceptKw("ALL")) {
          expectKw("ELEMENT", "TABLES");
          if (acceptKw("EXCEPT")) {
            except = identList();
          }
        }
        baseGraphs.add(new BaseGraph(g, tables, except));
      } while (acceptSym(","));
      expectSym(")");
    }
    List<VertexTable> vertexTables = new ArrayList<>();
    List<EdgeTable> edgeTables = new ArrayList<>();
    if (acceptKw("VERTEX")) {
      expectKw("TABLES");
      expectSym("(");
      do {
        SchemaQualifiedName table = qualifiedName();
        String alias = acceptKw("AS") ? ident() : table.getName();
        Key key = acceptKw("KEY") ? new Key(identList()) : null;
        vertexTables.add(new VertexTable(table, alias, key, labelsAndProperties(alias)));
      } while (acceptSym(","));
      expectSym(")");
    }
    if (acceptKw("EDGE")) {
      expectKw("TABLES");
      expectSym("(");
      do {
        SchemaQualifiedName table = qualifiedName();
        String alias = acceptKw("AS") ? ident() : table.getName();
        Key key = acceptKw("KEY") ? new Key(identList()) : null;
        expectKw("SOURCE");
        Object[] src = endpoint(vertexTables, baseGraphs != null);
        expectKw("DESTINATION");
        Object[] dst = endpoint(vertexTables, baseGraphs != null);
        edgeTables.add(new EdgeTable(table, alias, key, (VertexTable) src[1], (Key) src[0], (Key) src[2],
            (VertexTable) dst[1], (Key) dst[0], (Key) dst[2], labelsAndProperties(alias)));
      } while (acceptSym(","));
      expectSym(")");
    }
    List<String> options = null;
    if (acceptKw("OPTIONS")) {
      expectSym("(");
      options = new ArrayList<>();
      do {
        if (peek().type == T.STRING) {
          options.add(next().text);
        } else {
          options.add(ident());
        }
      } while (acceptSym(","));
      expectSym(")");
    }
    if (baseGraphs != null) {
      return new CreateSuperPropertyGraph(name, baseGraphs, vertexTables, edgeTables, options);
    }
    return new CreatePropertyGraph(name, vertexTables, edgeTables, options);
  }

  /** [KEY (c...) REFERENCES] alias [(c...)] → {edge key, vertex table, vertex key}. */
  private Object[] endpoint(List<VertexTable> vertexTables, boolean baseGraphs) {
    Key edgeKey = null;
    if (acceptKw("KEY")) {
      edgeKey = new Key(identList());
      expectKw("REFERENCES");
    }
    Tok at = peek();
    String alias = ident();
    VertexTable vt = vertexTables.stream().filter(v -> v.getTableAlias().equals(alias)).findFirst().orElse(null);
    if (vt == null) {
      if (!baseGraphs) {
        throw error(at, "unknown vertex table " + alias);
      }
      // a vertex table of a base graph: a placeholder holding only the alias
      vt = new VertexTable(null, alias, null, new ArrayList<>());
    }
    Key vertexKey = isSym("(") ? new Key(identList()) : null;
    return new Object[] { edgeKey, vt, vertexKey };
  }

  /** LABEL / PROPERTIES / NO PROPERTIES clauses; a table without LABEL gets one label named after its alias. */
  private List<Label> labelsAndProperties(String alias) {
    List<Label> labels = new ArrayList<>();
    while (true) {
      String name;
      if (acceptKw("LABEL")) {
        name = ident();
      } else if (acceptKw("DEFAULT")) {
        expectKw("LABEL");
        name = alias;
      } else if (labels.isEmpty() && (isKw("PROPERTIES") || isKw("NO"))) {
        name = alias;
      } else {
        break;
      }
      Label label = new Label(name, null, true, null);
      if (acceptKw("NO")) {
        expectKw("PROPERTIES");
        label.setPropertiesAreAllColumns(false);
        label.setProperties(new ArrayList<>());
      } else if (acceptKw("PROPERTIES")) {
        if (acceptKw("ARE") || isKw("ALL")) {
          expectKw("ALL", "COLUMNS");
          if (acceptKw("EXCEPT")) {
            label.setPropertiesAreAllColumnsExcept(identList());
          }
        } else {
          label.setPropertiesAreAllColumns(false);
          label.setProperties(propertyList());
        }
      }
      labels.add(label);
    }
    if (labels.isEmpty()) {
      labels.add(new Label(alias, null, true, null));
    }
    return labels;
  }

  private List<Property> propertyList() {
    expectSym("(");
    List<Property> l = new ArrayList<>();
    do {
      Tok at = peek();
      QueryExpression e = expression();
      String name;
      if (acceptKw("AS")) {
        name = ident();
      } else if (e instanceof VarRef) {
        name = ((VarRef) e).getVariable().getName();
      } else {
        throw error(at, "a property expression needs AS name");
      }
      e.accept(new Resolver(null, true));
      l.add(new Property(e, name));
    } while (acceptSym(","));
    expectSym(")");
    return l;
  }

  private CallStatement call() {
    List<String> parts = new ArrayList<>();
    do {
      parts.add(ident());
    } while (acceptSym("."));
    if (parts.size() > 3) {
      throw error(peek(), "too many name parts in CALL");
    }
    List<QueryExpression> args = new ArrayList<>();
    expectSym("(");
    if (!isSym(")")) {
      do {
        args.add(expression());
      } while (acceptSym(","));
    }
    expectSym(")");
    int n = parts.size();
    for (QueryExpression a : args) {
      a.accept(new Resolver(null, true));
    }
    return new CallStatement(n > 2 ? parts.get(0) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1), args);
  }

  // ------------------------------------------------------------------ expressions

  private QueryExpression expression() {
    QueryExpression e = and();
    while (acceptKw("OR")) {
      e = new LogicalExpression.Or(e, and());
    }
    return e;
  }

  private QueryExpression and() {
    QueryExpression e = not();
    while (acceptKw("AND")) {
      e = new LogicalExpression.And(e, not());
    }
    return e;
  }

  private QueryExpression not() {
    if (acceptKw("NOT")) {
      return new LogicalExpression.Not(not());
    }
    return comparison();
  }

  private QueryExpression comparison() {
    QueryExpression e = concat();
    Tok t = peek();
    if (t.type == T.SYM) {
      switch (t.text) {
        case "=":
          next();
          return new RelationalExpression.Equal(e, concat());
        case "<>":
        case "!=":
          next();
          return new RelationalExpression.NotEqual(e, concat());
        case "<":
          next();
          return new RelationalExpression.Less(e, concat());
        case "<=":
          next();
          return new RelationalExpression.LessEqual(e, concat());
        case ">":
          next();
          return new RelationalExpression.Greater(e, concat());
        case ">=":
          next();
          return new RelationalExpression.GreaterEqual(e, concat());
        default:
          return e;
      }
    }
    if (acceptKw("IS")) {
      boolean not = acceptKw("NOT");
      if (acceptKw("NULL")) {
        return not ? new QueryExpression.IsNotNull(e) : new QueryExpression.IsNull(e);
      }
      boolean source = acceptKw("SOURCE");
      if (!source) {
        expectKw("DESTINATION");
      }
      expectKw("OF");
      if (!(e instanceof VarRef)) {
        throw error(t, "IS SOURCE/DESTINATION OF needs a vertex variable");
      }
      Tok at = peek();
      VarRef edge = new VarRef(new Unresolved(ident(), at));
      return new QueryExpression.SourceDestinationPredicate((VarRef) e, edge, source, not);
    }
    return e;
  }

  private QueryExpression concat() {
    QueryExpression e = additive();
    while (acceptSym("||")) {
      e = new QueryExpression.StringConcat(e, additive());
    }
    return e;
  }

  private QueryExpression additive() {
    QueryExpression e = multiplicative();
    while (true) {
      if (acceptSym("+")) {
        e = new ArithmeticExpression.Add(e, multiplicative());
      } else if (isSym("-") && !isSym(1, "[") && !isSym(1, ">") && !isSym(1, "/")) {
        next();
        e = new ArithmeticExpression.Sub(e, multiplicative());
      } else {
        return e;
      }
    }
  }

  private QueryExpression multiplicative() {
    QueryExpression e = unary();
    while (true) {
      if (acceptSym("*")) {
        e = new ArithmeticExpression.Mul(e, unary());
      } else if (acceptSym("/")) {
        e = new ArithmeticExpression.Div(e, unary());
      } else if (acceptSym("%")) {
        e = new ArithmeticExpression.Mod(e, unary());
      } else {
        return e;
      }
    }
  }

  private QueryExpression unary() {
    if (acceptSym("-")) {
      QueryExpression e = unary();
      if (e instanceof Constant.ConstInteger) {
        return new Constant.ConstInteger(-((Constant.ConstInteger) e).getValue());
      }
      if (e instanceof Constant.ConstDecimal) {
        return new Constant.ConstDecimal(-((Constant.ConstDecimal) e).getValue());
      }
      return new ArithmeticExpression.UMin(e);
    }
    if (acceptSym("+")) {
      return unary();
    }
    return primary();
  }

  private QueryExpression primary() {
    Tok t = peek();
    switch (t.type) {
      case NUMBER:
        next();
        try {
          return t.text.chars().allMatch(Character::isDigit) ? new Constant.ConstInteger(Long.parseLong(t.text))
              : new Constant.ConstDecimal(Double.parseDouble(t.text));
        } catch (NumberFormatException e) {
          return new Constant.ConstDecimal(Double.parseDouble(t.text));
        }
      case STRING:
        next();
        return new Constant.ConstString(t.text);
      case SYM:
        if (acceptSym("?")) {
          return new QueryExpression.BindVariable(++bindCount);
        }
        if (acceptSym("(")) {
          if (isKw("SELECT")) {
            SelectQuery q = select();
            expectSym(")");
            return new QueryExpression.ScalarSubquery(q);
          }
          QueryExpression e = expression();
          expectSym(")");
          return e;
        }
        throw error(t, "unexpected " + t);
      case IDENT:
        QueryExpression special = keywordExpression(t);
        if (special != null) {
          return special;
        }
        // fall through
      case QIDENT:
        return reference();
      default:
        throw error(t, "unexpected " + t);
    }
  }

  /** Literals and constructs introduced by a keyword; null when the identifier is a plain name. */
  private QueryExpression keywordExpression(Tok t) {
    String kw = t.text;
    if ((kw.equals("TRUE") || kw.equals("FALSE")) && !isSym(1, ".") && !isSym(1, "(")) {
      next();
      return new Constant.ConstBoolean(kw.equals("TRUE"));
    }
    if ((kw.equals("DATE") || kw.equals("TIME") || kw.equals("TIMESTAMP")) && peek(1).type == T.STRING) {
      next();
      Tok v = next();
      try {
        String s = v.text.trim();
        if (kw.equals("DATE")) {
          return new Constant.ConstDate(LocalDate.parse(s));
        }
        if (kw.equals("TIME")) {
          return new Constant.ConstTime(LocalTime.parse(s));
        }
        return new Constant.ConstTimestamp(LocalDateTime.parse(s.replace(' ', 'T')));
      } catch (DateTimeParseException e) {
        throw error(v, "invalid " + kw.toLowerCase() + " literal " + v);
      }
    }
    if (kw.equals("EXISTS") && isSym(1, "(")) {
      next();
      next();
      SelectQuery q = select();
      expectSym(")");
      return new QueryExpression.Function.Exists(q);
    }
    if (kw.equals("CAST") && isSym(1, "(")) {
      next();
      next();
      QueryExpression e = expression();
      expectKw("AS");
      StringBuilder type = new StringBuilder(ident());
      if (acceptSym("(")) {
        type.append('(').append(integer());
        while (acceptSym(",")) {
          type.append(',').append(integer());
        }
        expectSym(")");
        type.append(')');
      }
      while (isIdent(0) && !isSym(0, ")")) {
        type.append(' ').append(ident());
      }
      expectSym(")");
      return new QueryExpression.Cast(e, type.toString());
    }
    if (kw.equals("CASE")) {
      next();
      QueryExpression operand = isKw("WHEN") ? null : expression();
      List<QueryExpression> whenThen = new ArrayList<>();
      while (acceptKw("WHEN")) {
        whenThen.add(expression());
        expectKw("THEN");
        whenThen.add(expression());
      }
      if (whenThen.isEmpty()) {
        throw error(peek(), "expected WHEN but found " + peek());
      }
      QueryExpression elseExp = acceptKw("ELSE") ? expression() : null;
      expectKw("END");
      return new QueryExpression.CaseExpression(operand, whenThen, elseExp);
    }
    if (isSym(1, "(")) {
      switch (kw) {
        case "COUNT":
        case "SUM":
        case "MIN":
        case "MAX":
        case "AVG":
        case "ARRAY_AGG":
        case "LISTAGG":
          return aggregation(kw);
        default:
          return null;
      }
    }
    return null;
  }

  private QueryExpression aggregation(String kw) {
    next();
    next();
    boolean distinct = acceptKw("DISTINCT");
    QueryExpression e = null;
    if (kw.equals("COUNT") && !distinct && acceptSym("*")) {
      expectSym(")");
      return new Aggregation.AggrCount(false, null);
    }
    e = expression();
    String separator = null;
    if (kw.equals("LISTAGG") && acceptSym(",")) {
      Tok s = next();
      if (s.type != T.STRING) {
        throw error(s, "expected a string separator but found " + s);
      }
      separator = s.text;
    }
    expectSym(")");
    switch (kw) {
      case "COUNT":
        return new Aggregation.AggrCount(distinct, e);
      case "SUM":
        return new Aggregation.AggrSum(distinct, e);
      case "MIN":
        return new Aggregation.AggrMin(distinct, e);
      case "MAX":
        return new Aggregation.AggrMax(distinct, e);
      case "AVG":
        return new Aggregation.AggrAvg(distinct, e);
      case "ARRAY_AGG":
        return new Aggregation.AggrArrayAgg(distinct, e);
      default:
        return new Aggregation.AggrListagg(distinct, e, separator);
    }
  }

  /** name, name.prop, [schema.][package.]function(args). */
  private QueryExpression reference() {
    List<Tok> parts = new ArrayList<>();
    parts.add(next());
    while (isSym(".") && isIdent(1) && parts.size() < 3) {
      next();
      parts.add(next());
    }
    if (acceptSym("(")) {
      List<QueryExpression> args = new ArrayList<>();
      if (!isSym(")")) {
        do {
          args.add(expression());
        } while (acceptSym(","));
      }
      expectSym(")");
      int n = parts.size();
      Tok fn = parts.get(n - 1);
      String name = fn.type == T.QIDENT ? fn.text
          : n == 1 && BUILTINS.contains(fn.text.toLowerCase()) ? fn.text.toLowerCase() : fn.text;
      return new FunctionCall(n > 2 ? parts.get(0).text : null, n > 1 ? parts.get(n - 2).text : null, name, args);
    }
    if (parts.size() == 1) {
      return new VarRef(new Unresolved(parts.get(0).text, parts.get(0)));
    }
    if (parts.size() == 2) {
      return new PropertyAccess(new Unresolved(parts.get(0).text, parts.get(0)), parts.get(1).text);
    }
    throw error(parts.get(2), "unexpected " + parts.get(2));
  }

  // ------------------------------------------------------------------ variable resolution

  private final class Resolver extends AbstractQueryExpressionVisitor {
    private final Scope scope;
    private final boolean columns;

    /** columns: every name is a table column (DDL, CALL). */
    Resolver(Scope scope, boolean columns) {
      this.scope = scope;
      this.columns = columns;
    }

    private QueryVariable lookup(QueryVariable v, boolean forProperty) {
      if (!(v instanceof Unresolved)) {
        return v;
      }
      if (columns) {
        return new QueryVertex(v.getName(), false);
      }
      QueryVariable found = scope == null ? null : scope.find(v.getName(), forProperty);
      if (found == null) {
        throw error(((Unresolved) v).tok, "unresolved variable " + v.getName());
      }
      return found;
    }

    @Override
    public void visit(VarRef e) {
      e.setVariable(lookup(e.getVariable(), false));
    }

    @Override
    public void visit(PropertyAccess e) {
      e.setVariable(lookup(e.getVariable(), true));
    }

    @Override
    public void visit(QueryExpression.Function.Exists e) {
      resolveSelect(e.getQuery(), scope);
    }

    @Override
    public void visit(QueryExpression.ScalarSubquery e) {
      resolveSelect(e.getQuery(), scope);
    }
  }

  private void resolve(QueryExpression e, Scope scope) {
    if (e != null) {
      e.accept(new Resolver(scope, false));
    }
  }

  private static Scope patternScope(GraphPattern gp, Scope outer) {
    Scope s = new Scope(outer);
    if (gp == null) {
      return s;
    }
    gp.getVertices().forEach(s::add);
    for (VertexPairConnection c : gp.getConnections()) {
      s.add(c);
      if (c instanceof QueryPath) {
        QueryPath path = (QueryPath) c;
        path.getConnections().stream().filter(e -> !e.isAnonymous()).forEach(s::add);
        if (path.getRowsPerMatch() instanceof OneRowPerStep) {
          OneRowPerStep step = (OneRowPerStep) path.getRowsPerMatch();
          s.add(step.getVertex1());
          s.add(step.getEdge());
          s.add(step.getVertex2());
        }
      }
    }
    return s;
  }

  /** Resolves the pattern constraints, GROUP BY, and returns the scope for the select list. */
  private Scope resolveCommon(GraphQuery q, Scope patternScope) {
    if (q.getGraphPattern() != null) {
      for (QueryExpression c : q.getGraphPattern().getConstraints()) {
        resolve(c, patternScope);
      }
      for (VertexPairConnection c : q.getGraphPattern().getConnections()) {
        if (c instanceof QueryPath) {
          Scope inner = new Scope(patternScope);
          ((QueryPath) c).getConnections().forEach(inner::add);
          ((QueryPath) c).getConstraints().forEach(e -> resolve(e, inner));
        }
      }
    }
    Scope groupScope = new Scope(patternScope);
    if (q.getGroupBy() != null) {
      for (ExpAsVar e : q.getGroupBy().getElements()) {
        resolve(e.getExp(), patternScope);
        if (!e.isAnonymous()) {
          groupScope.add(e);
        }
      }
    }
    return groupScope;
  }

  private void resolveTail(GraphQuery q, Scope scope) {
    resolve(q.getHaving(), scope);
    if (q.getOrderBy() != null) {
      q.getOrderBy().getElements().forEach(e -> resolve(e.getExp(), scope));
    }
    resolve(q.getLimit(), scope);
    resolve(q.getOffset(), scope);
  }

  private void resolveSelect(SelectQuery q, Scope outer) {
    Scope patternScope = patternScope(q.getGraphPattern(), outer);
    Scope groupScope = resolveCommon(q, patternScope);
    if (starQueries.containsKey(q)) {
      List<ExpAsVar> items = new ArrayList<>();
      if (q.getGroupBy() != null) {
        for (ExpAsVar g : q.getGroupBy().getElements()) {
          if (g.getExp() instanceof VarRef || !g.isAnonymous()) {
            QueryVariable v = g.isAnonymous() ? ((VarRef) g.getExp()).getVariable() : g;
            items.add(new ExpAsVar(new VarRef(v), v.getName(), true));
          } else {
            items.add(new ExpAsVar(g.getExp(), g.getName(), true));
          }
        }
      } else {
        for (QueryVariable v : patternScope.vars.values()) {
          if (!v.isAnonymous()) {
            items.add(new ExpAsVar(new VarRef(v), v.getName(), true));
          }
        }
      }
      q.getProjection().setElements(items);
    } else {
      q.getProjection().getElements().forEach(e -> resolve(e.getExp(), groupScope));
    }
    Scope selectScope = new Scope(groupScope);
    q.getProjection().getElements().stream().filter(e -> !e.isAnonymous()).forEach(selectScope::add);
    resolveTail(q, selectScope);
  }

  private void resolveModify(ModifyQuery q, List<AbstractInsertion> insertions) {
    Scope patternScope = patternScope(q.getGraphPattern(), null);
    Scope groupScope = resolveCommon(q, patternScope);
    Scope scope = new Scope(groupScope);
    insertions.forEach(i -> scope.add(i.getVariable()));
    for (Map.Entry<QueryEdge, Tok[]> end : pendingEdgeEnds.entrySet()) {
      end.getKey().setSrc(vertexOf(end.getValue()[0], scope));
      end.getKey().setDst(vertexOf(end.getValue()[1], scope));
    }
    for (Modification m : q.getModifications()) {
      if (m instanceof InsertClause) {
        for (AbstractInsertion i : ((InsertClause) m).getInsertions()) {
          for (SetPropertyExpression s : i.getProperties()) {
            resolve(s.getPropertyAccess(), scope);
            resolve(s.getValueExpression(), scope);
          }
        }
      } else if (m instanceof UpdateClause) {
        for (Update u : ((UpdateClause) m).getUpdates()) {
          resolve(u.getElement(), scope);
          for (SetPropertyExpression s : u.getSetPropertyExpressions()) {
            resolve(s.getPropertyAccess(), scope);
            resolve(s.getValueExpression(), scope);
          }
        }
      } else {
        ((DeleteClause) m).getDeletions().forEach(d -> resolve(d, scope));
      }
    }
    resolveTail(q, scope);
  }

  private static QueryVertex vertexOf(Tok t, Scope scope) {
    QueryVariable v = scope.find(t.text, true);
    if (!(v instanceof QueryVertex)) {
      throw error(t, "unknown vertex " + t.text);
    }
    return (QueryVertex) v;
  }
}
