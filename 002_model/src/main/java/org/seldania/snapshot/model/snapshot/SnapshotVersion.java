/*
 * Pairs a snapshot with one entity record in it, for listing an entity's versions. In JSON the
 * snapshot appears along with the entity reference, action and description read from the record,
 * while the record itself is hidden.
 */
package org.seldania.snapshot.model.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.seldania.model.entity.ModelReference;
import org.seldania.snapshot.model.entity.Snapshot;
import org.seldania.snapshot.model.entity.SnapshotAction;
import org.seldania.snapshot.model.entity.SnapshotEntity;

public class SnapshotVersion {

	private Snapshot snapshot;
	@JsonIgnore
	private SnapshotEntity snapshotEntity;

	public Snapshot getSnapshot() {
		return this.snapshot;
	}

	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	/**
	 * The entity, action and description getters all read from snapshotEntity, so it must be set
	 * before they are called or serialized.
	 */
	public ModelReference getEntity() {
		return this.snapshotEntity.getEntity();
	}

	public SnapshotAction getAction() {
		return this.snapshotEntity.getAction();
	}

	public String getDescription() {
		return this.snapshotEntity.getDescription();
	}

	public SnapshotEntity getSnapshotEntity() {
		return this.snapshotEntity;
	}

	public void setSnapshotEntity(SnapshotEntity snapshotEntity) {
		this.snapshotEntity = snapshotEntity;
	}

}
