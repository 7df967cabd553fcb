/*
 * Supplies URL stream handlers: the "data" protocol gets an EmbeddedImageDataHandler, other
 * protocols go to the optional delegate, and null is returned when there is no delegate.
 */
package com.bravevex.jasper;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {
  private URLStreamHandlerFactory delegate;

  public CustomURLStreamHandlerFactory(URLStreamHandlerFactory delegate) {
    this.delegate = delegate;
  }

  public CustomURLStreamHandlerFactory() {
    this(null);
  }

  public URLStreamHandler createURLStreamHandler(String protocol) {
    if ("data".equals(protocol))
      return new EmbeddedImageDataHandler();
    else if (delegate != null)
      return(delegate.createURLStreamHandler(protocol));
    else
      return(null);
  }
}
