/*
 * Manages custom TrueType fonts by keeping metadata records through `CustomFontsDao` and the font
 * files through `CustomFontsRao`, linked by a file name. `addFont` opens the upload three separate
 * times: to detect its type with Tika, to parse it as an AWT `Font`, and to store the bytes. The
 * stored name is built from the font's name and style. Later operations look fonts up by id and
 * reach the file through the record's stored file name.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.CustomFontsDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rao.CustomFontsRao;
import com.bravevex.rmsis.model.CustomFonts;
import com.bravevex.service.CustomFontsManager;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.Tika;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

public class CustomFontsManagerImpl extends GenericManagerImpl<CustomFonts, Long> implements CustomFontsManager {

    private static final Logger LOGGER = LogManager.getLogger();
	
	private final CustomFontsDao customFontsDao;
	
	private final CustomFontsRao customFontsRao;

    /**
     * The DAO is also passed to the generic superclass, which serves the inherited CRUD methods.
     */
    public CustomFontsManagerImpl(CustomFontsDao customFontsDao, CustomFontsRao customFontsRao) {
        super(customFontsDao);
        this.customFontsDao = customFontsDao;
        this.customFontsRao = customFontsRao;
    }

	@Override
	public CustomFonts addFont(final MultipartFile multipartFile) throws RMsisException, IOException {
		final Tika tika = new Tika();

		boolean isFileTtf = false;

		try (final InputStream inputStream = multipartFile.getInputStream()) {
			// Tika inspects the stream's leading bytes. Only a detected type string containing
			// "ttf" is accepted; anything else ends in `FILE_FORMAT_EXCEPTION`.
			final String mimeType = tika.detect(inputStream);

			if(mimeType.contains("ttf")) {
				isFileTtf = true;
			}
		} catch (IOException e) {
			throw new RMsisException(ET.INTERNAL_ERROR, "Error retrieving inputstream from Font File");
		}
		
		if(isFileTtf) {
			// A new stream is opened here because the one used for detection was closed by its
			// try-with-resources.
			final Font font = getFontFromFile(multipartFile);

			// For example, a bold font named "Sans" becomes "Sans-bold.ttf", so each
			// name-and-style pair maps to one file.
			final String fileName = font.getFontName()+"-"+getFontStyle(font)+".ttf";

			// Rejecting slashes, backslashes and NUL keeps the name derived from the font's own
			// data to a single path component before it reaches the file store.
			if(fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0) {
				throw new RMsisException(ET.INTERNAL_ERROR, "Invalid font name in Font File");
			}

			// A font with the same name and style is reported as `ENTITY_ALREADY_EXISTS` rather
			// than overwritten.
			if(!isFontExists(fileName)) {
				try (final InputStream inputStream = multipartFile.getInputStream()) {
					// The file is written before the metadata record is created; an error while
					// opening the stream stops the method before any record exists.
					customFontsRao.saveFontFile(inputStream, fileName);
				} catch (IOException e) {
					throw new RMsisException(ET.INTERNAL_ERROR, "Error retrieving inputstream from Font File");
				}

				final CustomFonts customFont = customFontsDao.addFont(fileName, font.getFontName(), getFontStyle(font));

				return customFont;
			}else {
				throw new RMsisException(ET.ENTITY_ALREADY_EXISTS, "Font");
			}
		}else {
			throw new RMsisException(ET.FILE_FORMAT_EXCEPTION, "TrueType");
		}
	}

	@Override
	public CustomFonts setActiveFont(final Long id) throws RMsisException {
		if(id != null) {
			CustomFonts customFont = customFontsDao.get(id);

			if(customFont != null) {
				customFont = customFontsDao.setActiveFont(customFont);

				return customFont;
			}else {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Font");
			}
		}else {
			throw new RMsisException(ET.INTERNAL_ERROR, "Font Id cannot be null");			
		}
	}

	@Override
	public void deleteFonts(final List<Long> ids) throws RMsisException {

		// Ids are handled one at a time. A null or unknown id throws, and ids earlier in the list
		// have already been deleted by then.
		for(final Long id : ids) {
			if(id != null) {
				final CustomFonts customFont = customFontsDao.get(id);

				if(customFont != null) {
					// The record goes first, then the file named in that record.
					customFontsDao.deleteFont(customFont);

					customFontsRao.deleteFontFile(customFont.getFileName());
				}else {
					throw new RMsisException(ET.ENTITY_NOT_FOUND, "Font");
				}
			}else {
				throw new RMsisException(ET.INTERNAL_ERROR, "Font Id cannot be null");	
			}
		}
	}
	
	@Override
	public List<CustomFonts> getAllExceptDeleted() {
		return customFontsDao.getAllExceptDeleted();
	}

    @Override
    public Map<String, Object> getActiveFont() {
        CustomFonts customFonts = customFontsDao.getActiveFont();
        return customFonts.toMap();
    }

	@Override
	public void copyFileToResponseOutputStream(final Long id, final OutputStream os) throws RMsisException {

		if(id != null) {
			final String customFontFile = getFilePath(id);
	        final File file = new File(customFontFile);
			// IO failures are only logged, so the caller gets no exception and `os` may hold
			// partial or no data.
			try (final InputStream inputStream = new FileInputStream(file)){
				FileCopyUtils.copy(inputStream, os);
			} catch (IOException e) {
				LOGGER.error("Error getting file inputstream "+e.getMessage());
			}
		}else {
			throw new RMsisException(ET.INTERNAL_ERROR, "Font Id cannot be null");	
		}
	}
	
	/**
	 * Converts a font id to a storage path via the record's file name, throwing `ENTITY_NOT_FOUND`
	 * when no record exists.
	 */
	private String getFilePath(final Long id) throws RMsisException {
		final CustomFonts customFonts = customFontsDao.get(id);

		if(customFonts != null) {
			return customFontsRao.getFilePath(customFonts.getFileName());
		}else {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Font");
		}
	}

	private Font getFontFromFile(final MultipartFile multipartFile) throws RMsisException {
		try(final InputStream inputStream = multipartFile.getInputStream()){
			// Parsing confirms the bytes form a TrueType font, not just a matching detected type;
			// parse errors become `INTERNAL_ERROR`.
			return Font.createFont(Font.TRUETYPE_FONT, inputStream);
		} catch (IOException | FontFormatException e) {
			LOGGER.error("Error retrieving font : " + e);
			throw new RMsisException(ET.INTERNAL_ERROR, "Error retrieving font from file");
		}

	}

	/**
	 * Checks for duplicates by stored file name only.
	 */
	private Boolean isFontExists(final String fileName) throws RMsisException {
		if(fileName != null) {
			final CustomFonts customFonts = customFontsDao.getFontByFileName(fileName);
	
			if(customFonts != null) {
				return true;
			}else {
				return false;
			}
		}else {
			throw new RMsisException(ET.INTERNAL_ERROR, "File Name is null");
		}
	}
	
	private String getFontStyle(final Font font) {
		String fontStyle = "normal";

		// Exact equality means a bold-italic font (`BOLD|ITALIC`, value 3) matches neither branch
		// and is labelled "normal".
		if(font.getStyle() == Font.BOLD){
			fontStyle = "bold";
		} else if(font.getStyle() == Font.ITALIC){
			fontStyle = "italic";
		}
		
		return fontStyle;
	}
}
