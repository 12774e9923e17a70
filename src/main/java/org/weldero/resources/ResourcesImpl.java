package org.weldero.resources;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * ResourcesImpl - чтение ресурсов из каталога configuration,
 * того же, где лежит style.txt.
 */
public class ResourcesImpl implements IResources {

	private final String PATH_config = "configuration/";
	
	public final String FILE_icon = "icon.png";
	public final String FILE_menu = "menu.xml";
	public final String FILE_toolbar = "toolbar.xml";

	@Override
	public Image getAppIcon() {
		try {
			return ImageIO.read(new File(PATH_config + FILE_icon));
		}
		catch (IOException e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	@Override
	public Document readMenuStructure() {
		return readXML(PATH_config + FILE_menu);
	}

	@Override
	public Document readToolbarStructure() {
		return readXML(PATH_config + FILE_toolbar);
	}

	/**
	 * Надписи из файла <symbolicName>.properties, поверх них - из файла
	 * <symbolicName>_<язык>.properties для текущей локали, если он есть
	 */
	@Override
	public Properties getBundleResources(String symbolicName) {
		
		Properties props = new Properties();
		loadProperties(props, PATH_config + symbolicName + ".properties");
		loadProperties(props, PATH_config + symbolicName + "_" 
				+ Locale.getDefault().getLanguage() + ".properties");
		return props;
	}

	/**
	 * Чтение файла свойств в кодировке UTF-8, если файл есть
	 */
	private void loadProperties(Properties props, String fname) {
		
		File file = new File(fname);
		if(!file.exists()) return;
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			props.load(reader);
		}
		catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Чтение XML-документа
	 * @return документ или null, если файла нет или он не читается
	 */
	private Document readXML(String fname) {
		
		File file = new File(fname);
		if(!file.exists()) return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}
}
