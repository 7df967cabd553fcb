/*
 * Spring multi-format JasperReports view that selects one of eight single-format views by the
 * format name in the model, including the local DOCX, RTF, XML, XLSX and HTML views. Before
 * delegating to the base renderer, it sets an attachment Content-Disposition whose file name comes
 * from the model's "fileName" entry, or from the report name, with the format appended as the
 * extension.
 */
package com.bravevex.jasper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsView;
import org.springframework.web.servlet.view.jasperreports.JasperReportsCsvView;
import org.springframework.web.servlet.view.jasperreports.JasperReportsMultiFormatView;
import org.springframework.web.servlet.view.jasperreports.JasperReportsPdfView;
import org.springframework.web.servlet.view.jasperreports.JasperReportsXlsView;

public class OpJasperReportsMultiFormatView extends JasperReportsMultiFormatView {

  /**
   * Create a new {@code OpJasperReportsMultiFormatView}, configuring the
   * map of format names vs. implementation class.
   */
  public OpJasperReportsMultiFormatView() {
    // setFormatMappings installs this map in place of the base class's defaults, so only these
    // eight keys are accepted.
    Map<String, Class<? extends AbstractJasperReportsView>> formatMappings = new HashMap<String, Class<? extends AbstractJasperReportsView>>();
    formatMappings.put("csv", JasperReportsCsvView.class);
    formatMappings.put("html", OpJasperReportsHtmlView.class);
    formatMappings.put("pdf", JasperReportsPdfView.class);
    formatMappings.put("xls", JasperReportsXlsView.class);
    formatMappings.put("docx", OpJasperReportsDocxView.class);
    formatMappings.put("rtf", OpJasperReportsRtfView.class);
    formatMappings.put("xml", OpJasperReportsXmlView.class);
    formatMappings.put("xlsx", OpJasperReportsXlsxView.class);
    setFormatMappings(formatMappings);
  }

  /* (non-Javadoc)
   * @see org.springframework.web.servlet.view.jasperreports.JasperReportsMultiFormatView#renderReport(net.sf.jasperreports.engine.JasperPrint, java.util.Map, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void renderReport(JasperPrint populatedReport,
      Map model, HttpServletResponse response) throws Exception {
    // This Properties object belongs to the view, so the entry written below stays for later
    // renders until another render with the same format overwrites it.
    Properties contentDispositions = getContentDispositionMappings();
    String format = (String) model.get("format");
    String fileName = (String) model.get("fileName");
    if(fileName == null){
      fileName = populatedReport.getName();
    }
    // For example, fileName "summary" with format "pdf" becomes "summary.pdf", giving "attachment;
    // filename=summary.pdf". A missing format makes the key null, and Properties.setProperty
    // throws NullPointerException.
    fileName += "." + format;
    contentDispositions.setProperty(format, "attachment; filename=" + fileName);
    super.renderReport(populatedReport, model, response);
  }
}
