package org.seldania.snapshot.model.snapshot;

import java.util.UUID;

import org.seldania.model.entity.Model;
import org.seldania.snapshot.model.entity.SnapshotAction;

/**
 * Published for each created, updated or deleted model, with the transaction id and the user taken
 * while the writing transaction is current.
 */
public class SnapshotEventData {

	private final Model model;
	private final SnapshotAction action;
	private final UUID transactionId;
	private final String userName;

	public SnapshotEventData(Model model, SnapshotAction action, UUID transactionId, String userName) {
		this.model = model;
		this.action = action;
		this.transactionId = transactionId;
		this.userName = userName;
	}

	public Model getModel() {
		return this.model;
	}

	public SnapshotAction getAction() {
		return this.action;
	}

	public UUID getTransactionId() {
		return this.transactionId;
	}

	public String getUserName() {
		return this.userName;
	}

}
