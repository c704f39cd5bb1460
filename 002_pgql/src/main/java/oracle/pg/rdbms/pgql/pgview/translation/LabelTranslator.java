/*
 * Computes, for each vertex, edge and path variable of a graph pattern or query path, the set of
 * labels it can still have. Vertices and edges start with every label the metadata connector
 * reports, and paths start empty. has_label constraints, alone or joined by OR on one variable,
 * then narrow each set by intersection, and an intersection left empty raises an error. A final
 * pass checks that every remaining vertex or edge label is known to the metadata.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.ir.unnest.OneRowPerStep;
import oracle.pgql.lang.ir.unnest.RowsPerMatchType;

public class LabelTranslator {

    /**
     * The pattern's vertices, connections and constraints go straight to the shared helper, so the
     * labels come from one collection of each.
     */
    static Map<QueryVariable, Set<String>> generateVariableLabelMap(GraphPattern graphPattern, MetadataConnector metadataConnector) {
        return generateVariableLabelMap(graphPattern.getVertices(),
                                        graphPattern.getConnections(),
                                        graphPattern.getConstraints(),
                                        metadataConnector);
    }

    static Map<QueryVariable, Set<String>> generateVariableLabelMap(QueryPath queryPath, MetadataConnector metadataConnector) {
        // The path's vertices and connections are copied into new sets because the shared helper
        // takes sets, so any repeated entries collapse into one.
        return generateVariableLabelMap(new HashSet(queryPath.getVertices()),
                                        new HashSet(queryPath.getConnections()),
                                        queryPath.getConstraints(),
                                        metadataConnector);
    }

    private static Map<QueryVariable, Set<String>> generateVariableLabelMap(Set<QueryVertex> vertices,
                Set<VertexPairConnection> connections, Set<QueryExpression> constraints, MetadataConnector metadataConnector) {
        Map<QueryVariable, Set<String>> variableLabelMap = new HashMap<>();
        Set<String> allPossibleEdgeLabels = metadataConnector.getAllEdgeLabels();
        Set<String> allPossibleVertexLabels = metadataConnector.getAllVertexLabels();

        // Holds the vertex, edge and vertex of each ONE_ROW_PER_STEP path; label constraints on
        // these variables are skipped below.
        Set<QueryVariable> oneRowPerStepVariables = new HashSet<>();

        // all variables in graph pattern start with a set of all labels
        vertices.forEach(v -> variableLabelMap.put(v, new HashSet<>(allPossibleVertexLabels)));
        // Connections that are neither edges nor paths get no map entry.
        connections.forEach(v -> {
            if (v.getVariableType() == VariableType.EDGE) {
                variableLabelMap.put(v, new HashSet<>(allPossibleEdgeLabels));
            } else if (v.getVariableType() == VariableType.PATH) {
                variableLabelMap.put(v, new HashSet<>());
                // Only paths whose rows-per-match is ONE_ROW_PER_STEP can be cast to OneRowPerStep
                // here.
                if (((QueryPath)v).getRowsPerMatch().getRowsPerMatchType() == RowsPerMatchType.ONE_ROW_PER_STEP) {
                    OneRowPerStep orps = (OneRowPerStep) ((QueryPath)v).getRowsPerMatch();
                    oneRowPerStepVariables.add(orps.getVertex1());
                    oneRowPerStepVariables.add(orps.getEdge());
                    oneRowPerStepVariables.add(orps.getVertex2());
                }
            }
        });

        // we remove labels based on label expressions
        constraints.stream()
                   .filter(LabelTranslator::isLabelExpression)
                   .forEach(queryExpression -> {
                        // Null when the expression is an OR whose sides test different variables.
                        QueryVariable labelVar = getVarForLabelExpression(queryExpression);
                        // ignore label filtering in horizontal aggregation scenario for now, and for
                        // an OR over several variables, which narrows none of them
                        if (labelVar != null && !oneRowPerStepVariables.contains(labelVar)) {
                            Set<String> assignedLabels = collectLabels(queryExpression);
                            // Each constraint intersects the current set, so several constraints
                            // on one variable combine as AND; with all labels {Person, City,
                            // Company}, has_label(v, 'Person') OR has_label(v, 'Company') leaves
                            // {Person, Company}.
                            variableLabelMap.get(labelVar).retainAll(assignedLabels);
                            // Only a constraint that names at least one label can raise this; the
                            // message shows one arbitrary label of the set. Two constraints on one
                            // variable naming disjoint labels also raise it, even if both labels
                            // exist.
                            if (variableLabelMap.get(labelVar).size() == 0 && assignedLabels.size() > 0) {
                                throw new IllegalArgumentException("Label " + assignedLabels.iterator().next() + " does not exist");
                            }
                        }
                   });

        // make sure all the labels we have are either edge labels or vertex labels
        for (QueryVariable var : variableLabelMap.keySet()) {
            // Vertex and edge labels are checked against the metadata, path labels are not, and
            // any other variable type is rejected.
            if (var.getVariableType() == VariableType.VERTEX) {
                validateLabelsForVar(variableLabelMap, var, metadataConnector::isVertexLabel);
            } else if (var.getVariableType() == VariableType.EDGE) {
                validateLabelsForVar(variableLabelMap, var, metadataConnector::isEdgeLabel);
            } else if (var.getVariableType() == VariableType.PATH) {
                // path labels are not validated
            } else {
                throw new IllegalArgumentException("Invalid variable type in label map");
            }
        }

        return variableLabelMap;
    }

    /**
     * Fails if any label of the variable is rejected by the validator; an empty set passes.
     */
    static void validateLabelsForVar(Map<QueryVariable, Set<String>> variableLabelMap, QueryVariable var, Function<String, Boolean> validator) {
        Set<String> labels = variableLabelMap.get(var);
        if (!labels.stream().allMatch(validator::apply)) {
            throw new IllegalArgumentException("Invalid labels are present");
        }
    }

    /**
     * True for a has_label call, and for an OR only when both sides are label expressions too,
     * checked recursively; AND, NOT and any other form give false, so such constraints never
     * narrow labels.
     */
    static boolean isLabelExpression(QueryExpression queryExpression) {
                switch (queryExpression.getExpType()) {
                    case FUNCTION_CALL:
                        FunctionCall functionCall = (FunctionCall) queryExpression;
                        return functionCall.getFunctionName().equals("has_label");
                    case OR:
                        LogicalExpression.Or orExpression = (LogicalExpression.Or) queryExpression;
                        return isLabelExpression(orExpression.getExp1())
                                && isLabelExpression(orExpression.getExp2());
                    default:
                        return false;
                }
            }

    /**
     * Assumes a has_label call whose first argument is a VarRef; for an OR the variable is
     * returned only when both sides resolve to the same one.
     */
    private static QueryVariable getVarForLabelExpression(QueryExpression queryExpression) {
                switch (queryExpression.getExpType()) {
                    case FUNCTION_CALL:
                        FunctionCall functionCall = (FunctionCall) queryExpression;
                        List<QueryExpression> args = functionCall.getArgs();
                        assert args.size() == 2;
                        return ((VarRef) args.get(0)).getVariable();
                    case OR:
                        LogicalExpression.Or orExpression = (LogicalExpression.Or) queryExpression;
                        QueryVariable leftVar = getVarForLabelExpression(orExpression.getExp1());
                        // Both sides must test the same variable; otherwise there is none.
                        return (leftVar != null && leftVar.equals(getVarForLabelExpression(orExpression.getExp2()))) ? leftVar : null;
                    default:
                        return null;
                }
            }

    /**
     * Takes the second has_label argument as a constant string; an OR yields the union of both
     * sides, and a function call other than has_label yields an empty set. Other expression types
     * throw, but the filter above only passes calls and ORs.
     */
    private static Set<String> collectLabels(QueryExpression queryExpression) {
                switch (queryExpression.getExpType()) {
                    case FUNCTION_CALL:
                        if (isLabelExpression(queryExpression)) {
                            FunctionCall functionCall = (FunctionCall) queryExpression;
                            List<QueryExpression> args = functionCall.getArgs();
                            assert args.size() == 2;
                            String label = ((ConstString) args.get(1)).getValue();
                            return Collections.singleton(label);
                        } else {
                            return new HashSet<>();
                        }
                    case OR:
                        LogicalExpression.Or orExpression = (LogicalExpression.Or) queryExpression;
                        Set<String> leftChildLabels = collectLabels(orExpression.getExp1());
                        Set<String> rightChildLabels = collectLabels(orExpression.getExp2());
                        Set<String> allLabels = new HashSet<>();
                        allLabels.addAll(leftChildLabels);
                        allLabels.addAll(rightChildLabels);
                        return allLabels;
                    default:
                        throw new UnsupportedOperationException("Unsupported label expression type: " + queryExpression.getExpType());
                }
            }
}
