// Stand-in for the core framework's LocalizedModel (see stubs/ in the README): nothing of it is called.
package org.seldania.model.entity;

/**
 * A model value localized per language.
 */
public class LocalizedModel<T> {
}
