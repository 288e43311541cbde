// Stand-in for the core framework's LocalizedString (see stubs/ in the README).
package org.seldania.model.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A text in several languages, keyed by language code; the first language given holds the default
 * text. Stored in an entity as a serialized value, written to JSON as a language-to-text object.
 */
public class LocalizedString implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> texts = new LinkedHashMap<>();

	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public LocalizedString(Map<String, String> texts) {
		this.texts.putAll(texts);
	}

	@JsonValue
	public Map<String, String> getTexts() {
		return this.texts;
	}

	public Set<String> getLanguageCodes() {
		return this.texts.keySet();
	}

	public String get(String language) {
		return this.texts.get(language);
	}

	public String getDefaultText() {
		return this.texts.values().stream().findFirst().orElse(null);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LocalizedString && this.texts.equals(((LocalizedString) obj).texts);
	}

	@Override
	public int hashCode() {
		return this.texts.hashCode();
	}
}
