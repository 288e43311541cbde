/*
 * Base class for the snapshot repository tests. It loads SnapshotModelTestConfig with
 * snapshots.enabled set to true and injects SnapshotInfo and SnapshotRepository. Before each test
 * it sets a username and a random transaction id, and every commitAndStart draws a fresh
 * transaction id. Subclasses build entities, commit with commitAndStart, then query snapshots and
 * decode stored versions with getModelObjectFromVersion.
 */
package org.seldania.snapshot.model.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.UUID;

import org.seldania.model.entity.Model;
import org.seldania.snapshot.model.entity.SnapshotEntity;
import org.seldania.snapshot.model.repository.SnapshotRepository;
import org.seldania.snapshot.model.snapshot.SnapshotInfo;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.seldania.snapshot.model.test.snapshot.SnapshotModelTestConfig;
import org.seldania.test.SeldaniaRepositoryTest;
import org.junit.jupiter.api.BeforeEach;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;

@ContextConfiguration(classes = { SnapshotModelTestConfig.class })
@TestPropertySource(properties = { "snapshots.enabled = true" })
public class SeldaniaSnapshotRepositoryTest extends SeldaniaRepositoryTest {

	public static final Logger logger = LoggerFactory.getLogger(SeldaniaSnapshotRepositoryTest.class);

	@Autowired
	protected SnapshotInfo snapshotInfo;

	@Autowired
	protected SnapshotRepository snapshotRepository;

	// JavaTimeModule is registered so that java.time fields in the stored model JSON can be read
	// back.
	protected final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

	@BeforeEach
	public void initSnapshotInfo() {
		// Clearing detaches whatever an earlier test left managed, so this test reads entities
		// from the database instead of the persistence context.
		this.entityManager.clear();

		logger.debug(String.format("Current thread id: %s", Thread.currentThread().getId()));

		snapshotInfo.setConnectedUsername("seldania");
		// A random UUID gives each test its own starting transaction id.
		snapshotInfo.setTransactionId(UUID.randomUUID());
	}

	@Override
	protected void commitAndStart() {
		super.commitAndStart();

		// The id is replaced after super.commitAndStart, so it applies to the transaction that has
		// just started rather than the one just committed.
		snapshotInfo.setTransactionId(UUID.randomUUID());
	}

	// Deserializes the model object stored in the passed version, or returns null on failure.
	public <T extends Model> T getModelObjectFromVersion(SnapshotVersion snapshotVersion, Class<T> type) {
		SnapshotEntity snapshotEntity = snapshotVersion.getSnapshotEntity();
		try {
			// The concrete class comes from the stored model class name, not from type, and the
			// cast is unchecked. If the stored class does not match T, the error appears as a
			// ClassCastException where the caller assigns the result. new String decodes the bytes
			// with the platform default charset.
			return objectMapper.readValue(new String(snapshotEntity.getModelData()), (Class<T>) Class.forName(snapshotEntity.getEntity().getModelClassName()));
		} catch (JsonProcessingException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

}
