/*
 * Handles an incoming OSGi event that asks for a container. It reads the requesting bundle's
 * symbolic name and version and a component name from the event properties, logs which bundle
 * received which topic, and then hands the three values to the activator's sendContainerEvent.
 */
package org.weldero.jframe.pubsub;

import org.weldero.jframe.JBFrameActivator;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

public class ContainerSubscriber implements EventHandler, IWidgetsConstants {

	private JBFrameActivator activator = null;

	/**
	 * Matched against property names ignoring case, like the two bundle keys.
	 */
	private final String COMPONENT = "Component";
	public ContainerSubscriber(JBFrameActivator activator) {
		this.activator = activator;
	}

	@Override
	public void handleEvent(Event event) {
		String symbolicName = null;
		String version = null;
		String component = null; 
		String[] properties = event.getPropertyNames();

		// There is no break, so if two property names differ only in case, the later one in the
		// array wins.
		for (String prop : properties) {
			// получим описание вызывающего бандла
			if (prop.equalsIgnoreCase("bundle.symbolicName")) {
				symbolicName = (String)event.getProperty(prop);
			} else if (prop.equalsIgnoreCase("bundle.version")) {
				version = (String)event.getProperty(prop);
			} else if (prop.equalsIgnoreCase(COMPONENT)) {
				component = (String)event.getProperty(prop);
			}
		}	
			
		String message = activator.getBundleContext().getBundle().getSymbolicName()
						+ " get event on topic : " + event.getTopic();
		activator.logMessage(LogService.LOG_INFO, message);
		// Called even when no property matched, so any of the three arguments may be null.
		activator.sendContainerEvent(symbolicName, version, component);
	}
}
