/*
 * Spring view that renders a Jasper report as HTML with HtmlExporter, sending text/html and
 * writing through the response's character writer, since useWriter returns true.
 */
package com.bravevex.jasper;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.HtmlExporter;

import org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView;

public class OpJasperReportsHtmlView extends AbstractJasperReportsSingleFormatView {

  public OpJasperReportsHtmlView() {
    setContentType("text/html");
  }

  @Override
  protected JRExporter createExporter() {
    return new HtmlExporter();
  }

  @Override
  protected boolean useWriter() {
    return true;
  }
}
