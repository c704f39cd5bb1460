// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryVariable;

/** A VERTEX or EDGE insertion with its labels (empty when none) and property assignments (empty when none). */
public abstract class AbstractInsertion {

  private final List<String> labels;
  private final List<SetPropertyExpression> properties;

  protected AbstractInsertion(List<String> labels, List<SetPropertyExpression> properties) {
    this.labels = labels;
    this.properties = properties;
  }

  public abstract QueryVariable getVariable();

  public List<String> getLabels() {
    return labels;
  }

  public List<SetPropertyExpression> getProperties() {
    return properties;
  }

  protected String printLabelsAndProperties() {
    return (labels.isEmpty() ? "" : " LABELS (" + labels.stream().map(PgqlUtils::printIdentifier)
        .collect(Collectors.joining(", ")) + ")")
        + (properties.isEmpty() ? "" : " PROPERTIES (" + properties.stream().map(String::valueOf)
            .collect(Collectors.joining(", ")) + ")");
  }
}
