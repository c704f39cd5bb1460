/*
 * Holds one String that can be replaced in place, reached through plain get/set or the Mutable
 * interface's GET/SET.
 */
package oracle.pgx.common;

public final class MutableString implements Mutable<String> {

  private String val = "";

  public MutableString(String val) {
    this.val = val;
  }

  public MutableString() {}

  public void set(String val) {
    this.val = val;
  }

  public String get() {
    return val;
  }

  @Override
  public void SET(String t) {
    set(t);
  }

  @Override
  public String GET() {
    return get();
  }

  @Override
  public long getSizeInBytes()
  {
    // The reported size is fixed and does not depend on the string's length.
    return 64;
  }
}
