/*
 * Data access for custom fonts: adding a font by file, name and style, listing the fonts that are
 * not deleted, and marking one font as active.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomFonts;

import java.util.List;

public interface CustomFontsDao extends BaseDao<CustomFonts, Long> {
	CustomFonts addFont(String fileName, String name, String style);
	void deleteFont(CustomFonts customFont) throws RMsisException;
	CustomFonts getActiveFont();
	List<CustomFonts> getAllExceptDeleted();
	CustomFonts getFontByFileName(String fileName);
	CustomFonts setActiveFont(CustomFonts customFont) throws RMsisException;
}
