/*
 * Spring JasperReports view that renders a filled report as a DOCX document. The constructor sets
 * the word-processing content type and createExporter supplies the DOCX exporter.
 */
package com.bravevex.jasper;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;

import org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView;

public class OpJasperReportsDocxView extends AbstractJasperReportsSingleFormatView{

  public OpJasperReportsDocxView() {
    setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
  }

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView#createExporter()
   */
  @Override
  protected JRExporter createExporter() {
    return new JRDocxExporter();
  }

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView#useWriter()
   */
  @Override
  protected boolean useWriter() {
    // Returning false makes the base class write to the response's byte stream rather than a
    // character writer, since DOCX output is binary.
    return false;
  }
}
