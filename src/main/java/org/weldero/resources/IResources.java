package org.weldero.resources;

import java.awt.Image;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * IResources - доступ к ресурсам приложения: иконке, структурам меню
 * и панели управления, надписям бандлов.
 */
public interface IResources {

	/**
	 * Получение иконки приложения
	 * @return иконка или null
	 */
	Image getAppIcon();

	/**
	 * Чтение структуры меню
	 * @return документ или null, если структуры нет
	 */
	Document readMenuStructure();

	/**
	 * Чтение структуры панели управления
	 * @return документ или null, если структуры нет
	 */
	Document readToolbarStructure();

	/**
	 * Получение надписей бандла для текущей локали
	 * @param symbolicName - символическое имя бандла
	 * @return надписи
	 */
	Properties getBundleResources(String symbolicName);
}
