/*
 * Shows the snapshot versions of the entity being edited in an enclosing details layout by
 * embedding a comparer view taken from the Spring context. Spring builds a fresh panel per lookup
 * and calls afterPropertiesSet, which creates the view. The caller must then hand over the parent
 * layout with setParentDetailsLayout before updateFields, which reads the target entity's class
 * and id from it. On the first update the panel registers itself with a shared manager under that
 * class, and refreshVersionsGrid reloads the comparer's grid.
 */
package org.seldania.snapshot.backoffice.ui.component.snapshot;

import com.vaadin.flow.spring.annotation.SpringComponent;

import org.hibernate.Hibernate;
import org.seldania.model.BasicModel;
import org.seldania.model.entity.Model;
import org.seldania.ui.layout.crud.CrudBasicPanel;
import org.seldania.ui.layout.crud.CrudDetailsLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;

/**
 * Prototype scope gives each getBean call its own panel, comparer and registration.
 */
@SpringComponent
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SnapshotsPanel extends CrudBasicPanel implements InitializingBean {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SnapshotsPanel.class);

	@Autowired
	protected ApplicationContext applicationContext;

	@Autowired
	protected SnapshotsPanelManager snapshotsPanelManager;

	private CrudDetailsLayout<?> parentDetailsLayout;
	private SnapshotComparerView comparer;

	private boolean initializedVersionsGrid = false;

	public SnapshotsPanel(CrudDetailsLayout<?> parentDetailsLayout) {

	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this only after injecting the autowired fields, so initialize can already
		// use applicationContext here, which it could not in the constructor.
		initialize();
	}

	@Override
	public void initialize() {
		setSizeFull();
		setName(messageSource.getMessage("snapshots.title"));

		// Taken from the context rather than constructed, so the comparer receives its own
		// injected dependencies.
		this.comparer = applicationContext.getBean(SnapshotComparerView.class);
		add(this.comparer);
	}

	public void setParentDetailsLayout(CrudDetailsLayout<?> parentDetailsLayout) {
		this.parentDetailsLayout = parentDetailsLayout;
	}

	@Override
	public void updateFields() {
		final Class<? extends Model> modelClass = getModelClass();
		final Long modelId = getModelId();

		// Register with the manager only once per panel instance
		if (!this.initializedVersionsGrid) {
			this.snapshotsPanelManager.registerPanel(modelClass, this);
			this.initializedVersionsGrid = true;
		}

		// Loaded after registering, so a snapshot generated meanwhile still refreshes the panel.
		this.comparer.init(modelClass, modelId);
	}

	@Override
	public boolean isVisible(boolean isCreation) {
		// Shown only for an existing entity, never while one is being created.
		return !isCreation;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Model> getModelClass() {
		Model targetObjectFromParent = getTargetObjectFromParent();
		// Unproxying makes a lazy Hibernate proxy yield the real entity class instead of a
		// generated subclass, so the manager registration uses the actual model class.
		final Model model = (Model) Hibernate.unproxy(targetObjectFromParent);
		return (Class<? extends Model>) model.getClass();
	}

	private Long getModelId() {
		return getTargetObjectFromParent().getId();
	}

	/**
	 * Needs parentDetailsLayout to be set first; a target that is not a Model ends in a
	 * RuntimeException.
	 */
	private Model getTargetObjectFromParent() {
		BasicModel<?> targetObjectFromParent = this.parentDetailsLayout.getTargetObject();
		if (!(targetObjectFromParent instanceof Model)) {
			throw new RuntimeException("SnapshotPanel needs a Model class");
		}

		return (Model) targetObjectFromParent;
	}

	public void refreshVersionsGrid() {
		logger.debug("refreshVersionsGrid");
		this.getUI().ifPresent(ui -> {
			// ui.access runs the refresh under the session lock, so this may be called from a
			// thread other than the UI's.
			// When the panel is not attached to a UI, nothing is refreshed.
			ui.access(() -> {
				this.comparer.refreshVersionsGrid();
			});
		});
	}

}
