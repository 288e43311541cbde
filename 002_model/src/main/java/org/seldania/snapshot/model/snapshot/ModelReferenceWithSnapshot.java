package org.seldania.snapshot.model.snapshot;

import org.seldania.model.entity.ModelReference;
import org.seldania.snapshot.model.entity.Snapshot;

/**
 * A model reference that also names the snapshot in which that model was recorded.
 */
public class ModelReferenceWithSnapshot extends ModelReference {

	private static final long serialVersionUID = 1L;

	private Snapshot snapshot;

	public Snapshot getSnapshot() {
		return this.snapshot;
	}

	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}

}
