// Stand-in for the core framework's ValueObject (see stubs/ in the README).
package org.seldania.model.valueobjects;

/**
 * A value shown by its text.
 */
public interface ValueObject {

	String getValue();
}
