package org.weldero.jframe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.weldero.menu.MenuService;
import org.weldero.menu.MenuServiceImpl;
import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.weldero.toolbar.ToolbarService;
import org.weldero.toolbar.ToolbarServiceImpl;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JBFrame - класс описывающий базу для хранения окон.
 * В этом классе определяется, настраивается главное окно.
 */
public class JBFrame implements IWidgetsConstants {

	/**
	 * Static, so every JBFrame instance shares one frame and one desk panel, and each call to
	 * createJFrame() replaces them for all instances.
	 */
	protected static JFrame jframe = null;
	protected static JPanel pnlDesk = null;
	protected MenuService menuService = null; 
	protected ToolbarService tbService = null;
	protected BundleContext context = null;
	private boolean sizeChanged = false;
	private Dimension form_dim = null;
	private ActionListener menuListener = null;
	private ActionListener toolbarListener = null;
	
	private final String TAG_components = "Components";
	private final String TAG_form = "Form";
	private final String TAG_width = "width";
	private final String TAG_height = "height";
	
	public final String FILE_toolbar = "toolbar.xml";
	
	private final String STYLE_path = "configuration/style.txt";
	private final String DEFAULT_COMMENT = "ComboBox.background";
	private final String[][] DEFAULT_STYLE = {
		{"ComboBox.background", "white"},
		{"ComboBox.selectionBackground", "white"},
		{"Menu.selectionBackground", "210,233,255"},
		{"MenuItem.selectionBackground", "210,233,255"},
		{"Table.background", "white"},
		{"Table.selectionBackground", "210,233,255"},
		{"Table.foreground", "51,51,51"},
		{"Table.selectionForeground", "51,51,51"},
		{"TextField.selectionBackground", "210,233,255"},
		{"Tree.selectionBackground", "210,233,255"},
		{"Button.select", "210,233,255"}
	};
	
	/**
	 * The saved window size is read here, before any frame exists, so that createJFrame() can
	 * apply it instead of the screen-sized default.
	 */
	public JBFrame(BundleContext context) {
		
		this.context = context;
		readJFrameData();
	}
	
	public JFrame getJFrame() {
		return jframe;
	}
	
	/**
	 * Установка основных параметров отображения компонент
	 */
	private void setFrameStyle() {

		Properties props = getResources(STYLE_path);
		// A missing style file gives null and a load that fails on its first line gives an empty
		// set. Either way the defaults are applied and written out, so the file exists on the
		// next start.
		if(props == null || props.size() == 0) {
			setFrameStyleDefault();
			saveFrameStyle();
			return;
		}
		Enumeration<?> e = props.propertyNames();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = props.getProperty(key);
			putUIManagerStyle(key, value);
		}	
	}

	/**
	 * The value is either an "R,G,B" triplet or one of the Color constant names. For example,
	 * "210,233,255" gives Color(210,233,255), "210,x,255" and "210,300,255" give (210,128,255),
	 * "1,2" gives gray (128,128,128), and an unknown name gives lightGray.
	 */
	private void putUIManagerStyle(String key, String value) {
		
		Color color = null;
		String[] colors_s = value.split(",");
		if(colors_s.length == 3) {
			int[] colors_i = {-1, -1, -1};
			for(int i=0; i<colors_s.length; i++) {
				try {
					colors_i[i] = Integer.valueOf(colors_s[i]);
					if(colors_i[i] < 0 || colors_i[i] > 255) colors_i[i] = 128;
				}
				catch(Exception e) {
					colors_i[i] = 128;
				}
			}
			// Each part is in 0..255 here, as the Color constructor requires.
			color =	new Color(colors_i[0], colors_i[1], colors_i[2]);
		}
		else if(colors_s.length == 1) {
			switch(value) {
				case "white" : color = Color.white; break;
				case "yellow" : color = Color.yellow; break;
				case "red" : color = Color.red; break;
				case "pink" : color = Color.pink; break;
				case "orange" : color = Color.orange; break;
				case "magenta" : color = Color.magenta; break;
				case "lightGray" : color = Color.lightGray; break;
				case "green" : color = Color.green; break;
				case "gray" : color = Color.gray; break;
				case "darkGray" : color = Color.darkGray; break;
				case "cyan" : color = Color.cyan; break;
				case "blue" : color = Color.blue; break;
				case "black" : color = Color.black; break;
				default : color = Color.lightGray;
			}
		}
		else {
			color =	Color.gray;
		}
		UIManager.put(key, new ColorUIResource(color));	  
	}
	
	/**
	 * Создание JFrame (основы окна)
	 */
	private void createJFrame() {

		JFrame.setDefaultLookAndFeelDecorated(true);
		jframe = new JFrame(""); 
		// The minimum size of 900x600 is set only when no saved size was restored. The default
		// fills the screen width and the screen height less 30, so a 1920x1080 screen gives
		// 1920x1050.
		if(form_dim == null) {
			jframe.setMinimumSize(new Dimension(900, 600));
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize(); 
			jframe.setSize(dimension.width, dimension.height - 30); 
		}
		else {
			jframe.setSize(form_dim.width, form_dim.height);
		}
		jframe.setLocation(0,0); 
		IResources resources = new ResourcesImpl();
		Image img = resources.getAppIcon();
		jframe.setIconImage(img);	  
		setFrameStyle();

		jframe.repaint();
		// Any resize marks the size as changed, and saveJFrameData() writes the file only when
		// this flag is set.
		jframe.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ce) {
				if(!sizeChanged) {
					sizeChanged = true;
				}
		    } 
		});			
	}
	
	/**
	 * Создание непосредственно JFrame-окна
	 * @param menuListener - слушатель для меню
	 * @param toolbarListener	 - слушатель для панели управления
	 */
	public void createJFrame(ActionListener menuListener,
			ActionListener toolbarListener) {
		
		this.menuListener = menuListener;
		this.toolbarListener = toolbarListener;
		createJFrame();
		createMenu(menuListener);
		createToolbar(toolbarListener);
		//рабочий стол
		pnlDesk = new JPanel();
		pnlDesk.setLayout(new BorderLayout());
		//контейнер
		Container container = jframe.getContentPane();		
		container.setLayout(new BorderLayout());
		container.add(pnlDesk, BorderLayout.CENTER);
		// The content pane got a fresh BorderLayout just above, which no longer holds the NORTH
		// constraint from createToolbar(). Adding the toolbar again re-registers it under that
		// constraint.
		if(tbService != null)
			container.add(tbService.getJToolBar(), BorderLayout.NORTH);	
	}

	/**
	 * Получение контейнера окна
	 * @return панель рабочего стола
	 */
	public Container getContainer() {
		return pnlDesk;
	}
	
	/**
	 * Получение собственных настроек окна
	 */
	private Properties getResources(String fpath) {

		Properties props = null;
		File file = new File(fpath);
		if(file.exists()) {
			props = new Properties();
			try (FileInputStream fis = new FileInputStream(file.getAbsolutePath())) {
				props.load(fis);
			} catch (IOException | IllegalArgumentException e) {
				System.err.println(e.getMessage());
			}
		}
		return props;
	}

	/**
	 * Сохранение основных параметров отображения окна
	 */
	protected void saveFrameStyle() {

		Properties props = new Properties();

		for(int i=0; i<DEFAULT_STYLE.length; i++) {
			props.put(DEFAULT_STYLE[i][0], DEFAULT_STYLE[i][1]);
		}
		try (FileOutputStream fos = new FileOutputStream(STYLE_path)) {
			// Only DEFAULT_STYLE is written, never the current UIManager values. DEFAULT_COMMENT
			// becomes the header comment line of the file.
			props.store(fos, DEFAULT_COMMENT);
			fos.flush();
		}
		catch (FileNotFoundException e){
			System.err.println(e.getMessage());
		}
		catch (IOException e){
			System.err.println(e.getMessage());
		}		
	}

	/**
	 * Установка стиля вывода форматов компонентов
	 */
	protected void setFrameStyleDefault() {

		for(int i=0; i<DEFAULT_STYLE.length; i++) {
			putUIManagerStyle(DEFAULT_STYLE[i][0], DEFAULT_STYLE[i][1]);
		}
	}

	/**
	 * Получение экземпляра сервиса меню
	 */
	public MenuService getMenuService() {
		return menuService;
	}

	/**
	 * Получение экземпляра сервиса панели управления
	 */
	public ToolbarService getToolbarService() {
		return tbService;
	}
	

	/**
	 * Создание меню
	 * @param listener - слушатель
	 */
	public void createMenu(ActionListener listener) {
		
		// A null listener, or a missing menu structure, leaves menuService null, so
		// getMenuService() can return null. This must run after the frame exists, because jframe
		// is dereferenced below.
		if(listener == null) {
			menuService = null;
			return;
		}

		IResources resources = new ResourcesImpl();
		Document doc = resources.readMenuStructure();
		if(doc == null) {
			menuService = null;
			return;
		}
		Properties props = resources.getBundleResources(context.getBundle().getSymbolicName());

		menuService = new MenuServiceImpl(context);
		menuService.createMenu(props, doc, listener);
		if(menuService.getJMenuBar() != null) {
			jframe.setJMenuBar(menuService.getJMenuBar());
		}
		else {
			// An empty build is treated the same as having no menu.
			menuService = null;
		}
	}

	/**
	 * Создание панели управления
	 * @param listener - слушатель
	 */
	public void createToolbar(ActionListener listener) {
		
		// Like createMenu(), this leaves tbService null when there is no listener, no structure,
		// or no toolbar built. It also needs jframe to exist.
		if(listener == null) {
			tbService = null;
			return;
		}

		IResources resources = new ResourcesImpl();
		Document doc = resources.readToolbarStructure();
		
		if(doc == null) {
			tbService = null;
			return;
		}
		Properties props = resources.getBundleResources(context.getBundle().getSymbolicName());
		
		tbService = new ToolbarServiceImpl(context);
		tbService.createToolbar(props, doc, listener);
		
		if(tbService.getJToolBar() != null) {
			jframe.add(tbService.getJToolBar(), BorderLayout.NORTH);
		}
		else {
			tbService = null;
		}
	}
	
	/**
	 * Сменить connection
	 */
	public void changeConnect() {
		
		// меню и панель управления строятся заново, старая панель убирается из окна
		if(tbService != null)
			jframe.getContentPane().remove(tbService.getJToolBar());
		createMenu(menuListener);
		createToolbar(toolbarListener);
		jframe.revalidate();
		jframe.repaint();
	}
	
	/**
	 * Сменить Locale
	 */
	public void changeLocale(Locale locale) {
		
		if(locale == null) return;
		Locale.setDefault(locale);
		// надписи новой локали читаются при построении меню заново
		changeConnect();
	}
	
	/**
	 * Центрировать окно
	 * @param width - ширина окна
	 * @param height - высота окна
	 */
	public void formCentering(int width, int height) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The window is placed at the screen center. A 900x600 window on a 1920x1080 screen goes
		// to (510,240). A window larger than the screen gets a negative origin.
		int locationX = (screenSize.width - width) / 2;
		int locationY = (screenSize.height - height) / 2;
		jframe.setBounds(locationX, locationY, width, height);			
	}
	
	//================= Параметры окна ========================
	
	
	/**
	 * Создаёт имя файла для хранения данных о параметрах окна
	 * @return имя файла
	 */
	private String createFileName() {
		// Only the last segment of the symbolic name is used. For example, "org.weldero.jframe"
		// gives "gui/jframe-<version>.xml", resolved against the working directory.
		String[] sn = context.getBundle().getSymbolicName().split("\\.");
		String fname = "gui/" + sn[sn.length-1] + "-" + 
				context.getBundle().getVersion() + ".xml";
		return fname;
	}	
	
	/**
	 * Создание секции данных формы в xml-документе
	 * @param doc - документ
	 * @param root - корневой узел
	 */
	private void createFormXML(Document doc, Element root) {
		
		Element element = doc.createElement(TAG_form);
		
		Element t_width = doc.createElement(TAG_width);
		t_width.setTextContent(String.valueOf(jframe.getWidth()));		
		element.appendChild(t_width);

		Element t_height = doc.createElement(TAG_height);
		t_height.setTextContent(String.valueOf(jframe.getHeight()));		
		element.appendChild(t_height);
		
		root.appendChild(element);		
	}	

	/**
	 * Создаёт XML-документ, содержащий данные об параметрах компонентов окна.
	 * Сохраняет размеры окна 
	 */
	private Document createComponentsXML() {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (ParserConfigurationException e) {
		}
		Element root = doc.createElement(TAG_components);
		createFormXML(doc, root);
		doc.appendChild(root);
		return doc;
	}
	
	/**
	 * Записывает документ в файл
	 * @param document - документ
	 * @param path - путь к файлу
	 * @throws TransformerFactoryConfigurationError
	 */
	protected void writeDocument(Document document, String path) 
			throws TransformerFactoryConfigurationError {
		
		Transformer trf = null;
		DOMSource src = null;
		FileOutputStream fos = null;
		
		try {
			trf = TransformerFactory.newInstance().newTransformer();
			src = new DOMSource(document);
			fos = new FileOutputStream(path);
			try {
				StreamResult result = new StreamResult(fos);
				trf.transform(src, result);
			} finally {
				fos.close();
			}
		} catch (TransformerException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}	
	
	/**
	 * Сохраняет размеры и другие параметры компонентов окна
	 */
	public void saveJFrameData() {
		
		// Nothing is written unless the window was resized since creation.
		if(!sizeChanged) return;
		
		String fpath = createFileName();
		Document doc = createComponentsXML();
		if(doc != null) {
			writeDocument(doc, fpath);
			sizeChanged = true;
		}
	}
	
	/**
	 * Восстановить размеры окна и другие параметры компонентов окна
	 */
	private void restoreJFrameData(Document doc) {
		Node root = doc.getFirstChild();
		if(root == null) return;
		NodeList children = root.getChildNodes();
		if(children == null) return;
		if(children.getLength() == 0) return;
		for(int i=0; i<children.getLength(); i++) {
			if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Node node = children.item(i);
				if(node.getNodeName().equalsIgnoreCase(TAG_form)) {
					NodeList data = node.getChildNodes();
					int width = -1, height = -1;
					try {
						for(int j=0; j<data.getLength(); j++) {
							Node nd = data.item(j);
							if(nd.getNodeType() == Node.ELEMENT_NODE) {
								if(nd.getNodeName().equalsIgnoreCase(TAG_width)) {
									width = Integer.valueOf(nd.getTextContent());
								}
								else if(nd.getNodeName().equalsIgnoreCase(TAG_height)) {
									height = Integer.valueOf(nd.getTextContent());									
								}
							}
						}
					}
					catch(Exception e) {}
					// Both values must be positive. A missing tag, or text that fails to parse,
					// leaves -1, and the saved size is then ignored. Tag names match
					// case-insensitively, and with several Form elements the last valid one wins.
					if(width > 0 && height > 0) {
						form_dim = new Dimension(width, height);
					}
				}
			}
		}
	}
	
	/**
	 * Создаёт документ XML
	 * @param fname - имя файла
	 * @return документ
	 */
	private Document readXML(String fname) {
		
		Document doc = null;
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		
		File file = new File(fname);
		if(file.exists()) {
			
			try {
				dbf = DocumentBuilderFactory.newInstance();
				// запрет DOCTYPE, чтобы не разворачивать внешние сущности
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				db = dbf.newDocumentBuilder();
				try (FileInputStream fis = new FileInputStream(fname)) {
					doc = db.parse(fis);
				}
			}
			catch(FileNotFoundException e) {
				System.err.println(e.getMessage());
			}
			catch(Exception e) {
				System.err.println(e.getMessage());
			}
		}
		// normalize() merges adjacent text nodes, so getTextContent() in restoreJFrameData() reads
		// a whole number.
		if(doc != null) doc.getDocumentElement().normalize();
		return doc;
	}	
	
	/**
	 * Вычитываем данные об окне (размеры...)
	 */
	protected Document readJFrameData() {
		
		String fpath = createFileName();
		Document doc = readXML(fpath);
		if(doc != null)
			restoreJFrameData(doc);
		return doc;
	}	
}
