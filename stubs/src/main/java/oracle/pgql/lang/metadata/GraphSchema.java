// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.metadata;

import java.util.List;

public class GraphSchema {

  private final List<VertexLabel> vertexLabels;
  private final List<EdgeLabel> edgeLabels;

  public GraphSchema(List<VertexLabel> vertexLabels, List<EdgeLabel> edgeLabels) {
    this.vertexLabels = vertexLabels;
    this.edgeLabels = edgeLabels;
  }
}
