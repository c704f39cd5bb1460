/*
 * Keeps per-user caches of MetadataConnector objects for graphs, built on demand. Building an
 * entry also registers the graph with MetadataRefreshTimes, so later isRefreshed calls have a DDL
 * time to compare against.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.time.LocalDateTime;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

public class PgViewMetadataCache extends CacheMap<PgViewMetadataCache.UserPgViewMetadataCache, MetadataConnector> {
    public Pair<MetadataConnector,LocalDateTime> getGraphMetadata(PgqlConnection pgqlConn, String graphSchema, String graphName) {
        UserPgViewMetadataCache userCache = getUserCache(pgqlConn.getJdbcConnection());
        return userCache.get(pgqlConn, true, graphSchema, graphName);
    }

    /**
     * Removes the graph from the cache of every user whose connection URL matches, not only the
     * caller's user.
     */
    public void deleteGraphMetadata(Connection conn, String graphSchema, String graphName){
        for (Cache.CacheKey key : userCaches.keySet()) {
            if (getURL(key).equals(getConnectionURL(conn))) {
                userCaches.get(key).removeEntry(graphSchema, graphName);
            }
        }
    }

    @Override
    protected UserPgViewMetadataCache buildUserCache() {
        return new UserPgViewMetadataCache();
    }

    static class UserPgViewMetadataCache extends Cache<MetadataConnector> {
        @Override
        Pair<MetadataConnector, LocalDateTime> buildValue(PgqlConnection pgqlConn, String... valueParameters) {
            Connection conn = pgqlConn.getJdbcConnection();
            String graphSchema = valueParameters[0];
            String graphName = valueParameters[1];
            int fetchSize = pgqlConn.getMetadataFetchSize();
            MetadataRefreshTimes.addOrUpdateGraph(pgqlConn, graphSchema, graphName);
            return new Pair<>(new MetadataConnector(conn, graphSchema, graphName, fetchSize), LocalDateTime.now());
        }
    }
}
