// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.QueryExpression.VarRef;

public class DeleteClause implements Modification {

  private final List<VarRef> deletions;

  public DeleteClause(List<VarRef> deletions) {
    this.deletions = deletions;
  }

  public List<VarRef> getDeletions() {
    return deletions;
  }

  @Override
  public ModificationType getModificationType() {
    return ModificationType.DELETE;
  }

  @Override
  public String toString() {
    return "DELETE " + deletions.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }
}
