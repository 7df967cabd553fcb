/*
 * Spring view that renders a Jasper report as RTF with JRRtfExporter, sending application/rtf and
 * writing through the response's character writer, since useWriter returns true.
 */
package com.bravevex.jasper;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;

import org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView;

public class OpJasperReportsRtfView extends AbstractJasperReportsSingleFormatView {

  public OpJasperReportsRtfView() {
    setContentType("application/rtf");
  }

  @Override
  protected JRExporter createExporter() {
    return new JRRtfExporter();
  }

  @Override
  protected boolean useWriter() {
    return true;
  }
}
