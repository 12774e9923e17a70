/*
 * Runs the main-window bundle. On start it opens trackers for EventAdmin and LogService and builds
 * and shows the window on the Swing event thread. It then registers four event handlers, which
 * call back into this activator to answer container and start-time requests or to relabel and
 * rebuild the window. Menu and toolbar clicks and window closing go through createListener and
 * stopFramework, which stop the system bundle. The framework then calls stop(), which unregisters
 * the handlers, saves window data and disposes the window before closing the trackers.
 */
package org.weldero.jframe;

import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.weldero.jframe.pubsub.ConnectSubscriber;
import org.weldero.jframe.pubsub.ContainerSubscriber;
import org.weldero.jframe.pubsub.EventPublisher;
import org.weldero.jframe.pubsub.LocaleSubscriber;
import org.weldero.jframe.pubsub.StartTimeSubscriber;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * JBFrameActivator - активатор бандла главного окна.
 * Создаёт и показывает окно, подписывает обработчики событий
 * и отвечает другим бандлам через EventAdmin.
 */
public class JBFrameActivator implements BundleActivator, IWidgetsConstants {

	/**
	 * Compared with the action command of every menu item and toolbar button; a match stops the
	 * whole framework, not just the window.
	 */
	private final String CMD_exit = "exit";
	
	private BundleContext context = null;
	private JBFrame jbframe = null;
	/** время старта бандла, мс */
	private long startTime = 0;
	/**
	 * Opened in start and closed in stop; getService returns null while no matching service is
	 * registered, which logMessage checks for.
	 */
	private ServiceTracker<EventAdmin, EventAdmin> adminTracker = null;
	private ServiceTracker<LogService, LogService> logTracker = null;
	/**
	 * Filled by registerSubscriber during start and emptied in stop, so the handlers stop
	 * receiving events before the window is disposed.
	 */
	private final List<ServiceRegistration<EventHandler>> registrations = new ArrayList<>();

	@Override
	public void start(BundleContext context) throws Exception {
		
		// Taken once, before the window is built, so every start-time request is answered with
		// this same value.
		startTime = System.currentTimeMillis();
		this.context = context;
		// сервисы ищутся при каждом обращении, поэтому порядок запуска бандлов не важен
		adminTracker = new ServiceTracker<>(context, EventAdmin.class, null);
		adminTracker.open();
		logTracker = new ServiceTracker<>(context, LogService.class, null);
		logTracker.open();

		jbframe = new JBFrame(context);
		// invokeAndWait blocks start until the window is built and visible, so the handlers
		// registered afterwards always reach an existing window.
		SwingUtilities.invokeAndWait(() -> {
			jbframe.createJFrame(createListener("menu"), createListener("toolbar"));
			// закрытие окна останавливает программу
			jbframe.getJFrame().addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					// Routes the close through the framework, so stop() runs and saves the window
					// data on the way out.
					stopFramework();
				}
			});
			jbframe.getJFrame().setVisible(true);
		});

		// Registered only after the window exists; the Locale and Connect topics end in a
		// wildcard, so any subtopic such as weldero/Locale/changed reaches them.
		registerSubscriber(new ContainerSubscriber(this), "weldero/Container/Request");
		registerSubscriber(new StartTimeSubscriber(this), "weldero/StartTime/Request");
		registerSubscriber(new LocaleSubscriber(this), "weldero/Locale/*");
		registerSubscriber(new ConnectSubscriber(this), "weldero/Connect/*");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		
		// Unregistering first means no locale or connect event can queue work for a window that is
		// about to be disposed.
		for(ServiceRegistration<EventHandler> registration : registrations) {
			registration.unregister();
		}
		registrations.clear();
		// Runs on the event thread and waits, so the window data is written before stop returns
		// and the framework counts as stopped.
		SwingUtilities.invokeAndWait(() -> {
			jbframe.saveJFrameData();
			jbframe.getJFrame().dispose();
		});
		adminTracker.close();
		logTracker.close();
	}

	public BundleContext getBundleContext() {
		return context;
	}

	/**
	 * Запись в журнал; без LogService пропускается
	 */
	public void logMessage(int level, String message) {
		
		LogService logService = logTracker.getService();
		if(logService != null) {
			logService.log(level, message);
		}
	}

	/**
	 * Ответ на запрос контейнера: панель рабочего стола главного окна
	 */
	public void sendContainerEvent(String symbolicName, String version, String component) {
		createPublisher().sendContainerEvent(symbolicName, version, jbframe.getContainer());
	}

	/**
	 * Ответ на запрос времени старта
	 */
	public void sendStartTimeEvent() {
		createPublisher().sendStartTimeEvent(startTime);
	}

	public void changeLocale(Locale locale) {
		// Queued on the event thread because event handlers are not called on it; the call returns
		// before the relabel is done.
		SwingUtilities.invokeLater(() -> jbframe.changeLocale(locale));
	}

	public void changeConnect() {
		SwingUtilities.invokeLater(() -> jbframe.changeConnect());
	}

	private EventPublisher createPublisher() {
		// A new publisher per reply, built from whatever services the trackers hold at that
		// moment, so replies do not depend on bundle start order.
		return new EventPublisher(this, adminTracker.getService(), logTracker.getService());
	}

	private void registerSubscriber(EventHandler handler, String topic) {
		
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(EventConstants.EVENT_TOPIC, topic);
		// Each registration is kept so stop can remove it.
		registrations.add(context.registerService(EventHandler.class, handler, properties));
	}

	/**
	 * Слушатель меню или панели управления: записывает команду в журнал,
	 * по команде выхода останавливает программу
	 */
	private ActionListener createListener(String source) {
		// source prefixes the log line, giving for example "menu command : about" or "toolbar
		// command : exit".
		return e -> {
			logMessage(LogService.LOG_INFO, source + " command : " + e.getActionCommand());
			if(CMD_exit.equals(e.getActionCommand())) {
				stopFramework();
			}
		};
	}

	/**
	 * Остановка фреймворка: Felix останавливает его в своём потоке,
	 * при этом вызывается stop() и сохраняется размер окна
	 */
	private void stopFramework() {
		try {
			// Stopping the system bundle stops the whole framework, which in turn calls stop() on
			// this activator; a BundleException is only printed to standard error.
			context.getBundle(Constants.SYSTEM_BUNDLE_ID).stop();
		}
		catch (BundleException e) {
			System.err.println(e.getMessage());
		}
	}
}
