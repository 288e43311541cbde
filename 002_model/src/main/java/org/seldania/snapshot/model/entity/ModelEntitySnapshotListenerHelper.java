/*
 * Turns post-persist, post-update and post-remove callbacks on Model entities into
 * SnapshotEventData events published through Spring. An event is published only when snapshots are
 * enabled and the entity's class lacks @SnapshotDisabled. Snapshots are enabled either by the
 * snapshots.enabled environment property, read once at startup, or by the same JVM system
 * property, read on every call. Each event carries the action plus the transaction id and username
 * taken from SnapshotInfo at publish time.
 */
package org.seldania.snapshot.model.entity;

import java.util.Optional;

import org.seldania.model.entity.Model;
import org.seldania.model.entity.ModelEntityListenerHelper;
import org.seldania.snapshot.model.annotation.SnapshotDisabled;
import org.seldania.snapshot.model.snapshot.SnapshotEventData;
import org.seldania.snapshot.model.snapshot.SnapshotInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ModelEntitySnapshotListenerHelper implements ModelEntityListenerHelper, InitializingBean {
	
	private static final Logger logger = LoggerFactory.getLogger(ModelEntitySnapshotListenerHelper.class);
	
	// Activate/deactivate generation of snapshot data
	private boolean generateSnapshots = false;
	
	/**
	 * Used only in takeSnapshot, so the lazy proxy is not resolved until the first snapshot is
	 * published.
	 */
	private ApplicationEventPublisher publisher;
	
	private SnapshotInfo snapshotInfo;
	
	private Environment environment;
	
	/**
	 * Spring calls the setters before this method, so environment is already set here.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
	   // A missing property gives an empty Optional and snapshots stay off; the value is cached
	   // and not reread afterwards.
	   this.generateSnapshots = Optional.ofNullable(environment.getProperty("snapshots.enabled", Boolean.class)).orElse(false);		
	}
	
	@Autowired
	@Lazy
	public void setPublisher(ApplicationEventPublisher publisher) {
		this.publisher = publisher;
	}
	
	@Autowired
	@Lazy
	public void setSnapshotInfo(SnapshotInfo snapshotInfo) {
		this.snapshotInfo = snapshotInfo;
	}

	@Autowired
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	/**
	 * @param m Model that have been persisted
	 */
	@Override
	public void onPostPersist(Model m) {
		logger.debug("ON POST PERSIST: {}", this.getModelReference(m));
		this.takeSnapshot(m, SnapshotAction.CREATE);
	}

	@Override
	public void onPostUpdate(Model m) {
		logger.debug("ON POST UPDATE: {}", this.getModelReference(m));
		this.takeSnapshot(m, SnapshotAction.UPDATE);
	}

	@Override
	public void onPostRemove(Model m) {
		logger.debug("ON POST REMOVE: {}", this.getModelReference(m));
		this.takeSnapshot(m, SnapshotAction.DELETE);
	}
	
	/**
	 * Loading an entity changes nothing, so no snapshot is taken.
	 */
	@Override
	public void onPostLoad(Model m) {
	}
	
	private void takeSnapshot(Model m, SnapshotAction action) {
		// Reread on every call, so the system property can switch snapshots on at runtime without
		// a restart.
		String generateSnapshotsSystemProperty = System.getProperty("snapshots.enabled", "false");
		logger.debug("TAKE-SNAPSHOT: ModelEntityListener.generateSnapshots = {}", this.generateSnapshots);
		logger.debug("TAKE-SNAPSHOT: generateSnapshotsSystemProperty = {}", generateSnapshotsSystemProperty);
		// Either source is enough, and the match is case-sensitive: -Dsnapshots.enabled=true
		// enables snapshots, but TRUE does not.
		boolean generateSnapshots = this.generateSnapshots || ("true".equals(generateSnapshotsSystemProperty));
		if (generateSnapshots && !m.getClass().isAnnotationPresent(SnapshotDisabled.class)) {
			logger.debug("TAKE-SNAPSHOT: {}", this.getModelReference(m));
			// The transaction id groups every change made in one transaction under a single
			// Snapshot on the generator side.
			SnapshotEventData snapshotEvent = new SnapshotEventData(m, action, this.snapshotInfo.getTransactionId(), this.snapshotInfo.getConnectedUsername());
			this.publisher.publishEvent(snapshotEvent);
		}
	}
	
	private String getModelReference(Model m) {
		// Produces text such as "com.example.Order#42#3" (class, id, version), used only in debug
		// logs.
		return String.format("%s#%s#%s", m.getClass().getName(), m.getId(), m.getVersion());
	}

}
