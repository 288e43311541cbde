// Stand-in for the core framework's BasicModel (see stubs/ in the README).
package org.seldania.model;

/**
 * Anything with an identifier of type T.
 */
public interface BasicModel<T> {

	T getId();
}
