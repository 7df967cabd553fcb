/*
 * Declares the service for uploaded TrueType fonts, on top of generic CRUD: adding from an upload,
 * marking one font active, deleting by id, listing non-deleted fonts, and streaming a stored
 * font's bytes.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomFonts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface CustomFontsManager extends GenericManager<CustomFonts, Long> {
	
	public CustomFonts addFont(MultipartFile multipartFile) throws RMsisException, IOException;
	
	public CustomFonts setActiveFont(Long id)  throws RMsisException;
	
	public void deleteFonts(List<Long> ids) throws RMsisException;
	
	public List<CustomFonts> getAllExceptDeleted();

    public Map<String, Object> getActiveFont();
	
	public void copyFileToResponseOutputStream(Long id, OutputStream os) throws RMsisException;
}
