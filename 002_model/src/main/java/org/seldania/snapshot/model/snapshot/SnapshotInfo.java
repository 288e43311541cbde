/*
 * Holds the transaction id and the username for the current unit of work.
 */
package org.seldania.snapshot.model.snapshot;

import java.util.UUID;

/**
 * Bean where information of the current transaction is stored.
 *
 */
public class SnapshotInfo {

	private UUID transactionId;
	private String connectedUsername;

	/**
	 * Resets the state for reuse: it assigns a fresh random id rather than null and forgets the
	 * user.
	 */
	public void clear() {
		this.transactionId = UUID.randomUUID();
		this.connectedUsername = null;
	}

	public UUID getTransactionId() {
		return this.transactionId;
	}

	public void setTransactionId(UUID transactionId) {
		this.transactionId = transactionId;
	}

	public String getConnectedUsername() {
		return this.connectedUsername;
	}

	public void setConnectedUsername(String connectedUsername) {
		this.connectedUsername = connectedUsername;
	}

	@Override
	public String toString() {
		return String.format("connectedUsername: %s, transactionId: %s", this.connectedUsername, this.transactionId);
	}

}
