/*
 * URL stream handler that opens each URL given to it as a DataConnection built from that URL.
 */
package com.bravevex.jasper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class EmbeddedImageDataHandler extends URLStreamHandler {

  /* (non-Javadoc)
   * @see java.net.URLStreamHandler#openConnection(java.net.URL)
   */
  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    return new DataConnection(url);
  }
}
