/*
 * Shows the stored versions of one entity in a grid and a tree comparing its current state with
 * one version. `afterPropertiesSet` builds the columns once the Spring fields are injected. `init`
 * must then be called to set the model class and id before anything is loaded.
 * `refreshVersionsGrid` and the grid's selection listener both end in `showComparison`. That
 * method asks the comparer service for the comparison, sets the result line and feeds the root
 * attributes to the tree, which pulls nested attributes through `getChildren`.
 */
package org.seldania.snapshot.backoffice.ui.component.snapshot;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.spring.annotation.SpringComponent;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.seldania.model.entity.Model;
import org.seldania.model.entity.ModelReference;
import org.seldania.services.impl.LocalizedMessageService;
import org.seldania.snapshot.model.snapshot.SnapshotComparison;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonCollectionAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonEmbeddedAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotComparisonEmbeddedComplexAttribute;
import org.seldania.snapshot.model.snapshot.SnapshotVersion;
import org.seldania.snapshot.services.SnapshotComparerService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;

/**
 * The stored versions of one entity, newest first, and the comparison of its current state with
 * the chosen version (the latest when none is chosen).
 */
@SpringComponent
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SnapshotComparerView extends VerticalLayout implements InitializingBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Two-digit day and month, four-digit year, 24-hour clock with seconds; the formatter is
	 * immutable, so one instance serves every row.
	 */
	private final DateTimeFormatter datetimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

	/**
	 * Field injection leaves both services null in the constructor, which is why the grids are
	 * built in `afterPropertiesSet` and not earlier.
	 */
	@Autowired
	private SnapshotComparerService comparerService;

	@Autowired
	private LocalizedMessageService messageSource;

	private final Grid<SnapshotVersion> versionsGrid = new Grid<>();
	/**
	 * Holds comparison attributes of mixed kinds; only the kinds handled in `getChildren` can have
	 * child rows.
	 */
	private final TreeGrid<SnapshotComparisonAttribute<?>> comparisonGrid = new TreeGrid<>();
	private final Span result = new Span();

	/**
	 * Both stay null until `init` runs, so `refreshVersionsGrid` must not be called before it.
	 */
	private Class<? extends Model> modelClass;
	private Long modelId;

	@Override
	public void afterPropertiesSet() {
		// The version column is the model version from the recorded entity reference; that same
		// number is sent to the service when the row is chosen.
		this.versionsGrid.addColumn(version -> version.getEntity().getModelVersion()).setHeader(this.messageSource.getMessage("snapshots.version"));
		this.versionsGrid.addColumn(SnapshotVersion::getAction).setHeader(this.messageSource.getMessage("snapshots.action"));
		this.versionsGrid.addColumn(version -> this.datetimeFormatter.format(version.getSnapshot().getTimestamp())).setHeader(this.messageSource.getMessage("snapshots.time"));
		this.versionsGrid.addColumn(version -> version.getSnapshot().getUsername()).setHeader(this.messageSource.getMessage("snapshots.user"));
		// Every selection change, including a deselection, recomputes the comparison; with nothing
		// selected `showComparison` falls back to the latest version.
		this.versionsGrid.addSelectionListener(event -> this.showComparison());

		// Each attribute name is used as a message key, so the first column is the localized field
		// name.
		this.comparisonGrid.addHierarchyColumn(attribute -> this.messageSource.getMessage(attribute.getName())).setHeader(this.messageSource.getMessage("snapshots.attribute"));
		// Left is the live entity and right is the stored version; `text` blanks any value that is
		// neither a String nor a model reference.
		this.comparisonGrid.addColumn(attribute -> this.text(attribute.getValueLeft())).setHeader(this.messageSource.getMessage("snapshots.current"));
		this.comparisonGrid.addColumn(attribute -> this.text(attribute.getValueRight())).setHeader(this.messageSource.getMessage("snapshots.stored"));
		this.comparisonGrid.addColumn(SnapshotComparisonAttribute::getResult).setHeader(this.messageSource.getMessage("snapshots.result"));

		// Components are stacked in this order: version list, overall result line, attribute tree.
		add(this.versionsGrid, this.result, this.comparisonGrid);
	}

	public void init(Class<? extends Model> modelClass, Long modelId) {
		this.modelClass = modelClass;
		this.modelId = modelId;
		// Loads the versions at once, so the view is filled as soon as it is bound to an entity.
		this.refreshVersionsGrid();
	}

	/**
	 * Reloads the versions, which clears the choice, and so shows the comparison with the latest.
	 */
	public void refreshVersionsGrid() {
		this.versionsGrid.setItems(this.comparerService.getVersions(this.modelClass, this.modelId));
		// Called directly so the comparison also shows on first load, when there is no selection
		// change to fire the listener.
		this.showComparison();
	}

	private void showComparison() {
		// A Grid allows at most one selected item by default, so `findFirst` takes the chosen
		// version if there is one. Otherwise the latest stored version is used. Both calls pass
		// this component's locale.
		SnapshotComparison comparison = this.versionsGrid.getSelectedItems().stream().findFirst()
				.map(version -> this.comparerService.compareWithVersion(this.modelClass, this.modelId, version.getEntity().getModelVersion(), getLocale()))
				.orElseGet(() -> this.comparerService.compareWithLatestVersion(this.modelClass, this.modelId, getLocale()));
		this.result.setText(this.messageSource.getMessage("snapshots.result") + ": " + comparison.getResult());
		// The tree calls `getChildren` for each row as it needs it; the roots are the comparison's
		// top-level attributes.
		this.comparisonGrid.setItems(comparison.getAttributes(), this::getChildren);
	}

	private Collection<SnapshotComparisonAttribute<?>> getChildren(SnapshotComparisonAttribute<?> attribute) {
		List<SnapshotComparisonAttribute<?>> children = new ArrayList<>();
		// Collections, embedded values and complex embedded values are handled in the same way. A
		// null child list, or any other kind of attribute, gives an empty list, and the row
		// becomes a leaf.
		if (attribute instanceof SnapshotComparisonCollectionAttribute collection && collection.getChildren() != null) {
			children.addAll(collection.getChildren());
		} else if (attribute instanceof SnapshotComparisonEmbeddedAttribute embedded && embedded.getChildren() != null) {
			children.addAll(embedded.getChildren());
		} else if (attribute instanceof SnapshotComparisonEmbeddedComplexAttribute embedded && embedded.getChildren() != null) {
			children.addAll(embedded.getChildren());
		}
		return children;
	}

	/**
	 * Texts and model references are shown; embedded values and collections show through their
	 * children.
	 */
	private String text(Object value) {
		// A null value fails both `instanceof` tests and shows as an empty cell.
		return value instanceof String || value instanceof ModelReference ? value.toString() : "";
	}

}
