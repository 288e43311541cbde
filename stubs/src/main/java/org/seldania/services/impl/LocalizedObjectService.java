// Stand-in for the core framework's LocalizedObjectService (see stubs/ in the README).
package org.seldania.services.impl;

import java.util.Optional;

import org.seldania.model.entity.LocalizedString;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Reads localized values in the current locale.
 */
@Service
public class LocalizedObjectService {

	/**
	 * The text in the current locale's language, else the default text.
	 */
	public String getValue(LocalizedString localizedString) {
		return Optional.ofNullable(localizedString.get(LocaleContextHolder.getLocale().getLanguage())).orElse(localizedString.getDefaultText());
	}
}
