/*
 * Reacts to a locale-change event. It takes the first property named "locale" (matched ignoring
 * case), casts its value to Locale, logs the receiving bundle and topic, and passes the locale to
 * the activator's changeLocale.
 */
package org.weldero.jframe.pubsub;

import java.util.Locale;

import org.weldero.jframe.JBFrameActivator;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Обработчик событий изменения локали
 * 
 *
 */
public class LocaleSubscriber implements EventHandler, IWidgetsConstants {

	/** Ссылка на свой активатор */
	private JBFrameActivator activator;
	
	/**
	 * Конструктор
	 * 
	 * @param activator
	 */
	public LocaleSubscriber(JBFrameActivator activator) {
		this.activator = activator;
	}

	@Override
	public void handleEvent(Event event) {
		// Stays null when the event has no locale property, and null is then passed to
		// changeLocale.
		Locale locale = null;

		String[] properties = event.getPropertyNames();

		for (String prop : properties) {
			// получили события о смене языка интерфейса
			if (prop.equalsIgnoreCase("locale")) {
				// A value that is not a Locale throws ClassCastException here, before anything is
				// logged.
				locale = (Locale)event.getProperty(prop);
				break;
			}
		}
		
		String message = activator.getBundleContext().getBundle().getSymbolicName()
						+ " get event on topic : " + event.getTopic();
		activator.logMessage(LogService.LOG_INFO, message);
		activator.changeLocale(locale);
	}
}
