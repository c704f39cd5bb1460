// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

public enum ModificationType {
  INSERT, UPDATE, DELETE
}
