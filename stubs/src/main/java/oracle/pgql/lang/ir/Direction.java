// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

/** Direction as written in the pattern; src/dst of an edge are always its real source and destination. */
public enum Direction {
  OUTGOING, INCOMING, ANY
}
