/*
 * Records, for one model version, a named field and the model it pointed at, in the unit of work
 * given by `snapshotId`.
 */
package org.seldania.snapshot.model.entity;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.seldania.model.entity.ModelReference;

/**
 * A field of a recorded model version that points at another model: ONE for a model field, MANY for
 * each element of a collection.
 */
@Entity
public class SnapshotRelationship {

	public enum RelationshipType {
		ONE, MANY
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Id of the `Snapshot` row whose unit of work wrote this relationship.
	 */
	private String snapshotId;

	/**
	 * Name of the field on the source model that holds the link.
	 */
	private String name;

	@Enumerated(EnumType.STRING)
	private RelationshipType type;

	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "modelClassName", column = @Column(name = "source_class_name")),
		@AttributeOverride(name = "modelId", column = @Column(name = "source_id")),
		@AttributeOverride(name = "modelVersion", column = @Column(name = "source_version")) })
	private ModelReference source;

	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "modelClassName", column = @Column(name = "target_class_name")),
		@AttributeOverride(name = "modelId", column = @Column(name = "target_id")),
		@AttributeOverride(name = "modelVersion", column = @Column(name = "target_version")) })
	private ModelReference target;

	public Long getId() {
		return this.id;
	}

	public String getSnapshotId() {
		return this.snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RelationshipType getType() {
		return this.type;
	}

	public void setType(RelationshipType type) {
		this.type = type;
	}

	public ModelReference getSource() {
		return this.source;
	}

	public void setSource(ModelReference source) {
		this.source = source;
	}

	public ModelReference getTarget() {
		return this.target;
	}

	public void setTarget(ModelReference target) {
		this.target = target;
	}

}
