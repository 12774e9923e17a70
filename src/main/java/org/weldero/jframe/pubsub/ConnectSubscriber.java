package org.weldero.jframe.pubsub;

import org.weldero.jframe.JBFrameActivator;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Класс обслуживает события оповещения о включении/выключении связи в сервисах подключения
 * 
 *
 */
public class ConnectSubscriber implements EventHandler, IWidgetsConstants {

	/**
	 * Ссылка на активатор бандла
	 */
	private JBFrameActivator activator = null;

	/**
	 * Конструктор класса
	 * 
	 * @param activator
	 */
	public ConnectSubscriber(JBFrameActivator activator) {
		this.activator = activator;
	}

	/**
	 * Reacts only to events carrying a "connect" property (any case). Its value is ignored, and
	 * events without it are dropped without logging.
	 */
	@Override
	public void handleEvent(Event event) {
		String[] properties = event.getPropertyNames();
		for (String prop : properties) {
			// получили событие о смене состояния связи
			if (prop.equalsIgnoreCase("connect")) {
				String message = activator.getBundleContext().getBundle().getSymbolicName()
								+ " get event on topic : " + event.getTopic();
				activator.logMessage(LogService.LOG_INFO, message);
				activator.changeConnect();
				// Stops after the first match, so changeConnect runs at most once per event.
				break;
			}
		}
	}
}
