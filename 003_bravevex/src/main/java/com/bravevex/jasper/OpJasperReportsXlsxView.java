/*
 * Spring JasperReports view that renders a filled report as an XLSX workbook. The constructor sets
 * the spreadsheet content type and createExporter supplies the XLSX exporter.
 */
package com.bravevex.jasper;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

import org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView;

public class OpJasperReportsXlsxView extends AbstractJasperReportsSingleFormatView{

  public OpJasperReportsXlsxView() {
    setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
  }

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView#createExporter()
   */
  @Override
  protected JRExporter createExporter() {
    return new JRXlsxExporter();
  }

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView#useWriter()
   */
  @Override
  protected boolean useWriter() {
    // Returning false sends the output through the response's byte stream, which the binary XLSX
    // package needs.
    return false;
  }
}
