// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import java.util.stream.Collectors;

public class UpdateClause implements Modification {

  private final List<Update> updates;

  public UpdateClause(List<Update> updates) {
    this.updates = updates;
  }

  public List<Update> getUpdates() {
    return updates;
  }

  @Override
  public ModificationType getModificationType() {
    return ModificationType.UPDATE;
  }

  @Override
  public String toString() {
    return "UPDATE " + updates.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }
}
