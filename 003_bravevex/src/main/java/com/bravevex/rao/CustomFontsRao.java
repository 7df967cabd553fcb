/*
 * Declares how font files are saved from a stream, deleted, and located by file name, with
 * failures reported as RMsisException.
 */
package com.bravevex.rao;

import com.bravevex.exception.RMsisException;

import java.io.IOException;
import java.io.InputStream;

public interface CustomFontsRao {
	public void saveFontFile(InputStream uploadedInputStream, String fileName) throws RMsisException, IOException;
	public void deleteFontFile(String fileName) throws RMsisException;
	public String getFilePath(String fileName);
}
