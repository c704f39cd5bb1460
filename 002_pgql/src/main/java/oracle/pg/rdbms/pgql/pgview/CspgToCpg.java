/*
 * Builds a plain CREATE PROPERTY GRAPH from a statement that names base graphs. For each base
 * graph it checks that the graph exists and reads its vertex and edge tables through a
 * MetadataConnector. It keeps the tables the BaseGraph selects and converts them to DDL objects,
 * then appends the statement's own tables. One alias map is shared by all these steps, so every
 * edge table, whether copied or written in the statement, is linked to a vertex table object by
 * alias. A vertex table must therefore be added before any edge that references it.
 */
package oracle.pg.rdbms.pgql.pgview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ddl.propertygraph.BaseGraph;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.CreateSuperPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Rewrites CREATE PROPERTY GRAPH ... BASE GRAPHS (...) into a plain CREATE PROPERTY GRAPH: the
 * chosen element tables of each base graph are read back from that graph's PG view metadata and
 * put before the statement's own vertex and edge tables.
 */
public class CspgToCpg {

  private final PgqlConnection pgqlConn;
  private final String graphSchema;
  private final CreateSuperPropertyGraph cspg;

  private CspgToCpg(PgqlConnection pgqlConn, String graphSchema, CreateSuperPropertyGraph cspg) {
    this.pgqlConn = pgqlConn;
    this.graphSchema = graphSchema;
    this.cspg = cspg;
  }

  public static CspgToCpg getCspgToCpg(PgqlConnection pgqlConn, String graphSchema, CreateSuperPropertyGraph cspg) {
    return new CspgToCpg(pgqlConn, graphSchema, cspg);
  }

  /**
   * Output order is: base graph vertex tables, in base graph order and by alias within each graph,
   * then the statement's vertex tables; edge tables follow the same pattern.
   */
  public CreatePropertyGraph mapCspgToCpg() {
    Map<String, VertexTable> vertexTables = new HashMap<>();
    List<VertexTable> newVertexTables = new ArrayList<>();
    List<EdgeTable> newEdgeTables = new ArrayList<>();

    for (BaseGraph baseGraph : cspg.getBaseGraphs()) {
      // A base graph named without a schema is looked up in the schema passed to the factory.
      String schemaName = baseGraph.getGraphName().getSchemaName() == null ? graphSchema
          : baseGraph.getGraphName().getSchemaName();
      String graphName = baseGraph.getGraphName().getName();
      if (!MetadataConnector.existsPgView(pgqlConn.getJdbcConnection(), schemaName, graphName)) {
        throw new PgqlToSqlException("Base graph " + schemaName + "." + graphName + " does not exist");
      }
      MetadataConnector mc = new MetadataConnector(pgqlConn.getJdbcConnection(), schemaName, graphName,
          pgqlConn.getMetadataFetchSize());

      // Copying into a TreeMap walks the tables in alias order, so the generated statement does
      // not depend on the iteration order of the metadata map.
      for (Map.Entry<String, oracle.pg.rdbms.pgql.pgview.metadata.VertexTable> e : new TreeMap<>(mc.getVertexTables()).entrySet()) {
        if (isIncluded(baseGraph, e.getKey())) {
          VertexTable vt = new VertexTable(copyName(e.getValue().getTableName()), e.getKey(),
              new Key(e.getValue().getKey().getColumnsList()), getLabels(e.getValue()));
          vertexTables.put(e.getKey(), vt);
          newVertexTables.add(vt);
        }
      }
      for (Map.Entry<String, oracle.pg.rdbms.pgql.pgview.metadata.EdgeTable> e : new TreeMap<>(mc.getEdgeTables()).entrySet()) {
        // Edges are resolved against the map as it stands now, so a kept edge table whose source
        // or destination vertex table was excluded, or only comes from a later base graph, makes
        // getVertexTable throw.
        if (!isIncluded(baseGraph, e.getKey())) {
          continue;
        }
        oracle.pg.rdbms.pgql.pgview.metadata.EdgeTable et = e.getValue();
        // Each key is a list of column pairs; firsts and seconds split it into the two keys the
        // EdgeTable constructor takes after each vertex table, keeping pair order so the i-th
        // columns correspond.
        List<Pair<String, String>> srcKey = mc.getEdgeTableSrcKey(e.getKey());
        List<Pair<String, String>> dstKey = mc.getEdgeTableDstKey(e.getKey());
        newEdgeTables.add(new EdgeTable(copyName(et.getTableName()), e.getKey(),
            new Key(et.getKey().getColumnsList()),
            getVertexTable(vertexTables, et.getSource(), e.getKey()), firsts(srcKey), seconds(srcKey),
            getVertexTable(vertexTables, et.getDestination(), e.getKey()), firsts(dstKey), seconds(dstKey),
            getLabels(et)));
      }
    }

    // The statement's own tables; its edges may reference base graph vertex tables by alias
    for (VertexTable vt : cspg.getVertexTables()) {
      vertexTables.put(vt.getTableAlias(), vt);
      newVertexTables.add(vt);
    }
    for (EdgeTable et : cspg.getEdgeTables()) {
      // The vertex table set on the parsed edge is used only for its alias and is replaced by the
      // object in the map, so an edge may point at a vertex table copied from a base graph; this
      // changes the EdgeTable objects of the input statement.
      et.setSourceVertexTable(
          getVertexTable(vertexTables, et.getSourceVertexTable().getTableAlias(), et.getTableAlias()));
      et.setDestinationVertexTable(
          getVertexTable(vertexTables, et.getDestinationVertexTable().getTableAlias(), et.getTableAlias()));
      newEdgeTables.add(et);
    }

    return new CreatePropertyGraph(cspg.getGraphName(), newVertexTables, newEdgeTables, cspg.getOptions());
  }

  /**
   * An explicit element table list keeps only the tables named in it; otherwise every table is
   * kept except those in the except list, and all tables are kept when neither list is given.
   */
  private static boolean isIncluded(BaseGraph baseGraph, String elementTable) {
    if (baseGraph.getElementTables() != null) {
      return baseGraph.getElementTables().contains(elementTable);
    }
    return baseGraph.getAllElementTablesExcept() == null
        || !baseGraph.getAllElementTablesExcept().contains(elementTable);
  }

  private static VertexTable getVertexTable(Map<String, VertexTable> vertexTables, String alias, String edgeTable) {
    VertexTable vt = vertexTables.get(alias);
    if (vt == null) {
      throw new PgqlToSqlException("Vertex table " + alias + " of edge table " + edgeTable + " is not part of the graph");
    }
    return vt;
  }

  /**
   * Gives the new statement its own SchemaQualifiedName instance instead of the one held by the
   * metadata.
   */
  private static SchemaQualifiedName copyName(SchemaQualifiedName name) {
    return new SchemaQualifiedName(name.getSchemaName(), name.getName());
  }

  private static Key firsts(List<Pair<String, String>> key) {
    return new Key(key.stream().map(p -> p.first).collect(Collectors.toList()));
  }

  private static Key seconds(List<Pair<String, String>> key) {
    return new Key(key.stream().map(p -> p.second).collect(Collectors.toList()));
  }

  private static List<Label> getLabels(oracle.pg.rdbms.pgql.pgview.metadata.ElementTable table) {
    List<Label> labels = new ArrayList<>();
    for (oracle.pg.rdbms.pgql.pgview.metadata.Label label : table.getLabels()) {
      List<Property> properties = new ArrayList<>();
      for (String propertyName : label.getProperties()) {
        String column = label.getProperty(propertyName).getColumn().getName();
        // The property expression is a variable reference named after the source column, carrying
        // the metadata's property name; for example, property NAME on column FULL_NAME becomes a
        // FULL_NAME reference exposed as NAME.
        properties.add(new Property(new VarRef(new QueryVertex(column, false)), propertyName));
      }
      labels.add(new Label(label.getLabel(), properties));
    }
    return labels;
  }
}
