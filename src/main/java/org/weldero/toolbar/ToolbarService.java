package org.weldero.toolbar;

import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JToolBar;

import org.w3c.dom.Document;

/**
 * ToolbarService - построение панели управления главного окна по её структуре
 */
public interface ToolbarService {

	/**
	 * Создание панели управления
	 * @param props - надписи
	 * @param doc - структура панели
	 * @param listener - слушатель кнопок
	 */
	void createToolbar(Properties props, Document doc, ActionListener listener);

	/**
	 * @return панель или null, если в структуре нет кнопок
	 */
	JToolBar getJToolBar();
}
