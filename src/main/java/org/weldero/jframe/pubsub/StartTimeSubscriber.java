/*
 * Answers a start-time request. It reads the requester's symbolic name and version from the event
 * properties and logs them along with the receiving bundle and topic. It then asks the activator
 * to send the start-time reply.
 */
package org.weldero.jframe.pubsub;

import org.weldero.jframe.JBFrameActivator;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Обработчик запросов времени старта
 * 
 *
 */
public class StartTimeSubscriber implements EventHandler, IWidgetsConstants {

	/** Ссылка на свой активатор */
	private JBFrameActivator activator;
	
	/**
	 * Конструктор
	 * 
	 * @param activator
	 */
	public StartTimeSubscriber(JBFrameActivator activator) {
		this.activator = activator;
	}

	@Override
	public void handleEvent(Event event) {
		String symbolicName = null;
		String version = null;

		String[] properties = event.getPropertyNames();

		// Property names are matched ignoring case, with no break, so a later duplicate overrides
		// an earlier one.
		for (String prop : properties) {
			// получим описание вызывающего бандла
			if (prop.equalsIgnoreCase("bundle.symbolicName")) {
				symbolicName = (String)event.getProperty(prop);
			} else if (prop.equalsIgnoreCase("bundle.version")) {
				version = (String)event.getProperty(prop);
			}
		}
		
		// Missing properties print as "null". For example, an event without either key logs
		// "Request StartTime from bundle : null-null".
		String message = "Request StartTime from bundle : " + symbolicName+"-"+version;
		activator.logMessage(LogService.LOG_INFO, message);
		
		message = activator.getBundleContext().getBundle().getSymbolicName()
						+ " get event on topic : " + event.getTopic();
		activator.logMessage(LogService.LOG_INFO, message);
		// The requester's name and version are used only for logging, and nothing from the request
		// is passed on to the reply.
		activator.sendStartTimeEvent();
	}
}
