/*
 * Builds a toolbar from a DOM document, with one JButton per button element in document order
 * wherever it sits. The name attribute is both the action command and the props key for the label,
 * and the name itself is the label when the key is missing. Each createToolbar call replaces the
 * bar, and getJToolBar gives null when the document has no button element.
 */
package org.weldero.toolbar;

import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JToolBar;

import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ToolbarServiceImpl - панель управления из структуры вида
 * &lt;toolbar&gt;&lt;button name="exit"/&gt;&lt;/toolbar&gt;.
 * Имя кнопки - её команда и ключ надписи.
 */
public class ToolbarServiceImpl implements ToolbarService {

	private final String TAG_button = "button";
	private final String ATTR_name = "name";
	
	private JToolBar toolBar = null;

	public ToolbarServiceImpl(BundleContext context) {
	}

	@Override
	public void createToolbar(Properties props, Document doc, ActionListener listener) {
		
		NodeList buttons = doc.getElementsByTagName(TAG_button);
		toolBar = buttons.getLength() == 0 ? null : new JToolBar();
		for(int i=0; i<buttons.getLength(); i++) {
			String command = ((Element)buttons.item(i)).getAttribute(ATTR_name);
			JButton button = new JButton(props.getProperty(command, command));
			button.setActionCommand(command);
			button.addActionListener(listener);
			toolBar.add(button);
		}
	}

	@Override
	public JToolBar getJToolBar() {
		return toolBar;
	}
}
