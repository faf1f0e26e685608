package ru.ralrorel.multitoplivo.app;

import ru.ralrorel.multitoplivo.utils.LogUtils;

/**
 * Set up by default.
 */
public interface Params {
	/**
	 * Follows LogUtils; when true, upload attempts drop to one.
	 */
	static final boolean DEBUG = LogUtils.DEBUG;

	static final long SPLASH_DURATION = 2000L;
	static final int UPDATE_ROUTE = 500;
	static final int UPDATE_STATIONS = 100;
	static final int UPDATE_DISTANCE = 50;
	static final int UPDATE_ADDRESS = 100;

	static final int DASHBOARD_AVG_PRICE = 5000;
	static final int ADD_STATION_RADIUS = 50000;
	static final int UPDATE_PRICE_RADIUS = 50000;
	/**
	 * 1 * 60 000 = 60 000 ms.
	 */
	static final long UPDATE_PRICE_DELAY = 1 * MILLISECONDS.MINUTE;

	// максимально допустимый возраст файла
	static final long UPLOAD_MAX_AGE = 2 * MILLISECONDS.DAY;
	// количество попыток отправки файла
	static final int UPLOAD_MAX_ATTEMPTS = DEBUG ? 1 : 5;
	// максимально допустимый возраст файла (после этого файл удаляется)
	static final long UPLOAD_DELETE = 1 * MILLISECONDS.MONTH;

	interface MILLISECONDS {
		static final long MINUTE = 60 * 1000L;
		static final long HOUR = 60 * MINUTE;
		static final long DAY = 24 * HOUR;
		/**
		 * A fixed 30 days: 30 * 86 400 000 = 2 592 000 000 ms, which is why these are long.
		 */
		static final long MONTH = 30 * DAY;
	}
}
