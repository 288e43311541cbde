package org.seldania.snapshot.model.entity;

/**
 * Action that is recorded in a snapshot of the entity
 * and that denotes the action captured in the entity
 * (entity changing)
 *
 */
public enum SnapshotAction {
	
	CREATE,
	UPDATE,
	DELETE;
}
