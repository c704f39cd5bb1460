// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir.modify;

/** An INSERT, UPDATE or DELETE clause. */
public interface Modification {

  ModificationType getModificationType();
}
