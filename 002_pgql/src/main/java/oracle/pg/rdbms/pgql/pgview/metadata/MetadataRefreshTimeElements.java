/*
 * Pairs a last-metadata-change instant, supplied by the caller, with the wall-clock instant at
 * which the object was built; both are fixed at construction.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.time.Instant;

/**
 * A graph's last DDL time and the moment it was read.
 */
public class MetadataRefreshTimeElements {
    private final Instant timeOfLastMetadataChange;
    private final Instant timeOfCheckOfLastMetadataChange;

    public MetadataRefreshTimeElements(Instant timeOfLastMetadataChange) {
        this.timeOfLastMetadataChange = timeOfLastMetadataChange;
        // Read from the system clock here, not passed in by the caller.
        this.timeOfCheckOfLastMetadataChange = Instant.now();
    }

    public Instant getTimeOfLastMetadataChange() {
        return timeOfLastMetadataChange;
    }

    public Instant getTimeOfCheckOfLastMetadataChange() {
        return timeOfCheckOfLastMetadataChange;
    }
}
