/*
 * Builds a menu bar from a DOM document: each menu element becomes a JMenu, and each item element
 * inside it becomes a JMenuItem. The name attribute serves both as the action command and as the
 * props key for the label, and the name itself is the label when the key is missing. Each
 * createMenu call replaces the bar; getJMenuBar returns the last one built, or null when the
 * document has no menu element.
 */
package org.weldero.menu;

import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MenuServiceImpl - меню из структуры вида
 * &lt;menu name="file"&gt;&lt;item name="exit"/&gt;&lt;/menu&gt;.
 * Имя пункта - его команда и ключ надписи.
 */
public class MenuServiceImpl implements MenuService {

	private final String TAG_menu = "menu";
	private final String TAG_item = "item";
	private final String ATTR_name = "name";
	
	private JMenuBar menuBar = null;

	public MenuServiceImpl(BundleContext context) {
	}

	@Override
	public void createMenu(Properties props, Document doc, ActionListener listener) {
		
		NodeList menus = doc.getElementsByTagName(TAG_menu);
		menuBar = menus.getLength() == 0 ? null : new JMenuBar();
		for(int i=0; i<menus.getLength(); i++) {
			Element menu = (Element)menus.item(i);
			String name = menu.getAttribute(ATTR_name);
			JMenu jmenu = new JMenu(props.getProperty(name, name));
			NodeList items = menu.getElementsByTagName(TAG_item);
			for(int j=0; j<items.getLength(); j++) {
				String command = ((Element)items.item(j)).getAttribute(ATTR_name);
				JMenuItem item = new JMenuItem(props.getProperty(command, command));
				item.setActionCommand(command);
				item.addActionListener(listener);
				jmenu.add(item);
			}
			menuBar.add(jmenu);
		}
	}

	@Override
	public JMenuBar getJMenuBar() {
		return menuBar;
	}
}
