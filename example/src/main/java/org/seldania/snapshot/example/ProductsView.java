/*
 * Vaadin view at the root route that lists products in a grid and opens a details layout with a
 * bound form and the snapshots panel. Selecting a row or pressing New calls edit, which binds the
 * product, asks the panel whether to show for a new or a saved product, and refreshes it only for
 * saved ones. Save puts the username into SnapshotInfo, saves the product, reloads the grid and
 * edits the saved copy.
 */
package org.seldania.snapshot.example;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.router.Route;

import org.seldania.snapshot.backoffice.ui.component.snapshot.SnapshotsPanel;
import org.seldania.snapshot.model.snapshot.SnapshotInfo;
import org.seldania.ui.layout.crud.CrudDetailsLayout;
import org.springframework.context.ApplicationContext;

/**
 * The products, a form for the chosen or a new one, and the history panel of a saved one.
 */
@Route("")
public class ProductsView extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	private final ProductRepository repository;
	private final SnapshotInfo snapshotInfo;

	private final Grid<Product> grid = new Grid<>();
	private final CrudDetailsLayout<Product> details = new CrudDetailsLayout<>();
	private final TextField name = new TextField("Name");
	private final IntegerField quantity = new IntegerField("Quantity");
	private final Checkbox available = new Checkbox("Available");
	private final Binder<Product> binder = new Binder<>(Product.class);
	private final SnapshotsPanel snapshotsPanel;

	public ProductsView(ProductRepository repository, SnapshotInfo snapshotInfo, ApplicationContext applicationContext) {
		this.repository = repository;
		this.snapshotInfo = snapshotInfo;
		// Looked up from the context with the details layout passed as a constructor argument,
		// then linked to that same layout.
		this.snapshotsPanel = applicationContext.getBean(SnapshotsPanel.class, this.details);
		this.snapshotsPanel.setParentDetailsLayout(this.details);

		this.grid.addColumn(Product::getName).setHeader("Name");
		this.grid.addColumn(Product::getQuantity).setHeader("Quantity");
		this.grid.addColumn(Product::isAvailable).setHeader("Available");
		this.grid.setHeight("250px");
		// Deselecting a row gives null, which is ignored so that the form keeps the last product.
		this.grid.asSingleSelect().addValueChangeListener(event -> {
			if (event.getValue() != null) {
				this.edit(event.getValue());
			}
		});
		// Binds the name, quantity and available fields to Product properties by matching field
		// names, so renaming either side breaks the binding.
		this.binder.bindInstanceFields(this);

		this.details.add(new HorizontalLayout(this.name, this.quantity, this.available, new Button("Save", event -> this.save())), this.snapshotsPanel);
		this.details.setVisible(false);
		add(new Button("New", event -> this.edit(new Product())), this.grid, this.details);
		this.grid.setItems(this.repository.findAll());
	}

	private void edit(Product product) {
		// The details layout gets the product first; the panel linked to that layout is refreshed
		// afterwards.
		this.details.setTargetObject(product);
		this.binder.setBean(product);
		// A null id means the product has never been saved, so the panel is not refreshed for it.
		boolean isCreation = product.getId() == null;
		this.snapshotsPanel.setVisible(this.snapshotsPanel.isVisible(isCreation));
		if (!isCreation) {
			this.snapshotsPanel.updateFields();
		}
		this.details.setVisible(true);
	}

	private void save() {
		// SnapshotInfo is cleared and given the demo username before saving, so the save runs with
		// that username set.
		this.snapshotInfo.clear();
		this.snapshotInfo.setConnectedUsername("demo");
		// Edits the instance returned by save rather than the bound bean, since save returns the
		// persisted entity with its id set, which turns the form from creation into update.
		Product saved = this.repository.save(this.binder.getBean());
		this.grid.setItems(this.repository.findAll());
		this.edit(saved);
	}

}
