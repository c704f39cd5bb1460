/*
 * Mutable holder that pairs a SELECT subquery with an ExistsType, a set of string pairs and SQL
 * text translated for it. It only stores values and computes nothing itself.
 */
package oracle.pg.rdbms.pgql.pgsql.utils;

import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.SelectQuery;

public class ExistSubQuery {
    private SelectQuery selectQuery;
    private ExistsType type;
    private Set<Pair<String, String>> existColumnElements;
    private String translatedQuery;

    public ExistSubQuery(SelectQuery selectQuery, ExistsType type){
        this.selectQuery = selectQuery;
        this.type = type;
        // existColumnElements and translatedQuery stay null until their setters run, so their
        // getters return null before then.
        this.existColumnElements = null;
    }

    public String getTranslatedQuery() {
        return translatedQuery;
    }

    public void setTranslatedQuery(String translatedQuery) {
        this.translatedQuery = translatedQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public void setSelectQuery(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public ExistsType getType() {
        return type;
    }

    public void setType(ExistsType type) {
        this.type = type;
    }

    public Set<Pair<String, String>> getExistColumnElements() {
        return existColumnElements;
    }

    public void setExistColumnElements(Set<Pair<String, String>> existColumnElements) {
        this.existColumnElements = existColumnElements;
    }
}
