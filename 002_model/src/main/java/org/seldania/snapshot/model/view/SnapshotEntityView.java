/*
 * Read-only projection of one recorded entity version, filled by a JPQL constructor expression.
 */
package org.seldania.snapshot.model.view;

import java.time.LocalDateTime;

import org.seldania.snapshot.model.entity.SnapshotAction;

/**
 * One recorded version of an entity with the time and the user of its snapshot.
 */
public class SnapshotEntityView {

	private final SnapshotAction action;
	private final Long modelVersion;
	private final LocalDateTime timestamp;
	private final String username;

	/**
	 * The parameter order must match the repository's select list, or the query fails to build.
	 */
	public SnapshotEntityView(SnapshotAction action, Long modelVersion, LocalDateTime timestamp, String username) {
		this.action = action;
		this.modelVersion = modelVersion;
		this.timestamp = timestamp;
		this.username = username;
	}

	public SnapshotAction getAction() {
		return this.action;
	}

	@Override
	public String toString() {
		// Gives one line per version, such as the action, then `v` with the model version, then
		// the time and the user.
		return String.format("%s v%s at %s by %s", this.action, this.modelVersion, this.timestamp, this.username);
	}

}
