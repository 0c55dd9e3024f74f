/*
 * Integration tests for the snapshot manager against a local index server, sharing one manager,
 * index manager and client taken from that server's context. The tests run in a fixed order
 * because each depends on state left by the one before. Test 2 leaves the repository without
 * snapshots, so test 4 can read its partial snapshot as the only one. Test 3 initializes a second
 * manager that unregisters the shared repository, then re-initializes the shared manager so test 4
 * can still snapshot into it.
 */
package com.pb.spectrum.platform.server.common.persistence.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.Client;
import com.pb.spectrum.platform.server.common.persistence.index.elasticsearch.snapshot.SnapshotState;
import com.pb.spectrum.platform.server.common.persistence.index.snapshot.impl.SnapshotManagerImpl;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Ordered: initialize() with snapshots disabled unregisters the repository that the others use
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnapshotManagerImplTest {

    /**
     * Repository name that the tests query and snapshot into directly through the client and REST
     * calls, bypassing the manager.
     */
    private static final String REPOSITORY = "spectrum_platform";

    /**
     * Static because JUnit calls the lifecycle methods statically, and every test works on the
     * same beans.
     */
    private static SnapshotManagerImpl snapshotManager;
    private static IndexManagerImpl indexManager;
    private static Client client;

    @BeforeAll
    static void loadContext() throws IOException {
        snapshotManager = LocalIndexServer.context().getBean(SnapshotManagerImpl.class);
        indexManager = LocalIndexServer.context().getBean(IndexManagerImpl.class);
        client = LocalIndexServer.context().getBean(Client.class);
    }

    @AfterAll
    static void unregisterIndex() {
        // Drops the Item index that test 2 registers, after all tests have run.
        indexManager.unregisterIndex(Item.class);
    }

    @Test
    @Order(1)
    void initializeWithSnapshotsEnabledRegistersTheRepositoryAndCreatesItsFolder() {
        assertTrue(Files.isDirectory(LocalIndexServer.SNAPSHOTS));
        // The repository description is only checked to contain the snapshot folder path, not to
        // equal it.
        assertTrue(snapshotManager.getSnapshotRepository().contains(LocalIndexServer.SNAPSHOTS.toString()));
    }

    @Test
    @Order(2)
    void snapshotsOverJmxKeepTwoGenerationsAndRestoreBringsBackARemovedDocument() throws Exception {
        indexManager.registerIndex(Item.class);
        indexManager.persist(new Item("kept", 1), true);
        ObjectName name = new ObjectName("com.pb.spectrum.platform.common:manager=IndexSnapshotManager");

        // Three calls but only two expected names: a call after the second reuses one of the two
        // names instead of adding a third snapshot.
        for (int i = 0; i < 3; i++) {
            ManagementFactory.getPlatformMBeanServer().invoke(name, "takeSnapshot", null, null);
        }
        assertEquals(Set.of("latest_snapshot_a", "latest_snapshot_b"), snapshotManager.getState().getSnapshots()
                .stream().map(SnapshotState::getName).collect(Collectors.toSet()));

        // The document is removed so that finding it again proves the restore worked.
        indexManager.remove(Item.class, "kept", true);
        snapshotManager.restoreSnapshot();
        assertNotNull(indexManager.find(Item.class, "kept"));

        snapshotManager.deleteSnapshot();
        assertTrue(snapshotManager.getState().getSnapshots().isEmpty());
    }

    @Test
    @Order(3)
    void withSnapshotsDisabledNothingIsTakenAndTheRepositoryIsUnregistered() throws IOException {
        // Built outside the context, with only a client set, so it runs without the configuration
        // that enables snapshots.
        SnapshotManagerImpl disabled = new SnapshotManagerImpl();
        disabled.setClient(client);
        try {
            disabled.initialize();

            assertNull(client.getSnapshotRepositoryState(REPOSITORY));
            assertEquals("unconfigured", disabled.getSnapshotRepository());
            // Must return without failing even though snapshots are disabled.
            disabled.takeSnapshot();
        } finally {
            // Re-registers the repository that the disabled manager removed, so test 4 can use it.
            snapshotManager.initialize();
        }
    }

    @Test
    @Order(4)
    void theStateOfASnapshotWithShardFailuresIsRead() throws IOException {
        // a partial snapshot, taken outside the manager, of an index whose one shard is never allocated
        LocalIndexServer.put("/unallocated?wait_for_active_shards=0",
                "{\"settings\":{\"number_of_replicas\":0,\"index.routing.allocation.require._name\":\"none\"}}");
        // Partial is true, so the snapshot completes with shard failures instead of failing
        // outright.
        LocalIndexServer.put("/_snapshot/" + REPOSITORY + "/partial?wait_for_completion=true",
                "{\"indices\":\"unallocated\",\"partial\":true}");
        try {
            // Index 0 is this snapshot only because test 2 deleted all earlier ones.
            SnapshotState partial = snapshotManager.getState().getSnapshots().get(0);
            assertEquals("PARTIAL", partial.getState());
            assertEquals("unallocated", partial.getFailures().get(0).get("index"));
        } finally {
            client.deleteSnapshot(REPOSITORY, "partial");
            client.deleteIndex("unallocated");
        }
    }
}
