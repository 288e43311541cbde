package org.seldania.snapshot.model.entity;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * One unit of work whose changes were recorded: its id is the transaction id, with the time and the
 * connected user.
 */
@Entity
public class Snapshot {

	@Id
	private String id;

	@Column(name = "snapshot_time")
	private LocalDateTime timestamp;

	private String username;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LocalDateTime getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(LocalDateTime timestamp) {
		this.timestamp = timestamp;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
