/*
 * Static pass-through that returns whatever Util.isMSSQL reports, adding no logic.
 */
package com.bravevex.utils;

import com.bravevex.Util;

public class DBUtils {

	public static boolean isMSSQL() {
		return Util.isMSSQL();
	}
}
