/*
 * Keeps uploaded font files in a fontFiles folder under the servlet context's rmsisHome directory.
 * Save creates the folder if it is missing. Save and delete first check the name with
 * resolveFontFile.
 */
package com.bravevex.rao.impl;

import com.bravevex.exception.RMsisException;
import com.bravevex.rao.CustomFontsRao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Repository;

@Repository("customFontsRao")
public class CustomFontsRaoImpl implements CustomFontsRao {
	private final String rmsisHome;

	public CustomFontsRaoImpl(final ServletContext context) {
		// The trailing slash lets getFilePath append a bare file name directly.
		this.rmsisHome = context.getInitParameter("rmsisHome") + "/fontFiles/";
	}

	@Override
	public void saveFontFile(InputStream uploadedInputStream, String fileName) throws RMsisException {
		final Path fontsDirectory = Paths.get(this.rmsisHome);
		if (!Files.exists(fontsDirectory)) {
			try {
				Files.createDirectories(fontsDirectory);
			} catch (IOException e) {
				throw new RMsisException("Error creating the fonts directory: " + e);
			}
		}
		final Path filePath = resolveFontFile(fontsDirectory, fileName);
		try {
			// A file with the same name is overwritten. The stream is read to its end but not
			// closed here.
			Files.copy(uploadedInputStream, filePath, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RMsisException("Error saving " + fileName + " font file: " + e);

		}

	}

	@Override
	public String getFilePath(String fileName) {
		return this.rmsisHome + fileName;
	}

	@Override
	public void deleteFontFile(String fileName) throws RMsisException {
        final Path filePath = resolveFontFile(Paths.get(this.rmsisHome), fileName);
        try {
			// A missing file is not an error, so repeated deletes succeed.
			Files.deleteIfExists(filePath);
		} catch (IOException e) {
            throw new RMsisException("Font File " + fileName +" could not be deleted : "+e);
		}
	}

	private Path resolveFontFile(Path fontsDirectory, String fileName) throws RMsisException {
		final Path base = fontsDirectory.toAbsolutePath().normalize();
		// With base /home/fontFiles, '../x.ttf' normalizes to /home/x.ttf and fails startsWith. An
		// empty name or '.' resolves to base itself and fails the equals test.
		final Path filePath = base.resolve(fileName).normalize();
		if (!filePath.startsWith(base) || filePath.equals(base)) {
			throw new RMsisException("Invalid font file name: " + fileName);
		}
		return filePath;
	}
}
