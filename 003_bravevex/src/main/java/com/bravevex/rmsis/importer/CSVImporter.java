/*
 * Saves an uploaded multipart CSV file under a random name in the system temp directory and reads
 * its first record as the importer's source column names. The saved file is opened again each time
 * rows are needed. Upload and header failures are not thrown to the caller; they are recorded as
 * the importer's global error and logged.
 */
package com.bravevex.rmsis.importer;

import au.com.bytecode.opencsv.CSVReader;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.multipart.MultipartFile;

abstract class CSVImporter extends GenericImporter {

	protected final Log log = LogFactory.getLog(getClass());

	String encoding = "UTF-8";

	File csvFile;
	private char seperator = ',';

	public CSVImporter(MultipartFile mFile, String tableName, char seperator) throws RMsisException {
		super(tableName);
		this.seperator = seperator;
		init(mFile);
	}

	/**
	 * There are three outcomes. A non-empty upload is copied to disk and its header is parsed. A
	 * null upload, or one whose original filename is blank, asks for a file. Any other upload has
	 * a name but no content and is reported as empty.
	 */
	private void init(MultipartFile mFile) throws RMsisException {
		if(mFile != null && !mFile.isEmpty()) {
			try {
				String filePath =  System.getProperty("java.io.tmpdir") + "/" + com.bravevex.Util.getRandomString()  + ".csv";
				csvFile = new File(filePath);
				mFile.transferTo(csvFile);
				setSourceFields(extractHeader());
			} catch (Exception e) {
				this.setGlobalError(e.getMessage());
				log.error(e.getMessage(), e);
			}
		} else if(mFile == null || (mFile != null && (mFile.getOriginalFilename() == null || mFile.getOriginalFilename().trim().equals("")))) {
			this.setGlobalError("Please upload the csv file.");
		} else {
			this.setGlobalError("File is Empty");
		}
	}

	public void updateCSVFile(MultipartFile mFile) throws RMsisException {
		this.resetErrors();
		init(mFile);
	}

	/**
	 * Opens csvFile afresh and reads only the first record. Line breaks inside quoted header cells
	 * become spaces and runs of spaces collapse, so "Due\r\n  Date " becomes "Due Date". An empty
	 * file has no first record and fails with "Header Line not found".
	 */
	public List<String> extractHeader() throws RMsisException {
		try{
			Reader streamReader = new InputStreamReader(new FileInputStream(csvFile), encoding);
			CSVReader reader = new CSVReader(streamReader, seperator);
			String[] headerLine = reader.readNext();
			streamReader.close();
			reader.close();
			if(headerLine != null) {
				List<String> hl = new ArrayList<String>();
				for(String aHeaderLine : headerLine) {
					aHeaderLine = aHeaderLine.replaceAll("\r\n", " ");
					aHeaderLine = aHeaderLine.replaceAll("\n", " ");
					aHeaderLine = aHeaderLine.replaceAll("( )+", " ").trim();
					hl.add(aHeaderLine);
				}
				return hl;
			} else throw new RMsisException("Header Line not found");
		} catch (Exception e) {
			throw new RMsisException(e.getMessage(), e);
		}
	}

	/**
	 * Opens a new stream on the saved file with the same encoding and separator as the header, so
	 * init must have stored csvFile first.
	 */
	public List<List<String>> extractRows() throws RMsisException {
		try {
			Reader streamReader = new InputStreamReader(new FileInputStream(csvFile), encoding);
			return Util.parseCSVFromInputStreamReader(streamReader, seperator);
		} catch(Exception e) {
			throw new RMsisException("ERROR:", e);
		}
	}
}
