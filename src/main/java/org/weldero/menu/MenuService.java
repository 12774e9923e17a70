package org.weldero.menu;

import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JMenuBar;

import org.w3c.dom.Document;

/**
 * MenuService - построение меню главного окна по его структуре
 */
public interface MenuService {

	/**
	 * Создание меню
	 * @param props - надписи
	 * @param doc - структура меню
	 * @param listener - слушатель пунктов меню
	 */
	void createMenu(Properties props, Document doc, ActionListener listener);

	/**
	 * @return полоса меню или null, если в структуре нет меню
	 */
	JMenuBar getJMenuBar();
}
