// Stand-in for the core framework's LocalizedMessageService (see stubs/ in the README).
package org.seldania.services.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Messages of Spring's MessageSource in the current locale; a key with no message reads as itself.
 */
@Service
public class LocalizedMessageService {

	@Autowired
	private MessageSource messageSource;

	public String getMessage(String key) {
		return this.messageSource.getMessage(key, null, key, LocaleContextHolder.getLocale());
	}
}
