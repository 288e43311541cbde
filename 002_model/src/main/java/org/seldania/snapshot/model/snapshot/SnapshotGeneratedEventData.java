/*
 * Carries the model, action and user once its snapshot rows have been written; the panel manager
 * picks panels by the model's class.
 */
package org.seldania.snapshot.model.snapshot;

import org.seldania.model.entity.Model;
import org.seldania.snapshot.model.entity.SnapshotAction;

/**
 * Published once the snapshot rows of a model have been written.
 */
public class SnapshotGeneratedEventData {

	private final Model model;
	private final SnapshotAction action;
	private final String userName;

	/**
	 * Unlike the per-write event, it carries no transaction id.
	 */
	public SnapshotGeneratedEventData(Model model, SnapshotAction action, String userName) {
		this.model = model;
		this.action = action;
		this.userName = userName;
	}

	public Model getModel() {
		return this.model;
	}

	public SnapshotAction getAction() {
		return this.action;
	}

	public String getUserName() {
		return this.userName;
	}

}
