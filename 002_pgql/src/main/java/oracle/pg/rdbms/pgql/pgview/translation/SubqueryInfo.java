/*
 * Holds the scope state for translating one subquery. The parent's variables, group-by variables,
 * connections and conf are kept as given, while this subquery's variables, select aliases and
 * connections start empty. Unnested variables start as a copy of the parent's. groupByVariables
 * and extraConstraints stay null until set from outside, and isGroupByVariable reads a null
 * group-by map as no grouping.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.TableExpressionType;
import oracle.pgql.lang.ir.VertexPairConnection;

class SubqueryInfo {
    public Map<String, Pair<Boolean, QueryVariable>> parentVariables;
    public Map<String, Pair<Boolean, QueryVariable>> variables;
    Map<String, QueryPath> unnestedVariables;
    public Map<String, Pair<Boolean, QueryVariable>> selectAliases;
    public Map<String, Pair<Boolean, QueryVariable>> parentGroupByVariables;
    public Map<String, Pair<Boolean, QueryVariable>> groupByVariables;
    public Set<VertexPairConnection> parentConnections;
    public Set<VertexPairConnection> connections;
    public boolean forParentWhere;
    public Map<QueryVariable, String> parentConf;
    public List<Constraints> extraConstraints;
    public boolean insideAggregate;

    public SubqueryInfo(Map<String, Pair<Boolean, QueryVariable>> parentVariables, Map<String, QueryPath> parentUnnestedVariables, Map<String, Pair<Boolean, QueryVariable>> parentGroupByVariables,
            Set<VertexPairConnection> parentConnections, boolean forParentWhere, Map<QueryVariable, String> parentConf, boolean insideAggregate) {
        this.parentVariables = parentVariables;
        this.parentGroupByVariables = parentGroupByVariables;
        this.parentConnections = parentConnections;
        this.forParentWhere = forParentWhere;
        this.parentConf = parentConf;
        // Null until constraints are attached.
        this.extraConstraints = null;
        this.insideAggregate = insideAggregate;

        variables = new HashMap<>();
        // Copying keeps additions made for this subquery out of the parent's map; a null parent
        // map gives an empty one.
        unnestedVariables = (parentUnnestedVariables != null) ? new HashMap<>(parentUnnestedVariables) : new HashMap<>();
        selectAliases = new HashMap<>();
        // Null means no group-by variables have been set, which isGroupByVariable reports as false
        // for every name.
        groupByVariables = null;
        connections = new HashSet<>();
    }

    public boolean isGroupByVariable(String variable) {
        if (groupByVariables == null)
            return false;

        return groupByVariables.containsKey(variable);
    }

    // Marker interface used for extraConstraints
    public interface Constraints {
        /**
         * Tells the two constraint kinds apart; a DTConstraints holds a nested list of
         * Constraints, so constraints can form a tree of graph-pattern and derived-table levels.
         */
        public TableExpressionType getConstraintsType();
    }

    public static class GPConstraints implements Constraints {
        /**
         * Constraint expressions for the graph-pattern level.
         */
        public Set<QueryExpression> extraConstraints;
        public GPConstraints(Set<QueryExpression> extraConstraints) {
            this.extraConstraints = extraConstraints;
        }
        public TableExpressionType getConstraintsType() {
            return TableExpressionType.GRAPH_PATTERN;
        }
    }

    public static class DTConstraints implements Constraints {
        /**
         * Child constraint entries, each of either kind.
         */
        public List<Constraints> extraConstraints;
        public DTConstraints(List<Constraints> extraConstraints) {
            this.extraConstraints = extraConstraints;
        }
        public TableExpressionType getConstraintsType() {
            return TableExpressionType.DERIVED_TABLE;
        }
    }
}
