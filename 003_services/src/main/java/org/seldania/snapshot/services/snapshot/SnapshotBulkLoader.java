/*
 * Gives a first CREATE snapshot to rows that have none. It walks every JPA entity type and keeps
 * those that extend Model and lack @SnapshotDisabled. For each row with no SnapshotEntity under
 * its class name and id, it asks SnapshotGenerator for a CREATE version. All versions from one run
 * share one transaction id and one Snapshot record. A second run finds no candidates.
 */
package org.seldania.snapshot.services.snapshot;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.metamodel.EntityType;

import org.seldania.model.entity.Model;
import org.seldania.snapshot.model.annotation.SnapshotDisabled;
import org.seldania.snapshot.model.entity.Snapshot;
import org.seldania.snapshot.model.entity.SnapshotAction;
import org.seldania.snapshot.model.repository.SnapshotGenerator;
import org.seldania.snapshot.model.repository.SnapshotRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gives a first CREATE snapshot to every row of a snapshotted model class that has none yet, all
 * under one new Snapshot.
 */
@Component
public class SnapshotBulkLoader {

	private static final Logger logger = LoggerFactory.getLogger(SnapshotBulkLoader.class);

	/**
	 * Used both as the username of the run's Snapshot and for each generated version.
	 */
	private static final String USERNAME = "bulk-load";

	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private SnapshotGenerator snapshotGenerator;

	@Autowired
	private SnapshotRepository repository;

	@Transactional
	public void run() {
		UUID transactionId = UUID.randomUUID();
		int count = 0;
		for (EntityType<?> entityType : this.entityManager.getMetamodel().getEntities()) {
			Class<?> modelClass = entityType.getJavaType();
			if (!Model.class.isAssignableFrom(modelClass) || modelClass.isAnnotationPresent(SnapshotDisabled.class)) {
				continue;
			}
			// The metamodel entity name goes into the JPQL, while the Java class name is bound to
			// modelClassName, which is how SnapshotEntity records classes.
			List<?> models = this.entityManager.createQuery("select m from " + entityType.getName() + " m where not exists (select e from SnapshotEntity e"
					+ " where e.entity.modelClassName = :modelClassName and e.entity.modelId = m.id)")
					.setParameter("modelClassName", modelClass.getName())
					.getResultList();
			for (Object model : models) {
				// count doubles as a first-row flag. The Snapshot is persisted only when the first
				// candidate appears, so a run with zero candidates writes no Snapshot at all.
				if (count++ == 0) {
					Snapshot snapshot = new Snapshot();
					snapshot.setId(transactionId.toString());
					snapshot.setTimestamp(LocalDateTime.now());
					snapshot.setUsername(USERNAME);
					this.repository.persist(snapshot);
				}
				// The transaction id links each version to the Snapshot persisted above with that
				// same id.
				this.snapshotGenerator.generateSnapshot((Model) model, SnapshotAction.CREATE, transactionId, USERNAME, true);
			}
		}
		// Logs the total number of candidates across all classes, which is 0 on a repeated run.
		logger.info("Snapshot bulk load: {} models without snapshots", count);
	}

}
