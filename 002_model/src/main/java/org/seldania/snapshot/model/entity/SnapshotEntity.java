/*
 * Holds one recorded state of a model: the snapshot it belongs to, the action taken, a reference
 * to the model version and its serialized data.
 */
package org.seldania.snapshot.model.entity;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.seldania.model.entity.ModelReference;

/**
 * One entity as it was recorded in a snapshot: the action, the reference to the model version and
 * its JSON data (none for DELETE).
 */
@Entity
public class SnapshotEntity {

	/**
	 * The identity value rises with each insert, so the repository sorts versions by it to get
	 * write order.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Holds the `id` of the owning `Snapshot`; the repository joins the two on it.
	 */
	private String snapshotId;

	@Enumerated(EnumType.STRING)
	private SnapshotAction action;

	/**
	 * The repository filters on its model class name, model id and model version.
	 */
	@Embedded
	private ModelReference entity;

	/**
	 * Large object column holding the model's recorded data as raw bytes.
	 */
	@Lob
	private byte[] modelData;

	private String description;

	public Long getId() {
		return this.id;
	}

	public String getSnapshotId() {
		return this.snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public SnapshotAction getAction() {
		return this.action;
	}

	public void setAction(SnapshotAction action) {
		this.action = action;
	}

	public ModelReference getEntity() {
		return this.entity;
	}

	public void setEntity(ModelReference entity) {
		this.entity = entity;
	}

	public byte[] getModelData() {
		return this.modelData;
	}

	public void setModelData(byte[] modelData) {
		this.modelData = modelData;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
