/*
 * Calls a translate(String) method found by reflection at class initialisation, and yields an
 * empty string if the call fails.
 */
package net.pellaro.android.Utils;

import java.lang.reflect.Method;

public class Translator {

	protected static Method method = null;
	protected static Class translator = null;

	static {
		try {
			translator = Class.forName("net.pellaro.android_amazon.TranslatorAmazon");
			method = translator.getMethod("translate", Class.forName(
					"java.lang.String"));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Its body is empty; calling it forces class initialisation, which throws a RuntimeException
	 * if the class or method cannot be found.
	 */
	public static void checkAvailable()
	{
	}
	
	public static String doTranslate(String chain) {
		String to = "";
		if (translator != null && method != null) {
			try {
				to = (String) method.invoke(translator, chain);
			} catch (Exception ex) {
				// translation failures yield an empty string
			}
		}
		return to;
	}
}
