/*
 * Spring listener for SnapshotGeneratedEventData. For each event it logs the model, the action and
 * the username, then loads every stored version for that model and logs how many it found. It
 * changes nothing and serves only as a trace of snapshot generation during tests.
 */
package org.seldania.snapshot.model.test.snapshot;

import java.util.List;

import org.seldania.snapshot.model.repository.SnapshotRepository;
import org.seldania.snapshot.model.snapshot.SnapshotGeneratedEventData;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;

public class SnapshotGeneratedEventListener {

	private static final Logger logger = LoggerFactory.getLogger(SnapshotGeneratedEventListener.class);

	@Autowired
	private SnapshotRepository repository;

	@EventListener(SnapshotGeneratedEventData.class)
	public void listener(SnapshotGeneratedEventData event) {
		logger.debug("listener - event: model = {}, action = {}, username = {}", event.getModel(), event.getAction().name(), event.getUserName());

		// The key is the model's runtime class name plus its id, the same pair the tests pass to
		// findSnapshotEntities.
		List<SnapshotVersion> entities = repository.findSnapshotEntities(event.getModel().getClass().getName(), event.getModel().getId());
		logger.debug("listener - retrieved {} versions", entities.size());
	}

}
