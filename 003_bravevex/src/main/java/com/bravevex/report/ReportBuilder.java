/*
 * Every element helper returns its jrxml fragment and, through use, field and param, records the
 * $F and $P names its expressions reference in usedFields and usedParams. generateReport therefore
 * builds the title, summary, details and footer bodies first, and only then writes the header,
 * subDatasets and declarations, merging the caller's declared fields and parameters with the
 * recorded ones. Positions follow a running y per band, mostly in steps of ROW, and band heights
 * come from the same steps. Recorded names and treeStyle stay in the instance after generateReport
 * returns.
 */
package com.bravevex.report;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the jrxml of an export report: heading and info, filters, a summary table of the rows and the details of
 * each row. The rows come as report parameters holding lists of maps; fields and parameters that the expressions
 * use but the caller did not declare are declared here.
 */
public class ReportBuilder {

    /**
     * Content width: the 595 page width minus the left and right margins of 20 written in the
     * header.
     */
    private static final int WIDTH = 555;
    /**
     * Height of one text row; most element heights and y steps are multiples of it.
     */
    private static final int ROW = 18;
    /**
     * Captures the name in $F{name}; only word characters match, so names with other characters
     * are not recorded.
     */
    private static final Pattern FIELD = Pattern.compile("\\$F\\{(\\w+)\\}");
    private static final Pattern PARAM = Pattern.compile("\\$P\\{(\\w+)\\}");
    /**
     * Subdataset that every mapList iterates, with String fields key and value; it is not among
     * the caller's datasets and gets declared from usedFields.
     */
    private static final String MAP_DATASET = "mapEntryDataset";
    /**
     * Class recorded for a name used inside a larger expression; field and param never let it
     * replace a more specific class.
     */
    private static final String OBJECT = "java.lang.Object";

    private final String reportName;
    private final String reportHeading;
    /**
     * Maps with "key" and "value" strings, one title row each.
     */
    private final List<Map> infoList;
    private final List<Map> reportParameters;
    /**
     * Caller's subdatasets: maps with "name" and optional "parameters" and "fields" lists of
     * name/class maps; declaredClass also reads them to find Date fields.
     */
    private final List<Map> datasets;
    private final String tableDataset;
    private final List<Map> tableFields;
    private final String tableDataParameter;
    private final String detailDataset;
    private final String detailDataField;
    private final List<Map> detailFields;
    private final Map detailListHeading;
    /**
     * Width of the key column in detail rows and map lists; values get WIDTH minus it.
     */
    private final int detailKeyWidth;
    private final String extraDetailHeader;
    private final String note;
    /**
     * Optional first title row; null leaves out both the row and its 24 units of height.
     */
    private String infoHeadingKey;
    private String infoHeadingValue;

    // dataset name ("" = the report) -> name -> class of the fields, and of the parameters, the expressions use
    private final Map<String, Map<String, String>> usedFields = new LinkedHashMap<String, Map<String, String>>();
    /**
     * Report-level parameter name to class; parameters are not tracked per dataset.
     */
    private final Map<String, String> usedParams = new LinkedHashMap<String, String>();
    /**
     * Set by table when a column has style "tree"; makes generateReport add the tree style and an
     * Integer level field to the main report.
     */
    private boolean treeStyle;

    public ReportBuilder(String reportName, String reportHeading, List infoList, List reportParameters, List datasets,
                         String tableDataset, List tableFields, String tableDataParameter, String detailDataset,
                         String detailDataField, List detailFields, Map detailListHeading, int detailKeyWidth,
                         String extraDetailHeader, String note) {
        // infoList, datasets, tableFields, detailFields and detailListHeading are later read
        // without null checks, while reportParameters may be null.
        this.reportName = reportName;
        this.reportHeading = reportHeading;
        this.infoList = infoList;
        this.reportParameters = reportParameters;
        this.datasets = datasets;
        this.tableDataset = tableDataset;
        this.tableFields = tableFields;
        this.tableDataParameter = tableDataParameter;
        this.detailDataset = detailDataset;
        this.detailDataField = detailDataField;
        this.detailFields = detailFields;
        this.detailListHeading = detailListHeading;
        this.detailKeyWidth = detailKeyWidth;
        this.extraDetailHeader = extraDetailHeader;
        this.note = note;
    }

    public void setInfoHeading(String key, String value) {
        // Takes effect only if called before generateReport; without it the title starts with the
        // info rows.
        this.infoHeadingKey = key;
        this.infoHeadingValue = value;
    }

    public String generateReport() {
        StringBuilder title = new StringBuilder();
        // The title stacks a 30-high heading plus a 4 gap (34), the optional info heading row (24)
        // and one ROW per info entry.
        int y = 0;
        title.append(staticText(0, y, WIDTH, 30, "reportHeading", reportHeading));
        y += 34;
        if (infoHeadingKey != null) {
            title.append(staticText(0, y, 120, 22, "heading", infoHeadingKey + ":"));
            title.append(textField("", 120, y, WIDTH - 120, 22, "heading", infoHeadingValue, null, null, null, null));
            y += 24;
        }
        for (Map info : infoList) {
            title.append(staticText(0, y, 120, ROW, "fieldKey", (String) info.get("key")));
            title.append(textField("", 120, y, WIDTH - 120, ROW, "fieldValue", (String) info.get("value"), null, null, null, null));
            y += ROW;
        }

        StringBuilder summary = new StringBuilder();
        y = 0;
        String filterMap = "$P{filterMap}";
        // Declared as a Map up front; the printWhen expression hides the Filters heading when the
        // map is null or empty.
        param(filterMap, "java.util.Map");
        summary.append(staticText(0, y, WIDTH, 22, "bgHeading", "Filters", filterMap + " != null && !" + filterMap + ".isEmpty()"));
        y += 22;
        summary.append(mapList("", y, filterMap));
        y += ROW;
        // Prints only when the filterFooter parameter is set; that parameter is recorded with
        // class Object.
        summary.append(textField("", 0, y, WIDTH, ROW, "fieldValue", "$P{filterFooter}", null, null, null, null,
                "$P{filterFooter} != null"));
        y += ROW + 6;
        if (extraDetailHeader != null) {
            param("$P{extraDetailMap}", "java.util.Map");
            summary.append(staticText(0, y, WIDTH, 22, "bgHeading", extraDetailHeader));
            y += 22;
            summary.append(mapList("", y, "$P{extraDetailMap}"));
            y += ROW + 6;
        }
        // A table takes two rows: its column header and one detail row, which repeats per record
        // when filled.
        summary.append(table("", y, tableDataset, "$P{" + tableDataParameter + "}", tableFields));
        y += 2 * ROW;
        if (note != null) {
            summary.append(staticText(0, y, WIDTH, ROW, "fieldValue", note));
            y += ROW;
        }
        // Elements use Float positioning, so this is the design height; rows that stretch push
        // later ones down when filled.
        int summaryHeight = y;

        StringBuilder details = new StringBuilder();
        details.append(staticText(0, 0, WIDTH, 22, "bgHeading", "Details"));
        StringBuilder item = new StringBuilder();
        // Each list item starts with a 22-high heading from detailListHeading's "field", with its
        // "anchor" as the anchor name expression.
        item.append(textField(detailDataset, 0, 0, WIDTH, 22, "bgBorderHeading", (String) detailListHeading.get("field"),
                null, null, null, (String) detailListHeading.get("anchor")));
        // Rows start at 22, under the heading; e.g. two simplefields give rows 36 and itemHeight
        // 58, so the band below is 26 + 58 = 84.
        int itemHeight = 22 + rows(detailDataset, 22, detailFields, item);
        details.append(list("", 0, 26, WIDTH, itemHeight, detailDataset, "$P{" + detailDataField + "}", item.toString()));

        StringBuilder footer = new StringBuilder();
        // $V{PAGE_NUMBER} matches neither FIELD nor PARAM, so nothing is recorded for it.
        footer.append(textField("", 0, 0, WIDTH, ROW, "fieldValue", "\"Page \" + $V{PAGE_NUMBER}", null, null, null, null));

        StringBuilder sb = new StringBuilder();
        // The header is written only now because the declarations below depend on everything
        // recorded while building the bodies.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
                .append("xsi:schemaLocation=\"http://jasperreports.sourceforge.net/jasperreports http://jasperreports.sourceforge.net/xsd/jasperreport.xsd\" ")
                .append("name=\"").append(reportName).append("\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" ")
                .append("rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\" whenResourceMissingType=\"Empty\">\n");
        sb.append("<property name=\"net.sf.jasperreports.awt.ignore.missing.font\" value=\"true\"/>\n");
        sb.append("<import value=\"java.text.SimpleDateFormat\"/>\n");
        for (String style : new String[] {ReportStyle.table_CH, ReportStyle.table_cell, ReportStyle.table_TD, ReportStyle.table_data,
                ReportStyle.right_table_data, ReportStyle.smallTableTD, ReportStyle.tableFieldLink, ReportStyle.bgHeading, ReportStyle.heading,
                ReportStyle.bgBorderHeading, ReportStyle.reportHeading, ReportStyle.fieldKey, ReportStyle.fieldValue, ReportStyle.detailFieldKey,
                ReportStyle.detailFieldValue, ReportStyle.detailFieldLink, ReportStyle.detailListHeader, ReportStyle.border}) {
            sb.append(style).append('\n');
        }
        if (treeStyle) {
            sb.append(ReportStyle.getTreeStyle()).append('\n');
            // Adds level to the main report's fields, so it must happen before the declarations
            // are written.
            field("", "level", "java.lang.Integer");
        }
        // Caller datasets in their order, then datasets only seen in usedFields such as
        // mapEntryDataset; "" is the main report and is skipped; a repeated name keeps the later
        // map.
        Map<String, Map> declared = new LinkedHashMap<String, Map>();
        for (Map dataset : datasets) {
            declared.put((String) dataset.get("name"), dataset);
        }
        for (String name : usedFields.keySet()) {
            if (!name.isEmpty() && !declared.containsKey(name)) {
                declared.put(name, new HashMap());
            }
        }
        for (Map.Entry<String, Map> dataset : declared.entrySet()) {
            sb.append("<subDataset name=\"").append(dataset.getKey()).append("\">\n");
            // Subdataset parameters come only from the caller, since use records parameters at
            // report level.
            appendDeclarations(sb, "parameter", (List<Map>) dataset.getValue().get("parameters"), null);
            appendDeclarations(sb, "field", (List<Map>) dataset.getValue().get("fields"), usedFields.get(dataset.getKey()));
            sb.append("</subDataset>\n");
        }
        appendDeclarations(sb, "parameter", reportParameters, usedParams);
        // Main report fields come only from recorded names; with none recorded this writes
        // nothing.
        appendDeclarations(sb, "field", null, usedFields.get(""));
        // Recomputes the title height from the same steps as above; e.g. an info heading and 3
        // info rows give 34 + 24 + 54 = 112.
        sb.append("<title><band height=\"").append(34 + (infoHeadingKey != null ? 24 : 0) + infoList.size() * ROW).append("\">").append(title).append("</band></title>\n");
        sb.append("<detail>\n<band height=\"").append(summaryHeight).append("\">").append(summary).append("</band>\n");
        sb.append("<band height=\"").append(26 + itemHeight).append("\">").append(details).append("</band>\n</detail>\n");
        sb.append("<pageFooter><band height=\"").append(ROW).append("\">").append(footer).append("</band></pageFooter>\n");
        sb.append("</jasperReport>\n");
        return sb.toString();
    }

    private void appendDeclarations(StringBuilder sb, String tag, List<Map> declared, Map<String, String> used) {
        // Recorded names go in first and declared ones overwrite them, so the caller's class wins;
        // e.g. used {a: Object} and declared a as String give a as String. Either source may be
        // null.
        Map<String, String> all = new LinkedHashMap<String, String>();
        if (used != null) {
            all.putAll(used);
        }
        if (declared != null) {
            for (Map d : declared) {
                all.put((String) d.get("name"), (String) d.get("class"));
            }
        }
        for (Map.Entry<String, String> e : all.entrySet()) {
            sb.append('<').append(tag).append(" name=\"").append(e.getKey()).append("\" class=\"").append(e.getValue()).append("\"/>\n");
        }
    }

    // the rows of the detail fields of one record of the dataset, appended to xml; returns their height
    private int rows(String dataset, int y, List<Map> fields, StringBuilder xml) {
        int start = y;
        // Value cells span the rest of WIDTH to the right of the key column.
        int valueWidth = WIDTH - detailKeyWidth;
        for (Map f : fields) {
            String type = (String) f.get("type");
            String name = (String) f.get("name");
            String field = (String) f.get("field");
            String link = (String) f.get("hyperlink");
            // Only hyperlinkType "Reference" gives a reference link; any other or missing value
            // gives LocalAnchor; without a hyperlink there is no link.
            String linkType = link == null ? null : ("Reference".equals(f.get("hyperlinkType")) ? "Reference" : "LocalAnchor");
            String style = f.get("style") != null ? (String) f.get("style") : "detailFieldValue";
            // One key/value row in a bordered frame, ROW high.
            if ("simplefield".equals(type)) {
                StringBuilder row = new StringBuilder(keyText(name));
                row.append(textField(dataset, detailKeyWidth, 0, valueWidth, ROW, style, field, (String) f.get("markup"), linkType, link, null));
                xml.append(frame(y, ROW, row.toString()));
                y += ROW;
            } else if ("listfield".equals(type) || "listheaderfield".equals(type)) {
                String listDataset = (String) f.get("listDataset");
                StringBuilder contents = new StringBuilder();
                int h = 0;
                if (f.get("listHeader") != null) {
                    contents.append(textField(listDataset, 0, 0, valueWidth, ROW, "detailListHeader", (String) f.get("listHeader"), null, null, null, null));
                    h = ROW;
                }
                contents.append(textField(listDataset, 0, h, valueWidth, ROW, style, (String) f.get("listField"), "html", linkType, link, null));
                String row = keyText(name) + list(dataset, detailKeyWidth, 0, valueWidth, h + ROW, listDataset, field, contents.toString());
                xml.append(frame(y, h + ROW, row));
                y += h + ROW;
            } else if ("customfield".equals(type)) {
                xml.append(mapList(dataset, y, field));
                y += ROW;
            } else if ("tablefield".equals(type)) {
                xml.append(staticText(0, y, WIDTH, ROW, "detailListHeader", name));
                xml.append(table(dataset, y + ROW, (String) f.get("listDataset"), field, (List<Map>) f.get("tableFields")));
                y += 3 * ROW;
            } else if ("listDetailsField".equals(type)) {
                String listDataset = (String) f.get("listDataset");
                StringBuilder contents = new StringBuilder();
                contents.append(textField(listDataset, 0, 0, WIDTH, ROW, "detailListHeader", (String) f.get("listField"), null, null, null, null));
                int h = ROW + rows(listDataset, ROW, (List<Map>) f.get("tableFields"), contents);
                xml.append(staticText(0, y, WIDTH, ROW, "bgBorderHeading", name));
                xml.append(list(dataset, 0, y + ROW, WIDTH, h, listDataset, field, contents.toString()));
                y += ROW + h;
            }
        }
        // Height used, y minus the starting offset; types matching no branch add nothing.
        return y - start;
    }

    private String keyText(String name) {
        // Placed at 0,0 inside its frame; RelativeToTallestObject stretches the key cell along
        // with a taller value.
        return "<staticText><reportElement positionType=\"Float\" stretchType=\"RelativeToTallestObject\" style=\"detailFieldKey\" x=\"0\" y=\"0\" width=\""
                + detailKeyWidth + "\" height=\"" + ROW + "\"/><text><![CDATA[" + name + "]]></text></staticText>";
    }

    private String frame(int y, int height, String contents) {
        // Bordered box over the full width at y; its contents are positioned relative to it.
        return "<frame><reportElement positionType=\"Float\" style=\"border\" x=\"0\" y=\"" + y + "\" width=\"" + WIDTH + "\" height=\""
                + height + "\"/>" + contents + "</frame>";
    }

    // key and value rows of a map (a parameter or a field of the dataset)
    private String mapList(String dataset, int y, String mapExpression) {
        // Values render as html; key and value are declared below as String fields of
        // mapEntryDataset.
        String contents = textField(MAP_DATASET, 0, 0, detailKeyWidth, ROW, "detailFieldKey", "$F{key}", null, null, null, null)
                + textField(MAP_DATASET, detailKeyWidth, 0, WIDTH - detailKeyWidth, ROW, "detailFieldValue", "$F{value}", "html", null, null, null);
        field(MAP_DATASET, "key", "java.lang.String");
        field(MAP_DATASET, "value", "java.lang.String");
        // The map expression is recorded as java.util.Map when it is a single $F or $P, else as
        // Object.
        use(dataset, mapExpression, "java.util.Map");
        return component(0, y, WIDTH, ROW, "<jr:list printOrder=\"Vertical\">" + datasetRun(MAP_DATASET,
                "new com.bravevex.report.JRMapDataSource(" + mapExpression + ")") + "<jr:listContents height=\"" + ROW + "\" width=\"" + WIDTH
                + "\">" + contents + "</jr:listContents></jr:list>");
    }

    private String list(String dataset, int x, int y, int width, int height, String listDataset, String listExpression, String contents) {
        // A list expression that is a single $F or $P is recorded as java.util.List in the
        // enclosing dataset.
        use(dataset, listExpression, "java.util.List");
        return component(x, y, width, height, "<jr:list printOrder=\"Vertical\">" + datasetRun(listDataset, collection(listExpression))
                + "<jr:listContents height=\"" + height + "\" width=\"" + width + "\">" + contents + "</jr:listContents></jr:list>");
    }

    private String table(String dataset, int y, String tableDataset, String listExpression, List<Map> columns) {
        use(dataset, listExpression, "java.util.List");
        StringBuilder sb = new StringBuilder("<jr:table>");
        sb.append(datasetRun(tableDataset, collection(listExpression)));
        for (Map c : columns) {
            // Width must be an Integer in the column map; a missing width throws
            // NullPointerException on unboxing.
            int width = (Integer) c.get("width");
            String link = (String) c.get("hyperlink");
            String style = c.get("style") != null ? (String) c.get("style") : "table_data";
            // A tree column also sets treeStyle and declares an Integer level field in the table's
            // dataset.
            if ("tree".equals(style)) {
                treeStyle = true;
                field(tableDataset, "level", "java.lang.Integer");
            }
            // A link starting with a double quote, a string literal, becomes LocalAnchor; any
            // other link is used as a Reference expression.
            sb.append("<jr:column width=\"").append(width).append("\"><jr:columnHeader style=\"table_CH\" height=\"").append(ROW).append("\">")
                    .append(staticText(0, 0, width, ROW, null, (String) c.get("name"))).append("</jr:columnHeader>")
                    .append("<jr:detailCell style=\"table_TD\" height=\"").append(ROW).append("\">")
                    .append(textField(tableDataset, 0, 0, width, ROW, style, (String) c.get("field"), null,
                            link == null ? null : (link.startsWith("\"") ? "LocalAnchor" : "Reference"), link, null))
                    .append("</jr:detailCell></jr:column>");
        }
        // Fixed two-row height: the header plus one detail row template.
        return component(0, y, WIDTH, 2 * ROW, sb.append("</jr:table>").toString());
    }

    private String collection(String expression) {
        // A null list gives an empty data source of zero records, so the list or table prints
        // nothing.
        return expression + " == null ? new JREmptyDataSource(0) : new net.sf.jasperreports.engine.data.JRMapCollectionDataSource(" + expression + ")";
    }

    private String datasetRun(String dataset, String dataSource) {
        return "<datasetRun subDataset=\"" + dataset + "\"><dataSourceExpression><![CDATA[" + dataSource + "]]></dataSourceExpression></datasetRun>";
    }

    private String component(int x, int y, int width, int height, String component) {
        // replaceFirst adds the components namespace and schema location to the first jr: tag
        // only, e.g. "<jr:list" becomes "<jr:list xmlns:jr=..."; nested jr: tags sit inside it,
        // and the xsi prefix is the one declared on the jasperReport root.
        return "<componentElement><reportElement positionType=\"Float\" x=\"" + x + "\" y=\"" + y + "\" width=\"" + width + "\" height=\""
                + height + "\"/>" + component.replaceFirst("<jr:(\\w+)", "<jr:$1 xmlns:jr=\"http://jasperreports.sourceforge.net/jasperreports/components\" "
                + "xsi:schemaLocation=\"http://jasperreports.sourceforge.net/jasperreports/components "
                + "http://jasperreports.sourceforge.net/xsd/components.xsd\"") + "</componentElement>";
    }

    private String staticText(int x, int y, int width, int height, String style, String text) {
        return staticText(x, y, width, height, style, text, null);
    }

    private String staticText(int x, int y, int width, int height, String style, String text, String printWhen) {
        // A null style omits the attribute; a printWhen, if given, goes inside reportElement.
        return "<staticText><reportElement positionType=\"Float\"" + (style != null ? " style=\"" + style + "\"" : "") + " x=\"" + x + "\" y=\"" + y
                + "\" width=\"" + width + "\" height=\"" + height + "\">" + (printWhen != null ? "<printWhenExpression><![CDATA[" + printWhen
                + "]]></printWhenExpression>" : "") + "</reportElement><text><![CDATA[" + text + "]]></text></staticText>";
    }

    private String textField(String dataset, int x, int y, int width, int height, String style, String expression, String markup,
                             String linkType, String link, String anchor) {
        return textField(dataset, x, y, width, height, style, expression, markup, linkType, link, anchor, null);
    }

    private String textField(String dataset, int x, int y, int width, int height, String style, String expression, String markup,
                             String linkType, String link, String anchor, String printWhen) {
        // All four expressions are recorded as Object unless already known more specifically; null
        // ones are skipped.
        use(dataset, expression, null);
        use(dataset, link, null);
        use(dataset, anchor, null);
        use(dataset, printWhen, null);
        // expression must not be null here, since the matcher needs it.
        Matcher m = FIELD.matcher(expression);
        // The date pattern applies only when the whole expression is one $F whose caller-declared
        // class is java.util.Date; names only recorded by use do not count.
        boolean date = m.matches() && "java.util.Date".equals(declaredClass(dataset, m.group(1)));
        // isBlankWhenNull prints nothing for null values; the hyperlink expression element written
        // matches the link type.
        return "<textField textAdjust=\"StretchHeight\" isBlankWhenNull=\"true\"" + (date ? " pattern=\"dd MMM yyyy\"" : "")
                + (linkType != null ? " hyperlinkType=\"" + linkType + "\"" : "") + "><reportElement positionType=\"Float\" style=\"" + style
                + "\" x=\"" + x + "\" y=\"" + y + "\" width=\"" + width + "\" height=\"" + height + "\">"
                + (printWhen != null ? "<printWhenExpression><![CDATA[" + printWhen + "]]></printWhenExpression>" : "") + "</reportElement>"
                + (markup != null ? "<textElement markup=\"" + markup + "\"/>" : "")
                + "<textFieldExpression><![CDATA[" + expression + "]]></textFieldExpression>"
                + (anchor != null ? "<anchorNameExpression><![CDATA[" + anchor + "]]></anchorNameExpression>" : "")
                + ("Reference".equals(linkType) ? "<hyperlinkReferenceExpression><![CDATA[" + link + "]]></hyperlinkReferenceExpression>" : "")
                + ("LocalAnchor".equals(linkType) ? "<hyperlinkAnchorExpression><![CDATA[" + link + "]]></hyperlinkAnchorExpression>" : "")
                + "</textField>";
    }

    private String declaredClass(String dataset, String field) {
        // Searches only the caller's datasets by name, so the main report "" finds nothing unless
        // a dataset has that name; returns null when absent.
        for (Map d : datasets) {
            if (dataset.equals(d.get("name")) && d.get("fields") != null) {
                for (Map f : (List<Map>) d.get("fields")) {
                    if (field.equals(f.get("name"))) {
                        return (String) f.get("class");
                    }
                }
            }
        }
        return null;
    }

    // records the fields ($F) and parameters ($P) an expression of the dataset uses; cls is the class a whole-field expression needs
    private void use(String dataset, String expression, String cls) {
        if (expression == null) {
            return;
        }
        Matcher m = FIELD.matcher(expression);
        // E.g. "$F{a} + $F{b}" records both as Object even with a cls, while "$F{items}" with cls
        // java.util.List records items as List.
        while (m.find()) {
            field(dataset, m.group(1), m.group().equals(expression) && cls != null ? cls : OBJECT);
        }
        m = PARAM.matcher(expression);
        // Parameters are recorded at report level whatever the dataset.
        while (m.find()) {
            param(m.group(), m.group().equals(expression) && cls != null ? cls : OBJECT);
        }
    }

    private void field(String dataset, String name, String cls) {
        Map<String, String> fields = usedFields.get(dataset);
        if (fields == null) {
            fields = new LinkedHashMap<String, String>();
            usedFields.put(dataset, fields);
        }
        // A specific class replaces any earlier entry, the last one winning; Object only fills a
        // name not yet recorded.
        if (!cls.equals(OBJECT) || !fields.containsKey(name)) {
            fields.put(name, cls);
        }
    }

    private void param(String expression, String cls) {
        // Takes the name from the first $P{...} in the expression; an expression without one
        // records nothing.
        Matcher m = PARAM.matcher(expression);
        if (m.find() && (!cls.equals(OBJECT) || !usedParams.containsKey(m.group(1)))) {
            usedParams.put(m.group(1), cls);
        }
    }
}
