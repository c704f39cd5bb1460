/*
 * Builds the SQL for one query block by walking the PGQL IR. translate sorts the pattern
 * constraints into label expressions for MATCH and ordinary filters, then turns the projection,
 * filters, GROUP BY, HAVING, ORDER BY, OFFSET and LIMIT into SQL text through expr. Whenever expr
 * reads a variable or property in the outer block, column adds it to the columns set, so COLUMNS
 * is only written after all the other clauses are translated. Each EXISTS subquery gets its own
 * translator whose outerVars map every enclosing variable to that block's alias. Its references to
 * those variables are collected on the ExistSubQuery and exported by the block that binds them.
 */
package oracle.pg.rdbms.pgql.pgsql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlTranslator;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgsql.utils.ExistSubQuery;
import oracle.pg.rdbms.pgql.pgsql.utils.ExistsType;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrListagg;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.CaseExpression;
import oracle.pgql.lang.ir.QueryExpression.Cast;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates a PGQL SELECT on a SQL property graph into a SQL query over GRAPH_TABLE. The MATCH
 * pattern, its labels and the leading WHERE conjuncts that need nothing from outside the pattern go
 * into GRAPH_TABLE; its COLUMNS export the vertex/edge ids (VERTEX_ID, EDGE_ID) and properties that
 * everything else reads from the outer query block.
 */
public class PgSqlQueryTranslator {

    private static final Logger ms_log = LoggerFactory.getLogger(PgSqlQueryTranslator.class);

    private final QueryContext ctx;
    /**
     * The subquery this translator serves; the outer column references it makes are recorded
     * there.
     */
    private final ExistSubQuery existSubQuery;
    /**
     * Variable name to GRAPH_TABLE alias for every enclosing block; empty for a top-level query.
     */
    private final Map<String, String> outerVars;
    /**
     * GT followed by the number of distinct enclosing aliases: a top-level block is GT0, a
     * subquery directly in it GT1, and one nested inside that GT2.
     */
    private final String alias;
    /**
     * Vertices first, then edges, in pattern order; this order sets the order of the JSON_EQUAL
     * correlations and picks the fallback column.
     */
    private final Map<String, QueryVariable> localVars = new LinkedHashMap<>();
    /** (variable, property) exported by COLUMNS; a null property is the element id. */
    private final LinkedHashSet<Pair<String, String>> columns = new LinkedHashSet<>();
    /**
     * The projection, kept so ORDER BY can refer to select aliases by name.
     */
    private List<ExpAsVar> selectElements = new ArrayList<>();

    private PgSqlQueryTranslator(QueryContext ctx, ExistSubQuery existSubQuery, Map<String, String> outerVars) {
        this.ctx = ctx;
        this.existSubQuery = existSubQuery;
        this.outerVars = outerVars;
        this.alias = "GT" + new HashSet<>(outerVars.values()).size();
    }

    /**
     * @param existSubQuery the EXISTS subquery being translated (its outer column references are
     *        added to its existColumnElements), null for the top-level query
     * @param outerVars variables of the enclosing query blocks mapped to the alias of their
     *        GRAPH_TABLE, null for the top-level query
     */
    public static String translateQuery(SelectQuery q, QueryContext ctx, ExistSubQuery existSubQuery,
            Map<String, String> outerVars) {
        // A null outerVars becomes an empty map, which gives a top-level block the alias GT0.
        String sql = new PgSqlQueryTranslator(ctx, existSubQuery, outerVars == null ? new HashMap<>() : outerVars)
                .translate(q);
        if (ms_log.isDebugEnabled()) {
            ms_log.debug("\nSQL translation:\n" + sql);
        }
        return sql;
    }

    private String translate(SelectQuery q) {
        GraphPattern gp = q.getGraphPattern();
        gp.getVertices().forEach(v -> localVars.put(v.getName(), v));
        for (VertexPairConnection c : gp.getConnections()) {
            // Any connection that is not an edge, such as a path, is rejected before anything is
            // emitted.
            if (c.getVariableType() != VariableType.EDGE) {
                throw new PgqlToSqlException("Path patterns are not supported on SQL property graphs");
            }
            localVars.put(c.getName(), c);
        }

        Map<String, List<String>> labels = new HashMap<>();
        List<QueryExpression> filters = new ArrayList<>();
        for (QueryExpression c : gp.getConstraints()) {
            // A label constraint moves into MATCH only when its variable belongs to this pattern,
            // and has_label on an outer variable stays a filter. For example, has_label(n,'A') OR
            // has_label(n,'B') adds A|B to n's list.
            String var = labelVar(c);
            if (var != null && localVars.containsKey(var)) {
                labels.computeIfAbsent(var, k -> new ArrayList<>()).add(labelExpression(c));
            } else {
                filters.add(c);
            }
        }

        selectElements = q.getProjection().getElements();
        List<String> items = new ArrayList<>();
        for (ExpAsVar ev : selectElements) {
            QueryExpression exp = ev.getExp();
            // An explicit alias, a variable or a property access gets AS name; an anonymous
            // computed expression gets no alias.
            boolean named = !ev.isAnonymous() || exp instanceof VarRef || exp instanceof PropertyAccess;
            items.add(expr(exp, false) + (named ? " AS " + PgqlUtils.printIdentifier(ev.getName()) : ""));
        }

        // Leading conjuncts of the WHERE run inside GRAPH_TABLE; from the first one that needs a
        // subquery or an outer variable on, they run in the outer block.
        int i = 0;
        List<String> inner = new ArrayList<>();
        // With filters [a.x > 1, EXISTS (...), b.y < 2], only a.x > 1 runs inside; b.y < 2 follows
        // the EXISTS into the outer WHERE even though it is local.
        while (i < filters.size() && isLocal(filters.get(i))) {
            inner.add(expr(filters.get(i++), true));
        }
        String where = "";
        // A named variable of this pattern that an enclosing block also binds is correlated by
        // comparing, through JSON_EQUAL, the id column this block exports with the enclosing
        // block's one.
        for (String var : localVars.keySet()) {
            if (!localVars.get(var).isAnonymous() && outerVars.containsKey(var)) {
                where = and(where, "JSON_EQUAL(" + column(var, null, true) + ", " + column(var, null, false) + ")");
            }
        }
        for (; i < filters.size(); i++) {
            QueryExpression f = filters.get(i);
            where = isExists(f) ? exists(where, f, false) : and(where, expr(f, false));
        }

        String groupBy = q.getGroupBy() == null ? null : q.getGroupBy().getElements().stream()
                .map(ev -> expr(ev.getExp(), false)).collect(Collectors.joining(", "));
        String having = q.getHaving() == null ? null : expr(q.getHaving(), false);
        String orderBy = null;
        if (q.getOrderBy() != null) {
            List<String> elems = new ArrayList<>();
            for (OrderByElem o : q.getOrderBy().getElements()) {
                QueryExpression e = o.getExp();
                // a select alias is named, so its expression (and any bind in it) is not repeated
                String s = e instanceof VarRef && selectElements.contains(((VarRef) e).getVariable())
                        ? PgqlUtils.printIdentifier(((VarRef) e).getVariable().getName()) : expr(e, false);
                elems.add(s + (o.isAscending() ? " ASC" : " DESC"));
            }
            orderBy = String.join(", ", elems);
        }

        // When nothing is read from the pattern, the id of the first local variable is still
        // exported, so COLUMNS is never empty.
        if (columns.isEmpty()) {
            columns.add(new Pair<>(localVars.keySet().iterator().next(), null));
        }

        StringBuilder sql = new StringBuilder("SELECT ");
        if (q.getProjection().isDistinct()) {
            sql.append("DISTINCT ");
        }
        // An empty projection selects *.
        sql.append(items.isEmpty() ? "*" : String.join(", ", items));
        sql.append("\nFROM GRAPH_TABLE ( ").append(graphName(q.getGraphName()));
        sql.append("\n  MATCH ").append(pattern(gp, labels));
        if (!inner.isEmpty()) {
            sql.append("\n  WHERE ").append(String.join(" AND ", inner));
        }
        sql.append("\n  COLUMNS (").append(columns.stream().map(this::columnDefinition).collect(Collectors.joining(", ")));
        sql.append(")\n) ").append(alias);
        if (!where.isEmpty()) {
            sql.append("\nWHERE ").append(where);
        }
        if (groupBy != null) {
            sql.append("\nGROUP BY ").append(groupBy);
        }
        if (having != null) {
            sql.append("\nHAVING ").append(having);
        }
        if (orderBy != null) {
            sql.append("\nORDER BY ").append(orderBy);
        }
        if (q.getOffset() != null) {
            sql.append("\nOFFSET ").append(expr(q.getOffset(), false)).append(" ROWS");
        }
        if (q.getLimit() != null) {
            sql.append("\nFETCH FIRST ").append(expr(q.getLimit(), false)).append(" ROWS ONLY");
        }
        return sql.toString();
    }

    private String graphName(SchemaQualifiedName name) {
        // The query's own schema and graph take precedence over the context's; with no graph name
        // in either, translation fails.
        String schema = name != null && name.getSchemaName() != null ? name.getSchemaName() : ctx.schemaName;
        String graph = name != null ? name.getName() : ctx.graphName;
        if (graph == null) {
            throw new PgqlToSqlException(PgqlTranslator.GRAPH_NOT_SET_ERROR);
        }
        return (schema == null ? "" : PgqlUtils.printIdentifier(schema) + ".") + PgqlUtils.printIdentifier(graph);
    }

    /** One path pattern per edge, then one per vertex on no edge; labels at a variable's first occurrence. */
    private String pattern(GraphPattern gp, Map<String, List<String>> labels) {
        // An edge e with source a and destination b gives (a)-[e]->(b), (b)<-[e]-(a) when INCOMING
        // and (a)-[e]-(b) when ANY; vertices on no edge follow as single-vertex patterns.
        List<String> paths = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (VertexPairConnection c : gp.getConnections()) {
            QueryEdge e = (QueryEdge) c;
            String src = element(e.getSrc(), labels, seen);
            String edge = element(e, labels, seen);
            String dst = element(e.getDst(), labels, seen);
            if (e.getDirection() == Direction.INCOMING) {
                paths.add("(" + dst + ")<-[" + edge + "]-(" + src + ")");
            } else {
                paths.add("(" + src + ")-[" + edge + "]" + (e.getDirection() == Direction.ANY ? "-" : "->") + "(" + dst + ")");
            }
        }
        for (QueryVertex v : gp.getVertices()) {
            if (!seen.contains(v.getName())) {
                paths.add("(" + element(v, labels, seen) + ")");
            }
        }
        return String.join(", ", paths);
    }

    private String element(QueryVariable var, Map<String, List<String>> labels, Set<String> seen) {
        String s = PgqlUtils.printIdentifier(var.getName());
        List<String> l = labels.get(var.getName());
        // seen.add is true only the first time a name is printed, so labels appear once; several
        // label constraints are intersected, e.g. [A, B|C] gives IS (A)&(B|C).
        if (seen.add(var.getName()) && l != null) {
            s += " IS " + (l.size() == 1 ? l.get(0)
                    : l.stream().map(x -> "(" + x + ")").collect(Collectors.joining("&")));
        }
        return s;
    }

    /** The variable of has_label(v,'L'), or of an OR of such on one variable; else null. */
    private static String labelVar(QueryExpression e) {
        // Only has_label with exactly a variable and a string constant counts. An OR counts when
        // both sides name the same variable, so has_label(a,'X') OR has_label(b,'Y') gives null
        // and stays a filter.
        if (e instanceof FunctionCall && ((FunctionCall) e).getFunctionName().equals("has_label")) {
            List<QueryExpression> args = ((FunctionCall) e).getArgs();
            if (args.size() == 2 && args.get(0) instanceof VarRef && args.get(1) instanceof ConstString) {
                return ((VarRef) args.get(0)).getVariable().getName();
            }
        } else if (e instanceof LogicalExpression.Or) {
            String v = labelVar(((BinaryExpression) e).getExp1());
            return v != null && v.equals(labelVar(((BinaryExpression) e).getExp2())) ? v : null;
        }
        return null;
    }

    private static String labelExpression(QueryExpression e) {
        if (e instanceof FunctionCall) {
            // Relies on labelVar being non-null for e, so each leaf is a has_label call and each
            // inner node an OR; OR(has_label(n,'A'), has_label(n,'B')) gives A|B.
            return PgqlUtils.printIdentifier(((ConstString) ((FunctionCall) e).getArgs().get(1)).getValue());
        }
        BinaryExpression or = (BinaryExpression) e;
        return labelExpression(or.getExp1()) + "|" + labelExpression(or.getExp2());
    }

    /** True when the expression has no subquery and reads only variables of this MATCH. */
    private boolean isLocal(QueryExpression e) {
        // Subqueries are never local. A variable or property is local when its variable is in
        // localVars, and anything else is local when all its children are, so constants count as
        // local.
        switch (e.getExpType()) {
        case EXISTS:
        case SCALAR_SUBQUERY:
            return false;
        case VARREF:
            return localVars.containsKey(((VarRef) e).getVariable().getName());
        case PROP_ACCESS:
            return localVars.containsKey(((PropertyAccess) e).getVariable().getName());
        default:
            return e.children().stream().allMatch(this::isLocal);
        }
    }

    private static boolean isExists(QueryExpression e) {
        // Only a bare EXISTS, or a NOT directly over one, qualifies.
        return e instanceof Exists || e instanceof LogicalExpression.Not && ((UnaryExpression) e).getExp() instanceof Exists;
    }

    private static String and(String left, String right) {
        return left.isEmpty() ? right : left + " AND " + right;
    }

    /** Translates [NOT] EXISTS and joins it to left with AND or OR (no connective when left is empty). */
    private String exists(String left, QueryExpression e, boolean or) {
        boolean not = e instanceof LogicalExpression.Not;
        Exists ex = (Exists) (not ? ((UnaryExpression) e).getExp() : e);
        // The type combines the two flags; for example or together with NOT gives OR_NOT.
        ExistSubQuery sub = new ExistSubQuery(ex.getQuery(),
                or ? (not ? ExistsType.OR_NOT : ExistsType.OR) : (not ? ExistsType.AND_NOT : ExistsType.AND));
        // Inside the subquery, this block's variables map to this block's alias and hide enclosing
        // ones of the same name.
        Map<String, String> scope = new HashMap<>(outerVars);
        localVars.keySet().forEach(v -> scope.put(v, alias));
        // Translating the subquery fills its existColumnElements with every outer column it reads.
        sub.setTranslatedQuery(translateQuery(sub.getSelectQuery(), ctx, sub, scope));
        if (sub.getExistColumnElements() != null) {
            // A collected reference to a variable of this block is exported through its COLUMNS; a
            // reference to a variable further out is passed up to this block's own subquery
            // record.
            sub.getExistColumnElements().forEach(p -> column(p.first, p.second, localVars.containsKey(p.first)));
        }
        String op;
        switch (sub.getType()) {
        case AND:
            op = "AND EXISTS";
            break;
        case OR:
            op = "OR EXISTS";
            break;
        case AND_NOT:
            op = "AND NOT EXISTS";
            break;
        default:
            op = "OR NOT EXISTS";
            break;
        }
        String sql = " (\n  " + sub.getTranslatedQuery().replace("\n", "\n  ") + ")";
        // With an empty left the leading connective is dropped, so AND NOT EXISTS gives NOT EXISTS
        // (...); otherwise a left of x with OR EXISTS gives (x OR EXISTS (...)).
        return left.isEmpty() ? op.substring(op.indexOf(' ') + 1) + sql : "(" + left + " " + op + sql + ")";
    }

    /**
     * A column of this block (local) or of the enclosing block that binds the variable; the latter
     * is recorded in the subquery's existColumnElements for the enclosing block to export.
     */
    private String column(String var, String prop, boolean local) {
        // The column name is the variable, or variable$property for a property such as n$name; a
        // local column is qualified by this block's alias.
        String col = PgqlUtils.printIdentifier(prop == null ? var : var + "$" + prop, true);
        if (local) {
            columns.add(new Pair<>(var, prop));
            return alias + "." + col;
        }
        String outerAlias = outerVars.get(var);
        // A non-local variable must be bound by an enclosing block, and only a subquery has one.
        if (outerAlias == null || existSubQuery == null) {
            throw new PgqlToSqlException("Unknown variable " + var);
        }
        if (existSubQuery.getExistColumnElements() == null) {
            existSubQuery.setExistColumnElements(new LinkedHashSet<>());
        }
        existSubQuery.getExistColumnElements().add(new Pair<>(var, prop));
        return outerAlias + "." + col;
    }

    private String columnDefinition(Pair<String, String> c) {
        String var = PgqlUtils.printIdentifier(c.first);
        // (n, name) gives n.name AS n$name, and (e, null) for an edge gives EDGE_ID(e) AS e, using
        // the same names column() refers to.
        String value = c.second != null ? var + "." + PgqlUtils.printIdentifier(c.second)
                : (localVars.get(c.first).getVariableType() == VariableType.EDGE ? "EDGE_ID(" : "VERTEX_ID(") + var + ")";
        return value + " AS " + PgqlUtils.printIdentifier(c.second == null ? c.first : c.first + "$" + c.second, true);
    }

    /** An expression inside GRAPH_TABLE (variables directly) or in the outer block (over COLUMNS). */
    private String expr(QueryExpression e, boolean inside) {
        switch (e.getExpType()) {
        case VARREF: {
            QueryVariable v = ((VarRef) e).getVariable();
            // A reference to a select alias is expanded into the aliased expression.
            if (v.getVariableType() == VariableType.EXP_AS_VAR) {
                return expr(((ExpAsVar) v).getExp(), inside);
            }
            return inside ? PgqlUtils.printIdentifier(v.getName()) : column(v.getName(), null, localVars.containsKey(v.getName()));
        }
        case PROP_ACCESS: {
            PropertyAccess p = (PropertyAccess) e;
            String var = p.getVariable().getName();
            return inside ? PgqlUtils.printIdentifier(var) + "." + PgqlUtils.printIdentifier(p.getPropertyName())
                    : column(var, p.getPropertyName(), localVars.containsKey(var));
        }
        case BIND_VARIABLE:
            // Bind variables become the encoding that BindValueInfo uses to map them to SQL binds.
            return BindValueInfo.getBvEncoding((BindVariable) e);
        case INTEGER:
        case DECIMAL:
            return String.valueOf(((Constant<?>) e).getValue());
        case BOOLEAN:
            return ((Constant<?>) e).getValue().equals(Boolean.TRUE) ? "TRUE" : "FALSE";
        case STRING:
        case DATE:
        case TIMESTAMP:
            return e.toString();
        case ADD:
            return binary(e, " + ", inside);
        case SUB:
            return binary(e, " - ", inside);
        case MUL:
            return binary(e, " * ", inside);
        case DIV:
            return binary(e, " / ", inside);
        case MOD:
            // binary yields (a, b), so this produces MOD(a, b).
            return "MOD" + binary(e, ", ", inside);
        case UMIN:
            return "-(" + expr(((UnaryExpression) e).getExp(), inside) + ")";
        case STRING_CONCAT:
            return binary(e, " || ", inside);
        case AND:
        case OR: {
            QueryExpression right = ((BinaryExpression) e).getExp2();
            boolean or = e.getExpType() == QueryExpression.ExpressionType.OR;
            // An EXISTS on the right of AND or OR is joined by exists() to the translated left
            // side; other operands use plain binary.
            if (isExists(right)) {
                return exists(expr(((BinaryExpression) e).getExp1(), inside), right, or);
            }
            return binary(e, or ? " OR " : " AND ", inside);
        }
        case NOT: {
            QueryExpression exp = ((UnaryExpression) e).getExp();
            return exp instanceof Exists ? exists("", e, false) : "NOT (" + expr(exp, inside) + ")";
        }
        case EXISTS:
            return exists("", e, false);
        case EQUAL:
        case NOT_EQUAL: {
            String op = e.getExpType() == QueryExpression.ExpressionType.EQUAL ? "" : "NOT ";
            QueryExpression e1 = ((BinaryExpression) e).getExp1();
            QueryExpression e2 = ((BinaryExpression) e).getExp2();
            // Inside GRAPH_TABLE, two vertex or edge references compare with VERTEX_EQUAL or
            // EDGE_EQUAL, chosen by the first one's type; outside, they compare with JSON_EQUAL on
            // the exported ids. <> adds NOT, as in NOT VERTEX_EQUAL(a, b).
            if (isElement(e1) && isElement(e2)) {
                String f = !inside ? "JSON_EQUAL"
                        : ((VarRef) e1).getVariable().getVariableType() == VariableType.EDGE ? "EDGE_EQUAL" : "VERTEX_EQUAL";
                return op + f + "(" + expr(e1, inside) + ", " + expr(e2, inside) + ")";
            }
            return binary(e, op.isEmpty() ? " = " : " <> ", inside);
        }
        case GREATER:
            return binary(e, " > ", inside);
        case GREATER_EQUAL:
            return binary(e, " >= ", inside);
        case LESS:
            return binary(e, " < ", inside);
        case LESS_EQUAL:
            return binary(e, " <= ", inside);
        case AGGR_COUNT:
        case AGGR_MIN:
        case AGGR_MAX:
        case AGGR_SUM:
        case AGGR_AVG:
        case AGGR_ARRAY_AGG:
        case AGGR_LISTAGG: {
            AbstractAggregation a = (AbstractAggregation) e;
            // The name is the type with AGGR_ dropped, so AGGR_SUM gives SUM; ARRAY_AGG becomes
            // JSON_ARRAYAGG.
            String name = e.getExpType() == QueryExpression.ExpressionType.AGGR_ARRAY_AGG ? "JSON_ARRAYAGG"
                    : e.getExpType().name().substring(5);
            // An aggregate without an argument gets *, as in COUNT(*).
            String arg = a.getExp() == null ? "*" : (a.isDistinct() ? "DISTINCT " : "") + expr(a.getExp(), inside);
            if (a instanceof AggrListagg && ((AggrListagg) a).getSeparator() != null) {
                // The LISTAGG separator is printed as a PGQL string constant after the argument.
                arg += ", " + new ConstString(((AggrListagg) a).getSeparator());
            }
            return name + "(" + arg + ")";
        }
        case FUNCTION_CALL: {
            FunctionCall f = (FunctionCall) e;
            String name = f.getFunctionName();
            // id(), vertex_id() and edge_id() of an element use the id functions inside
            // GRAPH_TABLE and the exported id column outside.
            if ((name.equals("id") || name.equals("vertex_id") || name.equals("edge_id")) && f.getArgs().size() == 1
                    && isElement(f.getArgs().get(0))) {
                QueryVariable v = ((VarRef) f.getArgs().get(0)).getVariable();
                return inside ? (v.getVariableType() == VariableType.EDGE ? "EDGE_ID(" : "VERTEX_ID(")
                        + PgqlUtils.printIdentifier(v.getName()) + ")" : expr(f.getArgs().get(0), false);
            }
            // A schema or package name, when present, is printed before the function name with a
            // dot.
            String prefix = (f.getSchemaName() == null ? "" : PgqlUtils.printIdentifier(f.getSchemaName()) + ".")
                    + (f.getPackageName() == null ? "" : PgqlUtils.printIdentifier(f.getPackageName()) + ".");
            // PGQL built-ins come lower case; other unquoted names arrive upper case
            return prefix + (name.matches("[a-z_]+") ? name.toUpperCase() : PgqlUtils.printIdentifier(name)) + "("
                    + f.getArgs().stream().map(a -> expr(a, inside)).collect(Collectors.joining(", ")) + ")";
        }
        case CAST:
            return "CAST(" + expr(((Cast) e).getExp(), inside) + " AS " + ((Cast) e).getTargetTypeName() + ")";
        case CASE: {
            CaseExpression c = (CaseExpression) e;
            StringBuilder sb = new StringBuilder("CASE");
            if (c.getOperand() != null) {
                sb.append(' ').append(expr(c.getOperand(), inside));
            }
            List<QueryExpression> wt = c.getWhenThenExps();
            // WHEN and THEN expressions alternate in one list, so i is a WHEN and i + 1 its THEN.
            for (int i = 0; i < wt.size(); i += 2) {
                sb.append(" WHEN ").append(expr(wt.get(i), inside)).append(" THEN ").append(expr(wt.get(i + 1), inside));
            }
            if (c.getElseExp() != null) {
                sb.append(" ELSE ").append(expr(c.getElseExp(), inside));
            }
            return sb.append(" END").toString();
        }
        case IS_NULL:
            return "(" + expr(((UnaryExpression) e).getExp(), inside) + " IS NULL)";
        case IS_NOT_NULL:
            return "(" + expr(((UnaryExpression) e).getExp(), inside) + " IS NOT NULL)";
        default:
            throw new PgqlToSqlException("Unsupported expression on SQL property graphs: " + e);
        }
    }

    private static boolean isElement(QueryExpression e) {
        return e instanceof VarRef && (((VarRef) e).getVariable().getVariableType() == VariableType.VERTEX
                || ((VarRef) e).getVariable().getVariableType() == VariableType.EDGE);
    }

    private String binary(QueryExpression e, String op, boolean inside) {
        BinaryExpression b = (BinaryExpression) e;
        // Each operation is parenthesized so the SQL keeps the IR's nesting; MUL(ADD(a, b), c)
        // gives ((a + b) * c).
        return "(" + expr(b.getExp1(), inside) + op + expr(b.getExp2(), inside) + ")";
    }
}
