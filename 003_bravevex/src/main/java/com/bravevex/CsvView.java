/*
 * Spring view that streams one model entry as a UTF-8 CSV download. The constructor fixes the
 * download file name and the field separator. renderMergedOutputModel then finds the model entry
 * whose key equals that file name. It writes the keys of that entry's first row as a header line,
 * then writes each row's values in key order.
 */
package com.bravevex;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

public class CsvView extends AbstractView {
	
    private static final String CONTENT_TYPE = "text/csv; charset=UTF-8";
    private String fileName;
    private char fieldSeparator;
    
    public CsvView(final String fileName, char fieldSeparator){
        this.fileName = fileName;
        this.fieldSeparator = fieldSeparator;
        setContentType(CONTENT_TYPE);
    }
 
    @Override
    protected void renderMergedOutputModel(final Map model,
        final HttpServletRequest request, final HttpServletResponse response)
        throws Exception {
        
        // The file name serves both as the attachment name and as the model key selected below.
        response.setHeader( "Content-Disposition", new StringBuilder("attachment; filename=\"").append(fileName).append("\"").toString());
        response.setContentType(CONTENT_TYPE);
        response.setCharacterEncoding("UTF-8");
        
        PrintWriter printWriter = response.getWriter();
        printWriter.print( "\ufeff" );//byte order mark for UTF-8
        
        CSVWriter writer = new CSVWriter(printWriter, fieldSeparator);
        
        Set<Map.Entry<String, List<LinkedHashMap<String, Object>>>> set = model.entrySet();
        for(Map.Entry<String, List<LinkedHashMap<String, Object>>> entry : set){
        	String key = entry.getKey();
        	
        	// Model entries under any other key are ignored; without a matching key, only the byte
        	// order mark reaches the response.
        	if(fileName.equals(key)){
	        	List<LinkedHashMap<String, Object>> content = entry.getValue();
	        	int rowCount = 0;
	        	for(Map<String, Object> row : content){
	        		// Row 0 produces the header here and then, below, its own value line as well,
	        		// so no data row is lost.
	        		if(rowCount == 0){//first one is column heading
	        			String[] tokens = new String[row.size()];
	        			int i = 0;
	        			for (String cellName : row.keySet()) {
	        				tokens[i] = cellName;
	        				i++;
	        			}
	        			
	        			writer.writeNext(tokens);
	        		}
	        		
	    			// Cells follow each row's own key order, so rows must share the first row's
	    			// keys in the same order to line up under the header; null values become empty
	    			// cells.
	    			String[] tokens = new String[row.size()];
	    			int i = 0;
	    			for (String cellName : row.keySet()) {
	    				Object cellValue = row.get(cellName);
	    				if(cellValue != null){
	    					tokens[i] = cellValue.toString();
	    				}else{
	    					tokens[i] = "";
	    				}
	    				i++;
	    			}
	    			
	    			writer.writeNext(tokens);
	    			
	        		rowCount++;
	    		}
        	}
        }
        
        // Pushes buffered CSV output to the response writer; the writer is not closed here.
        writer.flush();
    }
}
