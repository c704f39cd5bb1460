/*
 * Tracks, for each connection URL, user, schema and graph, the last DDL time of the graph's
 * element table, so that cached graph metadata and translations are dropped once the graph
 * changes. addOrUpdateGraph stores a fresh DDL time unless the entry was checked within the
 * connection's refresh interval. isRefreshed uses that entry, queries the database again once the
 * interval has passed, and calls PgqlExecution.deleteCache on a newer or missing DDL time. Both
 * public methods synchronize on the class, which guards the shared static map.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlExecution;
import oracle.pg.rdbms.pgql.PgqlToSqlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataRefreshTimes {
    private static final Logger log = LoggerFactory.getLogger(MetadataRefreshTimes.class);

    /**
     * Only TABLE objects visible through ALL_OBJECTS count, and the time is formatted to whole
     * seconds so that getLastDdlDateTime can parse it back with a matching pattern.
     */
    private static final String LAST_DDL_TIME_QUERY = "SELECT TO_CHAR(LAST_DDL_TIME, 'DD-MM-YYYY HH24:MI:SS') as last_ddl\n" +
            "FROM SYS.ALL_OBJECTS WHERE owner = ? AND object_name = ? AND object_type = 'TABLE'";

    /**
     * Created lazily on first addOrUpdateGraph; until then isRefreshed finds no graph cached.
     */
    private static Map<MetadataRefreshTimesKey, MetadataRefreshTimeElements> cacheSync;

    /**
     * Example: with a refresh interval of 60000 ms and an entry checked 30 s ago, now minus 60 s
     * is before that check, so the method returns without querying.
     */
    public synchronized static void addOrUpdateGraph(PgqlConnection pgqlConn, String schemaName, String graphName) {
        if (cacheSync == null) {
            cacheSync = new HashMap<>();
        }

        MetadataRefreshTimesKey key = new MetadataRefreshTimesKey(pgqlConn.getJdbcConnection(), schemaName, graphName);

        // Update only if there are no entries in the data structure or enough time has passed since the last update
        if (cacheSync.containsKey(key) && Instant.now().minusMillis(pgqlConn.getGraphMetadataRefreshInterval()).isBefore(cacheSync.get(key).getTimeOfCheckOfLastMetadataChange())) {
            return;
        }

        // The new entry replaces any older one for the key, so the stored DDL time is always the
        // one just read.
        MetadataRefreshTimeElements metadataRefreshTimeElements = new MetadataRefreshTimeElements(getLastDdlDateTime(pgqlConn.getJdbcConnection(), schemaName, graphName));
        cacheSync.put(key, metadataRefreshTimeElements);
    }

    /**
     * Returns true when cached metadata may still be used. Returns false when there is no entry,
     * or after deleting the caches because the DDL is newer. Throws when the element table is
     * gone.
     */
    public synchronized static boolean isRefreshed(PgqlConnection pgqlConn, String schemaName, String graphName) {
        MetadataRefreshTimesKey key = new MetadataRefreshTimesKey(pgqlConn.getJdbcConnection(), schemaName, graphName);
        MetadataRefreshTimeElements metadataRefreshTimeElements = cacheSync == null ? null : cacheSync.get(key);
        if (metadataRefreshTimeElements == null) { // There's no entry in the cache for this graph yet
            log.debug("Metadata for graph is not yet cached; fetching it from the server");
            return false;
        }
        Instant localInstantDateTime = metadataRefreshTimeElements.getTimeOfCheckOfLastMetadataChange();
        if (Instant.now().minusMillis(pgqlConn.getGraphMetadataRefreshInterval()).isBefore(localInstantDateTime)) {
            log.debug("Graph metadata was already fetched within the refresh interval and will not be refetched");
            return true;
        }
        // The fresh entry is stored before the comparison, so calls within the next interval
        // return true without querying, even after a refresh was triggered here.
        Instant lastDdlDateTimeInstant = getLastDdlDateTime(pgqlConn.getJdbcConnection(), schemaName, graphName);
        Instant dbInstantDateTime = metadataRefreshTimeElements.getTimeOfLastMetadataChange();
        MetadataRefreshTimeElements newMetadataRefreshTimeElements = new MetadataRefreshTimeElements(lastDdlDateTimeInstant);
        cacheSync.put(key, newMetadataRefreshTimeElements);

        // Instant.MIN is the no-row value from getLastDdlDateTime. Example: stored 10:00:00 and
        // read 10:00:00 returns true; read 10:05:00 deletes the caches and returns false.
        if (!lastDdlDateTimeInstant.equals(Instant.MIN) && !lastDdlDateTimeInstant.isAfter(dbInstantDateTime))
            return true;

        // The metadata probably needs a refresh
        PgqlExecution.deleteCache(pgqlConn, schemaName, graphName);
        // The caches are deleted before throwing, so nothing cached for a dropped graph survives.
        // The stored entry now holds Instant.MIN.
        if (lastDdlDateTimeInstant.equals(Instant.MIN)) {
            throw new PgqlToSqlException("Graph " + schemaName + "." + graphName + " does not exist");
        }
        return false;
    }

    /**
     * Parses the SQL-formatted text as UTC, with seconds precision. Returns Instant.MIN when no
     * matching table row exists, and wraps any SQLException in a RuntimeException.
     */
    private static Instant getLastDdlDateTime(Connection conn, String schemaName, String graphName) {
        log.debug("Getting last DDL DateTime for graph: " + schemaName + "." + graphName);
        try (PreparedStatement stmt = conn.prepareStatement(LAST_DDL_TIME_QUERY)) {
            stmt.setString(1, schemaName);
            // The graph's element table is used to detect changes of the graph metadata
            stmt.setString(2, graphName + "_ELEM_TABLE$");
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                String lastDdlTime = rs.getString(1);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
                return LocalDateTime.parse(lastDdlTime, formatter).toInstant(ZoneOffset.UTC);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return Instant.MIN;
    }

    /**
     * Identity uses the connection URL and user rather than the Connection object, so separate
     * connections as the same user to the same database share one entry.
     */
    static class MetadataRefreshTimesKey {
        private final String connectionUrl;
        private final String connectionUser;
        private final String graphName;
        private final String schemaName;

        public MetadataRefreshTimesKey(Connection connection, String schemaName, String graphName) {
            this.connectionUrl = CacheMap.getConnectionURL(connection);
            this.connectionUser = CacheMap.getConnectionUser(connection);
            this.graphName = graphName;
            this.schemaName = schemaName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MetadataRefreshTimesKey that = (MetadataRefreshTimesKey) o;
            return connectionUrl.equals(that.connectionUrl) && connectionUser.equals(that.connectionUser) && graphName.equals(that.graphName) && schemaName.equals(that.schemaName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(connectionUrl, connectionUser, graphName, schemaName);
        }

        @Override
        public String toString() {
            return "MetadataRefreshTimesKey{" +
                    "connectionUrl=" + connectionUrl +
                    ", connectionUser=" + connectionUser +
                    ", graphName='" + graphName + '\'' +
                    ", schemaName='" + schemaName + '\'' +
                    '}';
        }
    }
}
