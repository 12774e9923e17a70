package org.weldero.widgets.constants;

/**
 * IWidgetsConstants - общие константы виджетов.
 * Классы бандла реализуют его; своих членов пока не имеет.
 */
public interface IWidgetsConstants {

}
