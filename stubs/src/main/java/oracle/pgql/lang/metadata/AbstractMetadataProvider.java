// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.metadata;

import java.util.Optional;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/** Supplies graph schemas to the parser. */
public abstract class AbstractMetadataProvider {

  /** The schema of the default graph, if known. */
  public abstract Optional<GraphSchema> getGraphSchema();

  /** The schema of the named graph, if known. */
  public abstract Optional<GraphSchema> getGraphSchema(SchemaQualifiedName graphName);
}
