package com.bravevex.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.springframework.web.multipart.MultipartFile;

/**
 * Static class providing csv utility methods
 * 
 *
 */
public class CSVUtils {
	
	/**
	 * Parses the input 'stream' assumed to be containing CSV data seperated by 'separator',
	 * skipping the first header row, and returns the parsed content as list of String lists.
	 * Any parse failure is reported as an RMsisException carrying the line number.
	 */
	public static List<List<String>> parseCSVFromInputStreamReader(Reader streamReader, char seperator) throws RMsisException{
		// Counts records, header included. When reading fails, this holds the number of records
		// already read, and that number goes into the exception.
		int lineNumber = 0;
		List<List<String>> list = new ArrayList<List<String>>();
		
		try {			
			CSVReader reader = new CSVReader(streamReader, seperator);
			String[] nextLine;
			// A quoted field that spans several physical lines is one record here, so lineNumber
			// counts records rather than text lines.
			while ((nextLine = reader.readNext()) != null) {
				lineNumber++;
				// nextLine[] is an array of values from the line
	            if(1<lineNumber){
	            	List<String> tokenList =  new ArrayList<String>();
	            	for(String token: nextLine){
	            		// Null tokens are added as null and are not trimmed, so rows keep their
	            		// column positions.
	            		if(token != null)
	            			token = token.trim();
	            		tokenList.add(token);
	            	}
	            	list.add(tokenList);
	            }
			}
			streamReader.close();
			reader.close();		
			
		} catch(Exception e) {
			// Any failure, including a failure to close, is reported as a parse error at the
			// current record count.
			throw new RMsisException(ET.ERROR_PARSING_FILE, lineNumber);
		}
		return list;
	}
	
	/**
	 * Parses the input multipart file 'mFile' assumed to be containing CSV data seperated by 'separator'
	 * with the first header row (assumed) and returns the parsed content as list of String lists.
	 * 
	 * NOTE: The charset is taken from the byte order mark, defaulting to UTF-8 when there is none
	 */
	public static List<List<String>> parseCSVFileToObjectList(MultipartFile mFile, char separator) throws RMsisException {
		return parseCSVFileToObjectList(mFile, separator, true);
	}
	
	/**
	 * Parses the input multipart file 'mFile' assumed to be containing CSV data seperated by 'separator'
	 * and returns the parsed content as list of String lists. Throws an RMsisException when the file
	 * is missing, empty or cannot be parsed.
	 * 
	 * NOTE: The charset is taken from the byte order mark, defaulting to UTF-8 when there is none
	 */
	public static List<List<String>> parseCSVFileToObjectList(MultipartFile mFile, char separator, boolean ignoreHeader) throws RMsisException {
		List<List<String>> list = new ArrayList<List<String>>();
		
		Integer lineNumber = 0;
		
		// baseCheck is the number of leading records to drop: 1 with the header, 0 without.
		int baseCheck=0;
		if(ignoreHeader)
			baseCheck=1;
		
		if(mFile == null || mFile.isEmpty()) {
			throw new RMsisException(ET.EMPTY_OR_INVALID_FILE, null);
		}

		try {
			InputStream inputStream = mFile.getInputStream();
						
			// With no ByteOrderMark arguments, BOMInputStream detects only a UTF-8 BOM and strips
			// it, so the BOM never reaches the first header cell.
			BOMInputStream bOMInputStream = new BOMInputStream(inputStream);
			ByteOrderMark bom = bOMInputStream.getBOM();
			
			String charsetName = bom == null ? "UTF-8" : bom.getCharsetName();
			
			InputStreamReader streamReader = new InputStreamReader(
					new BufferedInputStream(bOMInputStream), charsetName);
			
			CSVReader reader = new CSVReader(streamReader, separator);
			String[] nextLine;
			while ((nextLine = reader.readNext()) != null) {
				lineNumber++;
				// nextLine[] is an array of values from the line
	            if(baseCheck<lineNumber){
	            	List<String> tokenList =  new ArrayList<String>();
	            	for(String token: nextLine){
	            		if(token != null)
	            			token = token.trim();
	            		tokenList.add(token);
	            	}
	            	list.add(tokenList);
	            }
			}
			streamReader.close();
			reader.close();
			inputStream.close();
		} catch(Exception e) {
			throw new RMsisException(ET.ERROR_PARSING_FILE, lineNumber);
		}
		
		// A file holding nothing but a header is treated the same as an empty file.
		if(list.isEmpty())
			throw new RMsisException(ET.EMPTY_OR_INVALID_FILE, null);
		
		return list;
	}
}
