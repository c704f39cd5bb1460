package oracle.pgx.common;

/**
 * A holder whose value is read and replaced through GET/SET, with a size estimate for memory
 * accounting.
 */
public interface Mutable<T> {

  /**
   * Implementations must use these upper-case names exactly, or they do not implement the
   * interface.
   */
  void SET(T t);

  T GET();

  long getSizeInBytes();
}
