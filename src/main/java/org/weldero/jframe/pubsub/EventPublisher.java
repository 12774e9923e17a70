/*
 * Posts reply events through EventAdmin on two fixed topics. One topic carries a bundle's symbolic
 * name and version together with an AWT Container, and the other carries a start time in
 * milliseconds. Each send builds a Hashtable of properties, wraps it in an Event and posts it
 * asynchronously. It then logs the publishing bundle's symbolic name and the topic, but only when
 * a LogService was supplied.
 */
package org.weldero.jframe.pubsub;

import java.awt.Container;
import java.util.Dictionary;
import java.util.Hashtable;

import org.weldero.jframe.JBFrameActivator;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

public class EventPublisher implements IWidgetsConstants {

	/**
	 * Сервис рассылки событий
	 */
	private final EventAdmin admin;
	private JBFrameActivator activator = null;
	
	/** сервис протоколирования */
	private LogService logService = null;
	

	public EventPublisher(JBFrameActivator activator, EventAdmin admin, LogService logService) {
		this.activator = activator;
		this.admin = admin;
		this.logService = logService;
	}

	public void sendContainerEvent(String symbolicName, String version, Container container) {
   		// Hashtable rejects null keys and values, so a null symbolicName, version or container
   		// throws NullPointerException before anything is posted.
   		Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put("bundle.symbolicName", symbolicName);
        properties.put("bundle.version", version);
        properties.put("container", container);
	    Event event = new Event("weldero/Container/Response", properties);
	    // postEvent queues delivery and returns without waiting for handlers, unlike sendEvent.
	    admin.postEvent(event);

	    String message = activator.getBundleContext().getBundle().getSymbolicName() + " " + String.format(" : send '%s'", event.getTopic());
	    if (logService != null) {
	    	logService.log(LogService.LOG_INFO, message);
	    }
	}

	public void sendStartTimeEvent(long time_ms) {
   		Dictionary<String, Object> properties = new Hashtable<String, Object>();
        // The long is autoboxed to Long, so subscribers must read "starttime" as a Long.
        properties.put("starttime", time_ms);
	    Event event = new Event("weldero/StartTime/Response", properties);
	    admin.postEvent(event);

	    String message = activator.getBundleContext().getBundle().getSymbolicName() + " " + String.format(" : send '%s'", event.getTopic());
	    if (logService != null) {
	    	logService.log(LogService.LOG_INFO, message);
	    }
	}
}
