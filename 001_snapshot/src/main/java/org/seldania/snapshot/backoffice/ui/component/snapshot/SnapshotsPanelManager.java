package org.seldania.snapshot.backoffice.ui.component.snapshot;

import com.vaadin.flow.spring.annotation.SpringComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.hibernate.Hibernate;
import org.seldania.model.entity.Model;
import org.seldania.snapshot.model.snapshot.SnapshotGeneratedEventData;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Refreshes the registered panels of a model class when a snapshot of that class is generated.
 * Panels are held weakly, so a closed one is forgotten.
 */
@SpringComponent
public class SnapshotsPanelManager {

	private final Map<Class<?>, Set<SnapshotsPanel>> panels = new HashMap<>();

	public synchronized void registerPanel(Class<? extends Model> modelClass, SnapshotsPanel panel) {
		this.panels.computeIfAbsent(modelClass, key -> Collections.newSetFromMap(new WeakHashMap<>())).add(panel);
	}

	/**
	 * The generator publishes inside its own transaction: the panels are refreshed once it has
	 * committed, so they read the new version.
	 */
	@TransactionalEventListener(fallbackExecution = true)
	public void onSnapshotGenerated(SnapshotGeneratedEventData event) {
		List<SnapshotsPanel> toRefresh;
		synchronized (this) {
			toRefresh = new ArrayList<>(this.panels.getOrDefault(Hibernate.getClass(event.getModel()), Collections.emptySet()));
		}
		toRefresh.forEach(SnapshotsPanel::refreshVersionsGrid);
	}

}
