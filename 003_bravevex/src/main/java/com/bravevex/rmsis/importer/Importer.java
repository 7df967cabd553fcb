/*
 * Declares what an importer exposes: an id, an init step, a CSV upload, column and value mappings,
 * extra settings, the import run itself, and a map form of its state.
 */
package com.bravevex.rmsis.importer;

import com.bravevex.exception.RMsisException;

import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface Importer {

	String getId();

	void init() throws RMsisException;

	void updateCSVFile(MultipartFile csvFile) throws RMsisException;

	void setFieldMapping(Map<String, String> data) throws RMsisException;

	void setSourceTargetValueMap(Map<String, Map<String, String>> data) throws RMsisException;

	void setExtraConfiguration(Map<String, String> data);

	void importData() throws RMsisException;

	Map toArray();
}
