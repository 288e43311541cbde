// Stand-in for the core framework's CrudBasicPanel (see stubs/ in the README).
package org.seldania.ui.layout.crud;

import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.seldania.services.impl.LocalizedMessageService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A panel of a details layout, headed by its name. The host shows it for a target object: it asks
 * isVisible, then calls updateFields.
 */
public abstract class CrudBasicPanel extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	private final H3 title = new H3();

	@Autowired
	protected LocalizedMessageService messageSource;

	protected CrudBasicPanel() {
		add(this.title);
	}

	public void setName(String name) {
		this.title.setText(name);
	}

	public String getName() {
		return this.title.getText();
	}

	public abstract void initialize();

	public abstract void updateFields();

	public boolean isVisible(boolean isCreation) {
		return true;
	}
}
