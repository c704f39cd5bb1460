package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pgql.lang.ir.QueryVariable;

/**
 * Represents a path projection.
 */
public abstract class PathProjection extends TableExpression {

  protected final QueryVariable alias;
  // Translated source/destination vertex id
  protected final String srcTranslation;
  protected final String dstTranslation;
  // Pattern translation projection must be built on top of
  protected final String patternTranslation;
  // Value of k in case of top-k search
  protected final int kValue;
  // Minimal number of hops for variable-length regex
  protected final long minHops;
  // Maximal number of hops for variable-length regex
  protected final long maxHops;
  // Whether to add rownum field to the projection
  protected final boolean addRownum;
  /**
   * Whether the expanded path is exposed as a CLOB.
   */
  protected final boolean expPathClob;

  public PathProjection(QueryVariable alias, String srcTranslation, String dstTranslation,
      String patternTranslation, int kValue, long minHops, long maxHops, boolean addRownum,
      boolean expPathClob) {

    this.alias = alias;
    this.srcTranslation = srcTranslation;
    this.dstTranslation = dstTranslation;
    this.patternTranslation = patternTranslation;
    this.kValue = kValue;
    this.minHops = minHops;
    this.maxHops = maxHops;
    this.addRownum = addRownum;
    this.expPathClob = expPathClob;
  }

}
