/*
 * Carries everything known about one side of a comparison: the snapshot, its entity record, its
 * relationships, the stored model data as JSON, and the rebuilt model object.
 */
package org.seldania.snapshot.model.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.seldania.model.entity.Model;
import org.seldania.snapshot.model.entity.Snapshot;
import org.seldania.snapshot.model.entity.SnapshotEntity;
import org.seldania.snapshot.model.entity.SnapshotRelationship;

public class SnapshotComparisonData {

	private Snapshot snapshot;
	/**
	 * Each field marked JsonIgnore stays out of JSON output, so serializing this object writes
	 * only the snapshot and keeps the heavy working data in memory.
	 */
	@JsonIgnore
	private SnapshotEntity entity;
	@JsonIgnore
	private List<SnapshotRelationship> relationships;
	@JsonIgnore
	private JsonNode modelData;
	@JsonIgnore
	private Model model;

	public Snapshot getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	public SnapshotEntity getEntity() {
		return this.entity;
	}

	public void setEntity(SnapshotEntity entity) {
		this.entity = entity;
	}

	public List<SnapshotRelationship> getRelationships() {
		return this.relationships;
	}

	public void setRelationships(List<SnapshotRelationship> relationships) {
		this.relationships = relationships;
	}

	public JsonNode getModelData() {
		return this.modelData;
	}

	public void setModelData(JsonNode modelData) {
		this.modelData = modelData;
	}

	public Model getModel() {
		return this.model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

}
