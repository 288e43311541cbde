// Stand-in for the core framework's entity listener (see stubs/ in the README).
package org.seldania.model.entity;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * JPA entity listener of Model. Hibernate creates it through Spring's bean container, and it hands
 * each callback to every ModelEntityListenerHelper bean.
 */
public class ModelEntityListener {

	@Autowired
	private ObjectProvider<ModelEntityListenerHelper> helpers;

	@PostPersist
	public void onPostPersist(Model m) {
		this.helpers.orderedStream().forEach(helper -> helper.onPostPersist(m));
	}

	@PostUpdate
	public void onPostUpdate(Model m) {
		this.helpers.orderedStream().forEach(helper -> helper.onPostUpdate(m));
	}

	@PostRemove
	public void onPostRemove(Model m) {
		this.helpers.orderedStream().forEach(helper -> helper.onPostRemove(m));
	}

	@PostLoad
	public void onPostLoad(Model m) {
		this.helpers.orderedStream().forEach(helper -> helper.onPostLoad(m));
	}
}
