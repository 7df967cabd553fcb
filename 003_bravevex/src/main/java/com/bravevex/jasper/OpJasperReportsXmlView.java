/*
 * Spring JasperReports view that exports a filled report with the JasperReports XML exporter and
 * serves it as application/xml.
 */
package com.bravevex.jasper;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;

import org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView;

public class OpJasperReportsXmlView extends AbstractJasperReportsSingleFormatView {

  public OpJasperReportsXmlView() {
    setContentType("application/xml");
  }

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView#createExporter()
   */
  @Override
  protected JRExporter createExporter() {
    return new JRXmlExporter();
  }

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView#useWriter()
   */
  @Override
  protected boolean useWriter() {
    // Returning false makes the base class hand the exporter the response's byte stream instead of
    // a character writer.
    return false;
  }
}
