// Stand-in for the core framework's CrudDetailsLayout (see stubs/ in the README).
package org.seldania.ui.layout.crud;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.seldania.model.BasicModel;

/**
 * The layout that shows one target object and its panels.
 */
public class CrudDetailsLayout<T extends BasicModel<?>> extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	private T targetObject;

	public T getTargetObject() {
		return this.targetObject;
	}

	public void setTargetObject(T targetObject) {
		this.targetObject = targetObject;
	}
}
