// Stand-in for the core framework's ModelEntityListenerHelper (see stubs/ in the README).
package org.seldania.model.entity;

/**
 * A bean that ModelEntityListener calls on each JPA lifecycle callback of a Model.
 */
public interface ModelEntityListenerHelper {

	void onPostPersist(Model m);

	void onPostUpdate(Model m);

	void onPostRemove(Model m);

	void onPostLoad(Model m);
}
