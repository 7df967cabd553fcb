/*
 * Parses its data URL once, on the first connect(), then serves the decoded bytes from memory;
 * getInputStream and getContentType both call connect first.
 */
package com.bravevex.jasper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the content of a "data:" URL (data:[mediatype][;base64],data), e.g. an image embedded in rich text.
 */
public class DataConnection extends URLConnection {

  private byte[] data;
  private String contentType;

  public DataConnection(URL url) {
    super(url);
  }

  @Override
  public void connect() throws IOException {
    if (connected) {
      return;
    }
    String spec = url.toString();
    int comma = spec.indexOf(',');
    if (comma < 0) {
      throw new IOException("Invalid data URL");
    }
    // E.g. "data:image/png;base64,..." gives header "image/png;base64", so base64 is true and
    // cutting the 7 characters of ";base64" leaves "image/png".
    String header = spec.substring(spec.indexOf(':') + 1, comma);
    String payload = spec.substring(comma + 1);
    boolean base64 = header.endsWith(";base64");
    contentType = base64 ? header.substring(0, header.length() - 7) : header;
    if (contentType.isEmpty()) {
      contentType = "text/plain";
    }
    // Non-base64 payloads are percent-decoded and turned into UTF-8 bytes, whatever charset the
    // header names.
    data = base64 ? Base64.getMimeDecoder().decode(payload)
        : URLDecoder.decode(payload, "UTF-8").getBytes(StandardCharsets.UTF_8);
    connected = true;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    return new ByteArrayInputStream(data);
  }

  @Override
  public String getContentType() {
    try {
      connect();
    } catch (IOException e) {
      // A malformed URL yields null here instead of an exception.
      return null;
    }
    return contentType;
  }
}
