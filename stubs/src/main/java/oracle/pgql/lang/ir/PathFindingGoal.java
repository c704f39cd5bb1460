// Stand-in for the PGQL parser library, written from this project's callers.
package oracle.pgql.lang.ir;

/** REACHES: any path (plain variable-length, ANY); SHORTEST: ANY SHORTEST, TOP k SHORTEST, ALL SHORTEST. */
public enum PathFindingGoal {
  REACHES, SHORTEST
}
