package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.NotEqual;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Replaces undirected edges by outgoing and incoming versions.
 * All v1-[e1]-v2 edges are replaced with two extensions (or more, if there are several undirected edges).
 * References to an extended edge e1 in constraints and select elements (e.g. #noformat e1.prop > 0 #noformat)
 * are updated to the source, destination and direction of the chosen extension.
 * To unify references to e1 (e.g. #noformat SELECT length(e1); SELECT label(e1); #noformat)
 * it is preferred to use method compressExtendedEdges that will make all extended edges direction ANY
 */
class AnyDirectedEdgeExtender {

    /**
     * One entry per combination of directions: each pair holds the connection list for that
     * combination and a map from edge name to the directed edge that replaced it. With n
     * undirected edges there are 2^n entries. With none there is one entry, holding the original
     * connections and an empty map.
     */
    private final List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendedConnections;
    private final Set<QueryExpression> constraints;
    private final GraphPattern graphPattern;
    private final QueryPath queryPath;
    private final List<ExpAsVar> selectElements;
    private final boolean isGraphPattern;

    /**
     * Extend undirected edges in graph pattern and replace those references in following expressions
     * @param graphPattern - graph pattern
     * @param selectElements - not null list of select elements
     */
    public AnyDirectedEdgeExtender(GraphPattern graphPattern, List<ExpAsVar> selectElements) {
        this(graphPattern.getConnections(), graphPattern.getConstraints(), graphPattern, null, selectElements, true);
    }

    /**
     * Extend undirected edges in query path and replace those references in following expressions
     * @param queryPath Query path
     * @param selectElements - not null list of select elements
     */
    public AnyDirectedEdgeExtender(QueryPath queryPath, List<ExpAsVar> selectElements) {
        this(queryPath.getConnections(), queryPath.getConstraints(), null, queryPath, selectElements, false);
    }

    private AnyDirectedEdgeExtender(Collection<VertexPairConnection> connections,
        Set<QueryExpression> constraints, GraphPattern graphPattern, QueryPath queryPath,
        List<ExpAsVar> selectElements, boolean isGraphPattern) {
        // The connections are copied into a new list because extendAnyDirectedEdges removes from
        // the list it is given, so the pattern's own collection is left as it is.
        this.extendedConnections =
            extendAnyDirectedEdges(new Pair<List<VertexPairConnection>, Map<String, QueryEdge>>(new ArrayList<>(connections),
                new HashMap<String, QueryEdge>()));
        this.constraints = constraints;
        this.graphPattern = graphPattern;
        this.queryPath = queryPath;
        this.selectElements = selectElements;
        this.isGraphPattern = isGraphPattern;
    }
    
    /**
     * This is 2^n for n undirected edges, for example 8 for three of them, and 1 when every edge
     * is directed.
     */
    public int getExtendedConnectionsSize() {
        return extendedConnections.size();
    }

    // replaces edges in expressions for particular extension and eliminate self edge duplicates
    static class EdgeReplacer extends AbstractQueryExpressionVisitor {

        final Map<String, QueryEdge> extendedEdges;

        public EdgeReplacer(Map<String, QueryEdge> extendedEdges) {
            this.extendedEdges = extendedEdges;
        }

        void replaceEdges(Set<QueryExpression> constraints) {
            for (QueryExpression exp : constraints) {
                exp.accept(this);
            }
        }

        void replaceEdges(List<ExpAsVar> selectElements) {
            for (ExpAsVar exp : selectElements) {
                exp.getExp().accept(this);
            }
        }

        // assumes all edges have been already replaced
        Set<QueryExpression> eliminateSelfEdgesDuplicates(Collection<QueryExpression> constraints) {
            // The result is a copy, so the given collection is not changed.
            Set<QueryExpression> newConstraints = new HashSet<>(constraints);
            for (QueryEdge edge : extendedEdges.values()) {
                // we exclude one of two (in and out constraints): !in == !out
                // it suffices to have just single incoming constraint between src and dst
                // note that we consider any label as the same from correctness perspective
                if (edge.getDirection() == Direction.INCOMING) {
                    // A self loop matches both the outgoing and the incoming extension. Requiring
                    // src != dst in the incoming one keeps each such match only once. The incoming
                    // edge's src is the original dst, so this is the same pair of vertices.
                    newConstraints.add(new NotEqual(new VarRef(edge.getSrc()), new VarRef(edge.getDst())));
                }
            }
            return newConstraints;
        }

        private void replaceEdge(QueryEdge edge) {
            // Edges not in the map, for example edges that were directed from the start, are left
            // untouched.
            if (extendedEdges.containsKey(edge.getName())) {
                QueryEdge extendedEdge = extendedEdges.get(edge.getName());
                // need to replace original edge content since it may appear in other expressions as well
                edge.setSrc(extendedEdge.getSrc());
                edge.setDst(extendedEdge.getDst());
                edge.setDirection(extendedEdge.getDirection());
            }
        }

        @Override
        public void visit(VarRef varRef) {
            if (varRef.getVariable().getVariableType() == VariableType.EDGE) {
                replaceEdge((QueryEdge) varRef.getVariable());
            }
        }

        @Override
        public void visit(PropertyAccess propertyAccess) {
            if (propertyAccess.getVariable().getVariableType() == VariableType.EDGE) {
                replaceEdge((QueryEdge) propertyAccess.getVariable());
            }
        }
    }

    // replace a single edge
    private List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendAnyDirectedEdges(
        Pair<List<VertexPairConnection>, Map<String, QueryEdge>> previousExtension) {
        List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extension = new ArrayList<>();
        List<VertexPairConnection> connections = previousExtension.first;
        Map<String, QueryEdge> extendedEdges = previousExtension.second;
        // replace only one undirected edge e
        for (VertexPairConnection connection : connections) {
            if (connection.getVariableType() == VariableType.EDGE && !((QueryEdge) connection).isDirected()) {
                // The list is modified during iteration, but the loop never advances after this
                // point because the method returns below.
                connections.remove(connection);
                QueryEdge edge = (QueryEdge) connection;
                // The outgoing version keeps src and dst. The incoming version below swaps them
                // and keeps the same name, so expressions that refer to the name resolve to either
                // one.
                QueryEdge outgoingEdge = new QueryEdge(edge.getSrc(), edge.getDst(), edge.getName(),
                    edge.isAnonymous(), Direction.OUTGOING);
                // Each extension gets its own list and map, so the two branches can be extended
                // further on their own. Only the QueryEdge objects are shared.
                List<VertexPairConnection> connectionsOutgoing = new ArrayList<>(connections);
                connectionsOutgoing.add(outgoingEdge);
                Map<String, QueryEdge> extendedOutgoing = new HashMap<>(extendedEdges);
                extendedOutgoing.put(edge.getName(), outgoingEdge);
                extension.add(new Pair<>(connectionsOutgoing, extendedOutgoing));
                QueryEdge incomingEdge = new QueryEdge(edge.getDst(), edge.getSrc(), edge.getName(),
                    edge.isAnonymous(), Direction.INCOMING);
                List<VertexPairConnection> connectionsIncoming = new ArrayList<>(connections);
                connectionsIncoming.add(incomingEdge);
                Map<String, QueryEdge> extendedIncoming = new HashMap<>(extendedEdges);
                extendedIncoming.put(edge.getName(), incomingEdge);
                extension.add(new Pair<>(connectionsIncoming, extendedIncoming));
                // go to recursive call as we could extend just one edge at single time
                return extendAnyDirectedEdges(extension);
            }
        }
        // we stay in recursion when there are undirected edges to extend
        // break otherwise and return just given pair as single element in the list
        extension.add(previousExtension);
        return extension;
    }

    // for each previous extension call once more
    private List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendAnyDirectedEdges(
        List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> previousExtension) {
        List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extension = new ArrayList<>();
        for (Pair<List<VertexPairConnection>, Map<String, QueryEdge>> pair : previousExtension) {
            extension.addAll(extendAnyDirectedEdges(pair));
        }
        return extension;
    }

    /**
     * idx must be in [0, getExtendedConnectionsSize()). This mutates the shared constraints,
     * select elements and pattern, so only the last extension applied is reflected.
     */
    void replaceExtendedEdges(int idx) {
        // A size of 1 means no edge was undirected, so there is nothing to replace.
        if (extendedConnections.size() > 1) {
            Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension = extendedConnections.get(idx);
            replaceEdges(extension, false);
        }
    }

    void compressExtendedEdges() {
        if (extendedConnections.size() > 1) {
            // Only extension 0 is used. Its edges were all created as OUTGOING, so they keep the
            // original src and dst before being set to ANY.
            Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension = extendedConnections.get(0);
            compressExtendedEdges(extension);
            // forCompress skips the src != dst constraint. With direction ANY there is a single
            // extension, so there are no duplicates to remove.
            replaceEdges(extension, true);
        }
    }

    /**
     * The edge objects in the map are the same ones held in the extension's connection list, so
     * the list also ends up with ANY edges.
     */
    private void compressExtendedEdges(Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension) {
        // make all extended edges ANY so use inverse references will use same script for all extensions
        Map<String, QueryEdge> extendedEdges = extension.second;
        for (QueryEdge edge : extendedEdges.values()) {
            edge.setDirection(Direction.ANY);
        }
    }

    private void replaceEdges(Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension, boolean forCompress) {
        EdgeReplacer edgeReplacer = new EdgeReplacer(extension.second);
        edgeReplacer.replaceEdges(this.constraints);
        // Duplicate elimination must come after replaceEdges, because it reads the directions
        // already written into the edges.
        Set<QueryExpression> constraints = forCompress ? this.constraints
            : edgeReplacer.eliminateSelfEdgesDuplicates(this.constraints);
        if (isGraphPattern) {
            // The graph pattern takes a set. The query path keeps the list, in which each directed
            // replacement has been appended after the remaining connections.
            graphPattern.setConnections(new HashSet<>(extension.first));
            graphPattern.setConstraints(constraints);
        } else {
            queryPath.setConnections(extension.first);
            queryPath.setConstraints(constraints);
        }
        // Select elements are updated last and are never given extra constraints.
        edgeReplacer.replaceEdges(selectElements);
    }
}
