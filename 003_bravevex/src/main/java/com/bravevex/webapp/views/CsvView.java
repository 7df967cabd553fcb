/*
 * Streams a Spring MVC model to the client as a downloadable CSV attachment. Only the model entry
 * whose key equals the configured file name is written, and its value is read as a list of ordered
 * maps, one per row. The first map's keys become a header row. Then each map's values follow in
 * key iteration order, with nulls written as empty fields.
 */
package com.bravevex.webapp.views;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

public class CsvView extends AbstractView {
	private static final String CONTENT_TYPE = "text/csv; charset=UTF-8";    
    private String fileName;
    /**
     * Delimiter handed to CSVWriter and used for every row, header included.
     */
    private char fieldSeparator;
    
    public CsvView(String fileName, char fieldSeparator) {
        this.fileName = fileName;
        this.fieldSeparator = fieldSeparator;
        setContentType(CONTENT_TYPE);
    }
    
    @Override
    protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {    	
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        response.setContentType(CONTENT_TYPE);
        response.setCharacterEncoding("UTF-8");
        PrintWriter printWriter = response.getWriter();
        // UTF-8 byte order mark so spreadsheet programs detect the encoding
        printWriter.print("\ufeff");
        CSVWriter writer = new CSVWriter(printWriter, fieldSeparator);
        
        Set<Entry<String, List<LinkedHashMap<String, Object>>>> set = model.entrySet();
        
        for (Iterator<Entry<String, List<LinkedHashMap<String, Object>>>> iterator = set.iterator(); iterator.hasNext();) {
        	Entry<String, List<LinkedHashMap<String, Object>>> entry = iterator.next();
        	
        	String key = entry.getKey();
        	
        	// Other model entries, such as attributes Spring itself adds, are skipped, so the
        	// controller must store the rows under exactly the file name.
        	if(!this.fileName.equals(key)) continue;
        	
			List<LinkedHashMap<String, Object>> content = entry.getValue();
			int rowCount = 0;
			for (Iterator<LinkedHashMap<String, Object>> dataIt = content.iterator(); dataIt.hasNext();) {
				Map<String, Object> data = dataIt.next();
				
				// header row built from the keys of the first record
				if(rowCount == 0) {
					String[] tokens = new String[data.size()];
		        	int i = 0;
		        	for (Iterator<String> dataKeysIt = data.keySet().iterator(); dataKeysIt.hasNext();) {
						tokens[i] = dataKeysIt.next();
						i++;
					}
		        	writer.writeNext(tokens);
				}
				
	        	
	        	// Values are placed by key iteration order, not matched against the header, so
	        	// every map should hold the first map's keys in the same order; LinkedHashMap
	        	// keeps insertion order.
	        	String[] tokens = new String[data.size()];
	        	int i = 0;
	        	for (Iterator<String> dataKeysIt = data.keySet().iterator(); dataKeysIt.hasNext();) {
	        		String dataKey = dataKeysIt.next();
					Object value = data.get(dataKey);
					
					if(value != null) {
						tokens[i] = value.toString();
					} else {
						tokens[i] = "";
					}
					i++;
				}
	        	writer.writeNext(tokens);
	        	
	        	rowCount++;
			}
		}
            
        // Flushes without closing, so the container still owns the response writer.
        writer.flush();
    }

}
