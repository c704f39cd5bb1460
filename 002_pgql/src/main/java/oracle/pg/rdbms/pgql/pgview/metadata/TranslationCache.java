package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlSqlTrans;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * Caches PGQL-to-SQL translations per user, keyed by the connection's current schema and graph
 * plus query text and both option strings.
 */
public class TranslationCache extends CacheMap<TranslationCache.UserTranslationCache, TranslationCacheValue> {
    public void cacheTranslation(PgqlConnection pgqlConn, String graphSchema, String graphName, String pgql, String matchOptions,
                                 String options, PgqlSqlTrans sqlTrans, BindValueInfo bvInfo) {
        UserTranslationCache userCache = getUserCache(pgqlConn.getJdbcConnection());

        // Cache the translation
        userCache.cacheValue(new String[] {pgqlConn.getSchema(), pgqlConn.getGraph(), pgql, matchOptions, options},
                new TranslationCacheValue(sqlTrans, bvInfo, graphSchema, graphName));

        // Also record the key in the graphTranslations map so that we can delete all translations of a graph
        // in case they need to be deleted
        MetadataRefreshTimes.addOrUpdateGraph(pgqlConn, graphSchema, graphName);
        userCache.graphTranslations.cacheTranslation(pgqlConn, graphSchema, graphName, pgql, matchOptions, options);
    }

    public boolean containsTranslation(PgqlConnection pgqlConn, String pgql, String matchOptions, String options) {
        UserTranslationCache userCache = getUserCache(pgqlConn.getJdbcConnection());
        return userCache.containsKey(pgqlConn.getSchema(), pgqlConn.getGraph(), pgql, matchOptions, options);
    }

    public TranslationCacheValue getTranslation(PgqlConnection pgqlConn, String pgql, String matchOptions, String options) {
        UserTranslationCache userCache = getUserCache(pgqlConn.getJdbcConnection());
        Pair<TranslationCacheValue, LocalDateTime> translation = userCache.get(pgqlConn, false, pgqlConn.getSchema(), pgqlConn.getGraph(), pgql, matchOptions, options);
        return translation.first;
    }

    /**
     * Clears all translations of the graph in every user cache on the same connection URL, then
     * drops the graph's index entry.
     */
    public void deleteGraphTranslations(PgqlConnection pgqlConn, String graphSchema, String graphName) {
        for (Cache.CacheKey key : userCaches.keySet()) {
            if (getURL(key).equals(getConnectionURL(pgqlConn.getJdbcConnection()))) {
                UserTranslationCache userCache = userCaches.get(key);
                if (userCache.graphTranslations.containsKey(graphSchema, graphName)) {
                    // Each stored key array must match the one built in cacheTranslation element
                    // for element, or removeEntry misses it.
                    for (Pair<Connection, String[]> pair : userCache.graphTranslations.get(pgqlConn, false, graphSchema, graphName).first) {
                        userCache.removeEntry(pair.second); // Delete a certain query translation from the cache
                    }
                    userCache.graphTranslations.removeEntry(graphSchema, graphName); // Delete the entry with translations belonging to the graph
                }
            }
        }
    }

    @Override
    protected UserTranslationCache buildUserCache() {
        return new UserTranslationCache();
    }

    static class UserTranslationCache extends Cache<TranslationCacheValue> {
        private final GraphTranslations graphTranslations;

        public UserTranslationCache() {
            super();
            this.graphTranslations = new GraphTranslations();
        }

        // Keep a list of query-translations that have a certain graph
        // This is used when a graph metadata in the database is changed or dropped to be able to delete
        // the query-translations accordingly
        private static class GraphTranslations extends Cache<List<Pair<Connection, String[]>>> {
            // Keeps track of what stuff to delete from the cache when the graph metadata changes in the database
            public void cacheTranslation(PgqlConnection pgqlConn, String graphSchema, String graphName, String pgql, String matchOptions, String options) {
                // The list is created empty on first use and appended to afterwards; repeated
                // caching of the same query adds duplicate keys, which deletion tolerates.
                if (!containsKey(graphSchema, graphName)) {
                    cacheValue(new String[] {graphSchema, graphName}, new ArrayList<>());
                }
                Connection conn = pgqlConn.getJdbcConnection();
                List<Pair<Connection, String[]>> list = get(pgqlConn, false, graphSchema, graphName).first;
                list.add(new Pair<>(conn, new String[]{pgqlConn.getSchema(), pgqlConn.getGraph(), pgql, matchOptions, options}));
            }
        }
    }
}
