/*
 * Runs the bundle inside a real Felix framework, built from conf/config.properties and the bundles
 * in target/bundle, and checks the window, its style, its saved size and its event replies from
 * outside. setUp gives every test a fresh copy of the configuration and no size or style file.
 * startFelix adds a log listener that collects command lines and a handler that collects container
 * and start-time responses; both feed queues that tests read with timeouts. tearDown stops any
 * framework a test left running and restores the default locale.
 */
package org.weldero.jframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogReaderService;

/**
 * Бандл запускается в Felix с EventAdmin и Log, как командой из README;
 * рабочий каталог - target/test-run с копией configuration.
 */
public class JBFrameActivatorTest {

	/**
	 * The project root comes from the basedir system property, or else two levels up from the
	 * working directory.
	 */
	private static final Path BASEDIR = Paths.get(System.getProperty("basedir", "../.."));
	/**
	 * Relative to the working directory, where the bundle reads and writes its files.
	 */
	private static final File SIZE_FILE = new File("gui/jframe-1.0.0.xml");
	private static final File STYLE_FILE = new File("configuration/style.txt");
	/**
	 * Restored in tearDown because the locale tests may change the JVM default.
	 */
	private static final Locale LOCALE = Locale.getDefault();

	private Framework felix = null;
	/**
	 * Filled from listener threads and drained with timed poll calls, so tests wait for
	 * asynchronous delivery instead of failing early.
	 */
	private final BlockingQueue<String> log = new LinkedBlockingQueue<>();
	private final BlockingQueue<Event> responses = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		
		Files.createDirectories(Paths.get("configuration"));
		Files.createDirectories(Paths.get("gui"));
		// Each test starts with no saved size and no style file; tests that need one write it
		// before startFelix.
		SIZE_FILE.delete();
		STYLE_FILE.delete();
		// Copied fresh every time because connectEventRebuildsFromStructureFiles edits menu.xml in
		// place.
		for(String name : new String[] {"menu.xml", "toolbar.xml", "icon.png",
				"org.weldero.jframe.properties", "org.weldero.jframe_ru.properties"}) {
			Files.copy(BASEDIR.resolve("configuration").resolve(name), Paths.get("configuration", name),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@After
	public void tearDown() throws Exception {
		// felix is null after assertStopped, so tests that already stopped the framework skip
		// this.
		if(felix != null) {
			felix.stop();
			felix.waitForStop(10000);
		}
		Locale.setDefault(LOCALE);
	}

	private void startFelix() throws Exception {
		
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(BASEDIR.resolve("conf/config.properties").toFile())) {
			conf.load(in);
		}
		Map<String, String> config = new HashMap<>();
		for(String key : conf.stringPropertyNames()) {
			config.put(key, conf.getProperty(key));
		}
		config.put(AutoProcessor.AUTO_DEPLOY_DIR_PROPERTY, BASEDIR.resolve("target/bundle").toString());
		// API сервисов берётся из classpath теста, чтобы тест и бандлы видели одни классы
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.0,"
				+ "org.osgi.service.log;version=1.5.0,org.osgi.service.log.admin;version=1.0.0");
		felix = new FrameworkFactory().newFramework(config);
		// init comes before AutoProcessor.process so that the bundles are installed into the
		// framework before start launches them.
		felix.init();
		AutoProcessor.process(config, felix.getBundleContext());
		felix.start();
		BundleContext context = felix.getBundleContext();
		// Only messages containing " command : " are kept, which are the lines logged by the
		// activator's menu and toolbar listener.
		context.getService(context.getServiceReference(LogReaderService.class))
				.addLogListener(entry -> {
					if(entry.getMessage().contains(" command : ")) log.add(entry.getMessage());
				});
		Hashtable<String, Object> props = new Hashtable<>();
		// Only response topics are subscribed, so the requests sent by post() never land in the
		// queue.
		props.put(EventConstants.EVENT_TOPIC, new String[] {"weldero/Container/Response", "weldero/StartTime/Response"});
		context.registerService(EventHandler.class, responses::add, props);
	}

	private void assertStopped() throws Exception {
		// Waits for a stop begun elsewhere, by the window or the exit command; RESOLVED means the
		// framework has stopped, and clearing felix keeps tearDown from stopping it again.
		felix.waitForStop(10000);
		assertEquals(Framework.RESOLVED, felix.getState());
		felix = null;
	}

	private void post(String topic, Object... keyValues) {
		
		Map<String, Object> props = new HashMap<>();
		// keyValues alternate key and value, so post(topic, "a", 1, "b", 2) gives {a=1, b=2}.
		for(int i=0; i<keyValues.length; i+=2) {
			props.put((String)keyValues[i], keyValues[i+1]);
		}
		BundleContext context = felix.getBundleContext();
		// postEvent is asynchronous, so callers wait on a queue or on the window instead of
		// reading results right away.
		context.getService(context.getServiceReference(EventAdmin.class)).postEvent(new Event(topic, props));
	}

	private static JFrame frame() {
		// Returns the first visible JFrame, so after the window is disposed it returns null.
		for(Frame f : Frame.getFrames()) {
			if(f.isVisible() && f instanceof JFrame) return (JFrame)f;
		}
		return null;
	}

	/** надписи меню и пунктов, "|", надписи кнопок всех панелей управления окна */
	private static List<String> labels() throws Exception {
		
		List<String> labels = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JMenuBar bar = frame().getJMenuBar();
			for(int i=0; i<bar.getMenuCount(); i++) {
				labels.add(bar.getMenu(i).getText());
				for(Component item : bar.getMenu(i).getMenuComponents()) {
					labels.add(((AbstractButton)item).getText());
				}
			}
			labels.add("|");
			// Button labels follow the toolbar's component order after a single "|" marker, so one
			// list such as [File, Exit, Help, About, |, About, Exit] checks menus, items and
			// buttons together.
			for(AbstractButton button : buttons()) {
				labels.add(button.getText());
			}
		});
		return labels;
	}

	private static List<AbstractButton> buttons() {
		
		List<AbstractButton> buttons = new ArrayList<>();
		for(Component c : frame().getContentPane().getComponents()) {
			if(c instanceof JToolBar) {
				for(Component b : ((JToolBar)c).getComponents()) {
					buttons.add((AbstractButton)b);
				}
			}
		}
		return buttons;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		
		// Polls up to 50 times at 100 ms, about 5 seconds, then flushes the event queue once, so
		// any Swing work queued with the change has finished before the final check.
		for(int i=0; i<50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(condition.getAsBoolean());
	}

	private static Dimension size() throws Exception {
		Dimension[] size = new Dimension[1];
		SwingUtilities.invokeAndWait(() -> size[0] = frame().getSize());
		return size[0];
	}

	@Test
	public void windowOpensWithScreenSizeIconMenuToolbarAndEmptyDesk() throws Exception {
		
		startFelix();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The expected default is the screen size less 30 pixels of height, floored at 900 x 600;
		// on a 1920 x 1080 screen this gives 1920 x 1050.
		assertEquals(new Dimension(Math.max(screen.width, 900), Math.max(screen.height - 30, 600)), size());
		assertNotNull(frame().getIconImage());
		assertEquals(List.of("File", "Exit", "Help", "About", "|", "About", "Exit"), labels());
		assertEquals(new Dimension(900, 600), frame().getMinimumSize());
		BorderLayout layout = (BorderLayout)frame().getContentPane().getLayout();
		// The desk in the CENTER of the content pane starts with no components.
		assertEquals(0, ((java.awt.Container)layout.getLayoutComponent(BorderLayout.CENTER)).getComponentCount());
	}

	@Test
	public void missingStyleFileGetsDefaultsWritten() throws Exception {
		
		startFelix();
		// Without style.txt the defaults are applied to UIManager and also written to the file.
		assertEquals(new Color(210, 233, 255), UIManager.getColor("Table.selectionBackground"));
		Properties style = new Properties();
		try (InputStream in = new FileInputStream(STYLE_FILE)) {
			style.load(in);
		}
		assertEquals("51,51,51", style.getProperty("Table.foreground"));
	}

	@Test
	public void styleFileColoursAreApplied() throws Exception {
		
		Files.writeString(STYLE_FILE.toPath(), "Table.background=1,2,3\nTree.background=blue\n"
				+ "Table.foreground=210,x,255\nList.background=1,2\nList.foreground=nocolor\n");
		startFelix();
		assertEquals(new Color(1, 2, 3), UIManager.getColor("Table.background"));
		assertEquals(Color.blue, UIManager.getColor("Tree.background"));
		// The test expects each line to be parsed on its own: "210,x,255" keeps 210 and 255 with
		// 128 for the bad part, a two-part value gives gray and an unknown name gives lightGray.
		assertEquals(new Color(210, 128, 255), UIManager.getColor("Table.foreground"));
		assertEquals(Color.gray, UIManager.getColor("List.background"));
		assertEquals(Color.lightGray, UIManager.getColor("List.foreground"));
	}

	@Test
	public void menuItemClickReachesListenerWithItsCommand() throws Exception {
		
		startFelix();
		// Menu 1, item 0 is About, and the listener logs its command name, not its label.
		SwingUtilities.invokeAndWait(() -> frame().getJMenuBar().getMenu(1).getItem(0).doClick());
		assertEquals("menu command : about", log.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void toolbarButtonClickReachesListenerWithItsCommand() throws Exception {
		
		startFelix();
		SwingUtilities.invokeAndWait(() -> buttons().get(0).doClick());
		assertEquals("toolbar command : about", log.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void resizedWindowIsSavedOnStopAndRestored() throws Exception {
		
		startFelix();
		SwingUtilities.invokeAndWait(() -> frame().setSize(1000, 700));
		// Stopping the framework directly also runs the activator's stop, which is expected to
		// write the size file.
		felix.stop();
		assertStopped();
		assertTrue(Files.readString(SIZE_FILE.toPath()).contains("<Form><width>1000</width><height>700</height></Form>"));
		startFelix();
		assertEquals(new Dimension(1000, 700), size());
	}

	@Test
	public void invalidSavedSizeGivesDefault() throws Exception {
		
		// Wrong element names and a zero width; the width is expected to fall back to the default.
		Files.writeString(SIZE_FILE.toPath(), "<Components><form><WIDTH>0</WIDTH><height>400</height></form></Components>");
		startFelix();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(Math.max(screen.width, 900), size().width);
	}

	@Test
	public void closingWindowStopsProgramAndSavesSize() throws Exception {
		
		startFelix();
		// Dispatches WINDOW_CLOSING as the close button would, which reaches the activator's
		// window listener.
		SwingUtilities.invokeAndWait(() -> frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING)));
		assertStopped();
		assertTrue(SIZE_FILE.exists());
		assertNull(frame());
	}

	@Test
	public void exitCommandStopsProgram() throws Exception {
		
		startFelix();
		// Button 1 is Exit, whose command stops the framework.
		SwingUtilities.invokeAndWait(() -> buttons().get(1).doClick());
		assertStopped();
		assertTrue(SIZE_FILE.exists());
	}

	@Test
	public void containerRequestsGetDeskPanel() throws Exception {
		
		startFelix();
		// Of the three requests, the test expects a reply only to the two that carry
		// bundle.version.
		post("weldero/Container/Request", "bundle.symbolicName", "org.weldero.other", "Component", "table");
		post("weldero/Container/Request", "bundle.symbolicName", "org.weldero.other", "bundle.version", "2.0.0");
		post("weldero/Container/Request", "bundle.symbolicName", "org.weldero.other", "bundle.version", "2.0.0",
				"Component", "table");
		Event first = responses.poll(5, TimeUnit.SECONDS);
		Event second = responses.poll(5, TimeUnit.SECONDS);
		// A third reply within one second fails the test.
		assertNull(responses.poll(1, TimeUnit.SECONDS));
		assertEquals("weldero/Container/Response", first.getTopic());
		assertEquals("org.weldero.other", first.getProperty("bundle.symbolicName"));
		assertEquals("2.0.0", first.getProperty("bundle.version"));
		java.awt.Container desk = (java.awt.Container)second.getProperty("container");
		// Both replies carry the same desk container, and a label added to it must show inside the
		// window.
		assertSame(first.getProperty("container"), desk);
		JLabel label = new JLabel("table");
		SwingUtilities.invokeAndWait(() -> {
			desk.add(label);
			frame().validate();
		});
		assertTrue(label.isShowing());
	}

	@Test
	public void startTimeRequestsGetTheSameStartTime() throws Exception {
		
		long before = System.currentTimeMillis();
		startFelix();
		long started = System.currentTimeMillis();
		post("weldero/StartTime/Request", "bundle.symbolicName", "org.weldero.other");
		post("weldero/StartTime/Request");
		// Requests with and without a bundle name get one start time, which must lie between
		// before and started.
		long first = (Long)responses.poll(5, TimeUnit.SECONDS).getProperty("starttime");
		assertEquals(first, responses.poll(5, TimeUnit.SECONDS).getProperty("starttime"));
		assertTrue(first >= before && first <= started);
	}

	@Test
	public void localeEventRelabelsMenuAndToolbar() throws Exception {
		
		startFelix();
		// The locale change is applied asynchronously, so waitFor polls the first menu's label.
		post("weldero/Locale/changed", "locale", new Locale("ru"));
		waitFor(() -> frame().getJMenuBar().getMenu(0).getText().equals("Файл"));
		assertEquals(List.of("Файл", "Выход", "Справка", "О программе", "|", "О программе", "Выход"), labels());
		post("weldero/Locale/changed", "locale", Locale.ENGLISH);
		waitFor(() -> frame().getJMenuBar().getMenu(0).getText().equals("File"));
		assertEquals(List.of("File", "Exit", "Help", "About", "|", "About", "Exit"), labels());
	}

	@Test
	public void connectEventRebuildsFromStructureFiles() throws Exception {
		
		startFelix();
		Path menu = Paths.get("configuration/menu.xml");
		// Edits the copied menu.xml while the window is running, to see when the structure is read
		// again.
		Files.writeString(menu, Files.readString(menu).replace("<item name=\"exit\"/>",
				"<item name=\"open\"/><item name=\"exit\"/>"));
		// An event with state instead of connect must not rebuild the window: after half a second
		// the menu still shows four labels before "|".
		post("weldero/Connect/changed", "state", "on");
		Thread.sleep(500);
		assertEquals(4, labels().indexOf("|"));
		post("weldero/Connect/changed", "connect", "on");
		// The connect property triggers the rebuild; the new item is expected to show its raw name
		// "open" as its label.
		waitFor(() -> frame().getJMenuBar().getMenu(0).getItemCount() == 2);
		assertEquals(List.of("File", "open", "Exit", "Help", "About", "|", "About", "Exit"), labels());
	}
}
