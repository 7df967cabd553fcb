/*
 * Converts HTML fragments to plain text, either by ordered regex rewrites or by a parser, and
 * prepares rich text for CSV export. formatRichText combines these: it keeps or strips markup,
 * unescapes HTML entities, and can remove raw line breaks by turning them into <br/> or spaces.
 */
package com.bravevex.utils;

import com.bravevex.rmsis.util.HtmlToText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang.StringEscapeUtils;

public class HTMLUtils {
	
	private HTMLUtils(){
		
	}
	
	/**
	 * Order matters: list, line-break and div tags become CRLFs and "    * " bullets before the
	 * final catch-all strips every other tag. So "<ul><li>a</li><li>b</li></ul>" gives "\r\n    *
	 * a\r\n    * b\r\n". Only &nbsp; is decoded here.
	 */
	public static String convertHTMLToPlainText(Object obj) {
		if(obj != null){
			String html = obj.toString();
			
			html = html.replaceAll("</?span.*?>", "");
			html = html.replaceAll("<br/?>", "\r\n");
			html = html.replaceAll("<li.*?>", "\r\n    * ");
			html = html.replaceAll("</li>", "");
			html = html.replaceAll("<[o,u]l.*?>", "");
			html = html.replaceAll("</[o,u]l>", "\r\n");
			html = html.replaceAll("<div.*?>", "\r\n");
			html = html.replaceAll("</div>", "");
			html = html.replaceAll("&nbsp;", " ");
			html = html.replaceAll("<.*?>", "");
			html = html.replaceAll("</.*?>", "");
			
			return html;
		}
		else{
			return "";
		}
	}
	
	/**
	 * Null or empty input, or an IOException from parsing, gives null.
	 */
	public static String getHTMLToPlainText(String html){
		if(html != null && !html.isEmpty()){
			StringReader stringReader = new StringReader(html);
			HtmlToText htmlToText = new HtmlToText();
			
			try {
				htmlToText.parse(stringReader);
			} catch (IOException e) {
				return null;
			}
			
			stringReader.close();
			return htmlToText.getText();
		}
		
		return null;
	}
	
	/**
	 * obj must be a String. Retained output only unescapes entities, while plain output strips
	 * tags first.
	 */
	public static String formatRichText(Object obj, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV){
		if(obj != null){
			String str = (String) obj;
			
	        if(isRetainRichTextOutputInCSV){
	        	// convert entities
	        	str = StringEscapeUtils.unescapeHtml(str);
	        	if(isRemoveCRLFFromCSV){
	        		return nlToBr(str, false);
	        	}
	        	else{
	        		return str;
	        	}
	        }
	        else{
	        	if(isRemoveCRLFFromCSV){
	        		return removeCRLFForCSV(StringEscapeUtils.unescapeHtml(convertHTMLToPlainText(str)));
	        	}
	        	else{
	        		return StringEscapeUtils.unescapeHtml(convertHTMLToPlainText(str));
	        	}
	        }
		}
		
		return null;
	}
	
	
	/**
	 * Joins lines with "<br/>", so "a\r\nb" gives "a<br/>b"; a trailing line break disappears.
	 * Null gives "".
	 */
	public static String nlToBr(final String str, final boolean convertWhiteSpace) {
		if (str == null) {
		    return "";
		}
		String  sanitized = str;
		try {
		    StringBuilder sb = new StringBuilder();  
		      BufferedReader reader = new BufferedReader(new StringReader(str));  
		        boolean firstLine = true;  
		        String line = reader.readLine();  
		        while(line != null){  
		            if(!firstLine){  
		              sb.append("<br/>");  
		            }else{  
		              firstLine = false;  
		            }  
		            sb.append(line);  
		          
		          line = reader.readLine();  
		        }  
		        sanitized = sb.toString();
		        if (convertWhiteSpace) {
		            sanitized = sanitized.replaceAll(" ", "&nbsp;");
		          }
		} catch (IOException ignore) {  
		//This should never happen  
		}
		return sanitized;
		
	}
	
	/**
	 * CRLF is tried first in the alternation, so it becomes one space rather than two.
	 */
	private static  String removeCRLFForCSV(Object obj) {
		if(obj != null){
			return obj.toString().replaceAll("\\r\\n|\\r|\\n", " ");
		}
		else{
			return "";
		}
	}
}
