package com.lanviza;

/**
 * Global constants
 */
public class Config {

	/**
	 * SDK version
	 */
	public static final String SDK_VERSION = "1.9.13";

    /**
	 * Build identifier of the library.
     */
	public static final String BUILD = "20190801-d460c43";

	/**
	 * Built from BUILD, so it changes with every build identifier: "LanviZa-Agent-" followed
	 * directly by BUILD.
	 */
	public static final String HTTP_USER_AGENT = "LanviZa-Agent-" + BUILD;

	/**
	 * Tag for filtering logs
	 */
	public static String TAG = "TESTFAIRYSDK";

	/**
	 * Tag for test logs
	 */
	public static String TEST_TAG = "SDK-TEST";

	/**
	 * Tag for debug logs
	 */
	public static String DEBUG_TAG = "SDK-DEBUG";

}
