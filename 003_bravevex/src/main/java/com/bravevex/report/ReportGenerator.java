/*
 * Builds seven report template files from hard-coded descriptions and writes each one under
 * src/main/webapp/WEB-INF/reports. Each generate...Report method fills parallel arrays (info rows,
 * report parameters, dataset names with their fields and parameters, and summary-table columns)
 * and a list of detail-field maps. It then passes them all to generateReport. generateReport turns
 * the arrays into lists of string-keyed maps, hands everything positionally to ReportBuilder, and
 * writes the text returned by builder.generateReport() to the named file. The $F{...} and $P{...}
 * strings are never evaluated here; they are copied into the maps as plain text.
 */
package com.bravevex.report;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state: every member is a static method, and each report is rebuilt from literals on
 * every run.
 */
public class ReportGenerator {
    /**
     * Runs the seven builders in a fixed order, each writing a different file name, so their order
     * does not matter. A failure while writing one file is caught inside generateReport and the
     * next builder still runs. An exception thrown earlier, such as from a malformed array or from
     * constructing ReportBuilder, is not caught and ends main before the remaining reports are
     * built.
     */
    public static void main(String[] args) {
		generateUnplannedReport();
		generatePlannedReport();
		generateReleaseReport();
		generateArtifactReport();
		generateTraceabilityReport();
		generateTestCaseReport();
		generateTestRunReport();
    }

    /**
     * Turns each column row into a map keyed name, field, width, hyperlink and style, kept in row
     * order. Every row needs at least five entries; a shorter row throws
     * ArrayIndexOutOfBoundsException. Null hyperlink or style entries are stored as null values.
     * An empty array yields an empty list. The same helper serves the top-level summary table and
     * the tables nested inside detail fields.
     */
    private static List getTableFields(String[][] tableFieldArray) {
        List<Map<String, Object>> tableFields = new ArrayList<Map<String, Object>>();
        for(String[] tableFieldRow : tableFieldArray) {
                Map<String, Object> tableField = new HashMap<String, Object>();
                tableField.put("name", tableFieldRow[0]);
                tableField.put("field", tableFieldRow[1]);
                // The width text must be a decimal integer: "90" becomes Integer 90, while "abc"
                // or null throws NumberFormatException, which nothing here catches.
                tableField.put("width", Integer.valueOf(tableFieldRow[2]));
                tableField.put("hyperlink", tableFieldRow[3]);
                tableField.put("style", tableFieldRow[4]);
                tableFields.add(tableField);
        }
        return tableFields;
    }

    /**
     * Every shorter overload forwards to the eleven-argument form and fills the slots it omits
     * with null; only that form builds the map. This one leaves everything but name, field and
     * type null.
     */
    private static Map detailField(String name, String field, String type) {
        return detailField(name, field, type, null, null, null, null, null, null, null, null);
    }

    /**
     * The fourth String goes into markup, not hyperlink. For example, detailField("Description",
     * "$F{description}", "simplefield", "html") yields markup "html" with hyperlink null. A caller
     * who wants a link must use the nine-argument form instead.
     */
    private static Map detailField(String name, String field, String type, String markup) {
        return detailField(name, field, type, null, null, null, null, null, null, null, markup);
    }

    /**
     * Argument order after type is hyperLink, hyperLinkType, listHeader, listDataset, listField,
     * style; tableFields and markup are left null. Callers in this class use it for list fields,
     * for linked simple fields and for comment lists with a header.
     */
    private static Map detailField(String name, String field, String type, String hyperLink, String hyperLinkType,
                    String listHeader, String listDataset, String listField, String style) {
        return detailField(name, field, type, hyperLink, hyperLinkType, listHeader, listDataset, listField, style, null, null);
    }

    /**
     * Adds a nested field list. In this class it carries table columns from getTableFields for
     * "tablefield" entries, and the step field maps for the "listDetailsField" entry.
     */
    private static Map detailField(String name, String field, String type, String hyperLink, String hyperLinkType,
                    String listHeader, String listDataset, String listField, String style, List tableFields) {
        return detailField(name, field, type, hyperLink, hyperLinkType, listHeader, listDataset, listField, style, tableFields, null);
    }

    /**
     * Puts all eleven keys even when the value is null, so every detail-field map has the same key
     * set whichever overload built it.
     */
    private static Map detailField(String name, String field, String type, String hyperLink, String hyperLinkType,
                    String listHeader, String listDataset, String listField, String style, List tableFields, String markup) {
        Map<String, Object> detailField = new HashMap<String, Object>();
        detailField.put("name", name);
        detailField.put("field", field);
        detailField.put("type", type);
        detailField.put("hyperlink", hyperLink);
        detailField.put("hyperlinkType", hyperLinkType);
        detailField.put("listHeader", listHeader);
        detailField.put("listDataset", listDataset);
        detailField.put("listField", listField);
        detailField.put("style", style);
        detailField.put("tableFields", tableFields);
        detailField.put("markup", markup);

        return detailField;
    }

    /**
     * Parameters are grouped by role but handed to ReportBuilder in a different order, so changes
     * must follow the constructor call below rather than this signature. datasetFields needs at
     * least as many entries as datasetNames. datasetParams may be null, but if present it needs
     * the same length. extraDetailHeader and note may be null; only the test run report sets them.
     */
    private static void generateReport(String reportName,
                                String reportHeading,
                                String fileName,
                                String[][] infoArray,
                                String[][] reportParams,
                                String[] datasetNames,
                                String[][][] datasetFields,
                                String[][][] datasetParams,
                                String[][] tableFieldArray,
                                int detailKeyWidth,
                                List detailFields,
                                String detailDataset,
                                String detailDataField,
                                Map detailListHeading,
                                String tableDataset,
                                String tableDataParameter,
                                String infoHeadingKey,
                                String infoHeadingValue,
                                String extraDetailHeader,
                                String note) {
        // Each info row becomes a key/value map, and only its first two entries are read. The
        // value is report expression text, such as the date-formatting snippet, not a computed
        // value.
        List<Map<String, String>> infoList = new ArrayList<Map<String, String>>();
        for(String[] infoRow : infoArray) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("key", infoRow[0]);
            info.put("value", infoRow[1]);
            infoList.add(info);
        }
        // Report parameters keep only a name and a Java class name, for example requirementList
        // with java.util.List.
        List<Map<String, String>> reportParameters = new ArrayList<Map<String, String>>();
        for(String[] reportParam : reportParams) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("name", reportParam[0]);
            param.put("class", reportParam[1]);
            reportParameters.add(param);
        }

        // Index i ties datasetNames[i] to datasetFields[i] and datasetParams[i], so the three
        // arrays must list datasets in the same order. In the unplanned report, i = 1 pairs
        // commentListDataset with its text/owner/createdAt fields and with
        // commentListDataset_MAX_COUNT.
        List<Map<String, Object>> datasets = new ArrayList<Map<String, Object>>();
        for(int i=0;i<datasetNames.length;i++) {
            Map<String, Object> dataset = new HashMap<String, Object>();
            dataset.put("name", datasetNames[i]);

            List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
            // A null entry for one dataset gives it an empty field list instead of failing. The
            // outer array itself must not be null, and it must not be shorter than datasetNames.
            if(datasetFields[i] != null) {
                for(int j=0;j<datasetFields[i].length;j++) {
                    Map<String, String> field = new HashMap<String, String>();
                    field.put("name", datasetFields[i][j][0]);
                    field.put("class", datasetFields[i][j][1]);
                    fields.add(field);
                }
            }
            dataset.put("fields", fields);

            List<Map<String, String>> params = new ArrayList<Map<String, String>>();
            // Both a null datasetParams array (as the release report passes) and a null slot
            // (index 0 in the other reports) produce an empty list. The "parameters" key is set
            // either way, so every dataset map carries name, fields and parameters.
            if(datasetParams != null && datasetParams[i] != null) {
                for(int j=0;j<datasetParams[i].length;j++) {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("name", datasetParams[i][j][0]);
                    param.put("class", datasetParams[i][j][1]);
                    params.add(param);
                }
            }
            dataset.put("parameters", params);
            datasets.add(dataset);
        }

        // Summary-table columns; the nested tables used in detail fields are converted separately
        // by their callers.
        List tableFields = getTableFields(tableFieldArray);

        // Arguments are positional and must stay in the constructor's order. Note that
        // tableDataset, tableFields and tableDataParameter come before the detail arguments here,
        // unlike in this method's own parameter list.
        ReportBuilder builder = new ReportBuilder(
            reportName,
            reportHeading,
            infoList,
            reportParameters,
            datasets,
            tableDataset,
            tableFields,
            tableDataParameter,
            detailDataset,
            detailDataField,
            detailFields,
            detailListHeading,
            detailKeyWidth,
            extraDetailHeader,
            note
        );
        // Called after construction and before generateReport, so the heading is in place when the
        // text is produced. Every report here uses the key "Project" with the value $P{project}.
        builder.setInfoHeading(infoHeadingKey, infoHeadingValue);
        try {
                // The relative path resolves against the JVM working directory, so the program has
                // to run from the directory that contains src. If the reports directory does not
                // exist, FileWriter throws FileNotFoundException, which is caught below.
                File file = new File("src/main/webapp/WEB-INF/reports/" + fileName);                
                // FileWriter without an append flag truncates any existing file, so each run
                // replaces the previous template. It encodes with the platform default charset.
                Writer output = new BufferedWriter(new FileWriter(file));
                output.write(builder.generateReport());
                output.close();            
        }catch(Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Unplanned requirements report: six datasets, one main requirement dataset and five element
     * datasets for the requirement's list fields. Its summary table links each row to a detailed
     * section per requirement.
     */
    private static void generateUnplannedReport() {
        // The "Generated On" value is Java source text with escaped quotes, so the date is not
        // taken when this generator runs. The same two info rows are repeated in every report.
        String[][] infoArray = {
            {"Organization", "$P{orgName}"},
            {"Generated On", "(new SimpleDateFormat(\"dd MMM yyyy\")).format(new Date())"}
        };
        // requirementList must match both detailDataField and tableDataParameter below, because
        // those refer to this parameter by name.
        String[][] reportParams = {
            {"requirementList", "java.util.List"},
            {"orgName", "java.lang.String"},
            {"project", "java.lang.String"},
            {"filterMap", "java.util.Map"},
            {"filterFooter", "java.lang.String"}
        };
        String[] datasetNames = {
            "unplannedRequirementsDataset",
            "commentListDataset",
            "attachmentListDataset",
            "categoryListDataset",
            "internalSourceListDataset",
            "externalSourceListDataset"
        };
        String[][][] datasetFields = {
            //unplannedRequirementsDataset
            {
            {"id", "java.lang.Long"},
            {"fullRequirementKey", "java.lang.String"},
            {"text", "java.lang.String"},
            {"htmlText", "java.lang.String"},
            {"description", "java.lang.String"},
            {"categories", "java.util.List"},
            {"size", "java.lang.String"},
            {"estimatedEffort", "java.lang.String"},
            {"internalSources", "java.util.List"},
            {"externalSources", "java.util.List"},
            {"priority", "java.lang.String"},
            {"feasibility", "java.lang.String"},
            {"technicalRisk", "java.lang.String"},
            {"criticality", "java.lang.String"},
            {"owner", "java.lang.String"},
            {"noOfAttachment", "java.lang.Integer"},
            {"createdAt", "java.util.Date"},
            {"requirementStatus", "java.lang.String"},
            {"attachments", "java.util.List"},
            {"comments", "java.util.List"},
            {"customFieldMap", "java.util.Map"},
            },
            //commentListDataset
            {
            {"text", "java.lang.String"},
            {"owner", "java.lang.String"},
            {"createdAt", "java.util.Date"},
            },
            //attachmentListDataset
            {
            {"fileName", "java.lang.String"},
            {"fullUrl", "java.lang.String"},
            },
            //categoryListDataset
            {
            {"name", "java.lang.String"},
            },
            //internalSourceListDataset
            {
            {"username", "java.lang.String"},
            },
            //externalSourceListDataset
            {
            {"name", "java.lang.String"},
            }            
        };
        // Six slots, one per dataset name. Slot 0 stays null, so the main dataset gets an empty
        // parameter list. Each other slot holds a single "<dataset>_MAX_COUNT" Integer parameter
        // whose prefix matches the dataset at the same index.
        String[][][] datasetParams = new String[6][][];
        datasetParams[1] = new String[][] {{"commentListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[2] = new String[][] {{"attachmentListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[3] = new String[][] {{"categoryListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[4] = new String[][] {{"internalSourceListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[5] = new String[][] {{"externalSourceListDataset_MAX_COUNT", "java.lang.Integer"},};

        // Widths 90 + 345 + 120 add to 555, the same total as the attachment table below. Every
        // table in this class adds to 555, so widening one column means narrowing another. The Id
        // link text "requirement_" + $F{id} is the same as the anchor in detailListHeading.
        String[][] tableFieldArray = {
            {"Id", "$F{fullRequirementKey}", "90", "\"requirement_\" + $F{id}", "tableFieldLink"},
            {"Requirement Summary", "$F{text}", "345", null, null},
            {"Created By", "$F{owner}", "120", null, null}
        };
        // A single 555-wide column whose file name links to its fullUrl; both fields are declared
        // in attachmentListDataset.
        String[][] attachmentTableFieldArray = {
            {"Attachments", "$F{fileName}", "555", "$F{fullUrl}", "tableFieldLink"},
        };
		String detailDataset = "unplannedRequirementsDataset";
		String detailDataField = "requirementList";
		List detailFields = new ArrayList();
		detailFields.add(detailField("Id", "$F{fullRequirementKey}", "simplefield"));
		// Uses the four-argument overload, so "html" lands in markup. It shows htmlText rather
		// than the plain text field used for the heading.
		detailFields.add(detailField("Requirement Summary", "$F{htmlText}", "simplefield", "html"));
		detailFields.add(detailField("Description", "$F{description}", "simplefield", "html"));
		// A list field names the element dataset in listDataset and an expression over that
		// dataset's fields in listField. $F{name} works here only because categoryListDataset
		// declares name, so both must change together.
		detailFields.add(detailField("Categories", "$F{categories}", "listfield", null, null, null, "categoryListDataset", "$F{name}", null));
		detailFields.add(detailField("Size", "$F{size}", "simplefield"));
		detailFields.add(detailField("Estimated Effort", "$F{estimatedEffort}", "simplefield"));
		detailFields.add(detailField("Internal Sources", "$F{internalSources}", "listfield", null, null, null, "internalSourceListDataset", "$F{username}", null));
		detailFields.add(detailField("External Sources", "$F{externalSources}", "listfield", null, null, null, "externalSourceListDataset", "$F{name}", null));
		detailFields.add(detailField("Status", "$F{requirementStatus}", "simplefield"));
		detailFields.add(detailField("Priority", "$F{priority}", "simplefield"));
		detailFields.add(detailField("Criticality", "$F{criticality}", "simplefield"));
		detailFields.add(detailField("Technical Risk", "$F{technicalRisk}", "simplefield"));
		detailFields.add(detailField("Feasibility", "$F{feasibility}", "simplefield"));
		detailFields.add(detailField("Reporter", "$F{owner}", "simplefield"));
		detailFields.add(detailField("Number Of Attachments", "$F{noOfAttachment}", "simplefield"));		
		detailFields.add(detailField("Created On", "$F{createdAt}", "simplefield"));
		// Comment entries use a listHeader expression built from owner and createdAt, both
		// declared in commentListDataset. For owner "x" it gives text like x [dd MMM yyyy] :, with
		// $F{text} as the list value.
		detailFields.add(detailField("Comments", "$F{comments}", "listheaderfield", null, null, "$F{owner} + \" [\" + (new SimpleDateFormat(\"dd MMM yyyy\")).format($F{createdAt}) + \"] :\"", "commentListDataset", "$F{text}", null));
		// Custom fields are passed as the whole customFieldMap with type "customfield" and no
		// extra settings.
		detailFields.add(detailField("CustomField", "$F{customFieldMap}", "customfield"));
		// A table field sets listField to null and supplies columns through the ten-argument
		// overload. Its column expressions (fileName, fullUrl) must be fields of
		// attachmentListDataset.
		detailFields.add(detailField("Attachments", "$F{attachments}", "tablefield", null, null, null, "attachmentListDataset", null, null, getTableFields(attachmentTableFieldArray)));
		// The heading map gives each detailed entry a title field and an anchor. The anchor text
		// must stay identical to the Id column's hyperlink text so that the two refer to the same
		// target.
		Map detailListHeading = new HashMap();
		detailListHeading.put("field" ,"$F{text}");
		detailListHeading.put("anchor" ,"\"requirement_\" + $F{id}");
		String reportName = "unplannedReport";
		String reportHeading = "Unplanned Requirements";

		String tableDataset = "unplannedRequirementsDataset";
		String tableDataParameter = "requirementList";
		String infoHeadingKey = "Project";
		String infoHeadingValue = "$P{project}";
		String fileName = "unplannedRequirementsReport.jrxml";

		// The detail key width is 120. The last two nulls leave out the extra detail header and
		// the note.
		generateReport(reportName, reportHeading, fileName, infoArray, reportParams, datasetNames, datasetFields, datasetParams, tableFieldArray, 120, detailFields, detailDataset, detailDataField, detailListHeading, tableDataset, tableDataParameter, infoHeadingKey, infoHeadingValue, null, null);
	}

    /**
     * Test case report: a test case dataset plus six element datasets. Test steps are shown
     * through a nested field list rather than a single list value.
     */
    private static void generateTestCaseReport() {
        String[][] infoArray = {
            {"Organization", "$P{orgName}"},
            {"Generated On", "(new SimpleDateFormat(\"dd MMM yyyy\")).format(new Date())"}
        };
        String[][] reportParams = {
            {"testcaseList", "java.util.List"},
            {"orgName", "java.lang.String"},
            {"project", "java.lang.String"},
            {"filterMap", "java.util.Map"},
            {"filterFooter", "java.lang.String"}
        };
        String[] datasetNames = {
            "testcaseDataset",
            "attachmentListDataset",
            "requirementsDataset",
            "artifactDataset",
            "categoryDataset",
            "depDataset",
            "testStepsDataset"
        };
        String[][][] datasetFields = {
            //testcaseDataset
            {
            {"id", "java.lang.Long"},
            {"fullKey", "java.lang.String"},
            {"summary", "java.lang.String"},
            {"description", "java.lang.String"},
            {"externalId", "java.lang.String"},
            {"attachments", "java.util.List"},
            {"requirements", "java.util.List"},
            {"artifacts", "java.util.List"},
            {"categories", "java.util.List"},
            {"noOfAttachment", "java.lang.Integer"},
            {"dependsOn", "java.util.List"},
            {"dependentOf", "java.util.List"},
            {"customFieldMap", "java.util.Map"},
            {"testSteps", "java.util.List"},
            },
            //attachmentListDataset
            {
            {"fileName", "java.lang.String"},
            {"fullUrl", "java.lang.String"},
            },
            //requirementsDataset
            {
            {"fullRequirementKey", "java.lang.String"},
            {"text", "java.lang.String"},
            },
            //artifactDataset
            {
            {"artifactKey", "java.lang.String"},
            {"summary", "java.lang.String"},
            },
            //categoryDataset
            {
            {"id", "java.lang.Long"},
            {"name", "java.lang.String"},
            },
            //depDataset
            {
            {"id", "java.lang.Long"},
            {"fullKey", "java.lang.String"},
            {"summary", "java.lang.String"},
            },
            //testStepsDataset
            {
            {"id", "java.lang.Long"},
            {"sequenceNumber", "java.lang.Integer"},
            {"action", "java.lang.String"},
            {"expectedResults", "java.lang.String"},
            {"attachments", "java.util.List"},
            {"noOfAttachment", "java.lang.Integer"},
            {"customFieldMap", "java.util.Map"},
            },            
        };
        // Seven slots for seven datasets. Slot 0 (testcaseDataset) stays null, and slots 1 to 6
        // follow datasetNames order.
        String[][][] datasetParams = new String[7][][];
        datasetParams[1] = new String[][] {{"attachmentListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[2] = new String[][] {{"requirementsDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[3] = new String[][] {{"artifactDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[4] = new String[][] {{"categoryDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[5] = new String[][] {{"depDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[6] = new String[][] {{"testStepsDataset_MAX_COUNT", "java.lang.Integer"},};

        // Widths 90 + 345 + 120 = 555. The link text "testcase_" + $F{id} matches the heading
        // anchor below.
        String[][] tableFieldArray = {
            {"Id", "$F{fullKey}", "90", "\"testcase_\" + $F{id}", "tableFieldLink"},
            {"Name", "$F{summary}", "345", null, null},
            {"External Id", "$F{externalId}", "120", null, null}
        };

        String detailDataset = "testcaseDataset";
        String detailDataField = "testcaseList";
        List detailFields = new ArrayList();
        // The step fields form their own list and are attached to the "Test Steps" entry through
        // the tableFields slot. Their expressions (id, expectedResults, noOfAttachment,
        // attachments, customFieldMap) must be fields of testStepsDataset, not of testcaseDataset.
        List testStepFields = new ArrayList();
        testStepFields.add(detailField("Id", "$F{id}", "simplefield"));
        testStepFields.add(detailField("Expected Results", "$F{expectedResults}", "simplefield"));
        testStepFields.add(detailField("Number Of Attachments", "$F{noOfAttachment}", "simplefield"));
        // Step attachments reuse attachmentListDataset. The nine-argument form adds a $F{fullUrl}
        // hyperlink of type "Reference" with style detailFieldLink to each listed file name.
        testStepFields.add(detailField("Attachments", "$F{attachments}", "listfield", "$F{fullUrl}", "Reference", null, "attachmentListDataset", "$F{fileName}", "detailFieldLink"));
        testStepFields.add(detailField("CustomField", "$F{customFieldMap}", "customfield"));

        detailFields.add(detailField("Id", "$F{fullKey}", "simplefield"));
        detailFields.add(detailField("External Id", "$F{externalId}", "simplefield"));
        detailFields.add(detailField("Description", "$F{description}", "simplefield"));
        detailFields.add(detailField("Attachments", "$F{attachments}", "listfield", "$F{fullUrl}", "Reference", null, "attachmentListDataset", "$F{fileName}", "detailFieldLink"));
        detailFields.add(detailField("Categories", "$F{categories}", "listfield", null, null, null, "categoryDataset", "$F{name}", null));
        detailFields.add(detailField("Number Of Attachments", "$F{noOfAttachment}", "simplefield"));
        // "Depends On" and "Dependents" both use depDataset, because both lists are declared with
        // the same element fields (id, fullKey, summary).
        detailFields.add(detailField("Depends On", "$F{dependsOn}", "listfield", null, null, null, "depDataset", "$F{fullKey} + \" - \" + $F{summary}", null));
        detailFields.add(detailField("Dependents", "$F{dependentOf}", "listfield", null, null, null, "depDataset", "$F{fullKey} + \" - \" + $F{summary}", null));
        detailFields.add(detailField("Requirements", "$F{requirements}", "listfield", null, null, null, "requirementsDataset", "$F{fullRequirementKey} + \" - \" + $F{text}", null));
        detailFields.add(detailField("Artifacts", "$F{artifacts}", "listfield", null, null, null, "artifactDataset", "$F{artifactKey} + \" - \" + $F{summary}", null));
        detailFields.add(detailField("CustomField", "$F{customFieldMap}", "customfield"));
        // The "listDetailsField" entry names testStepsDataset and shows $F{action} as each item's
        // value. testStepFields rides in the tableFields slot of the ten-argument overload.
        detailFields.add(detailField("Test Steps", "$F{testSteps}", "listDetailsField", null, null, null, "testStepsDataset", "$F{action}", null, testStepFields));

        Map detailListHeading = new HashMap();
        detailListHeading.put("field" ,"$F{summary}");
        detailListHeading.put("anchor" ,"\"testcase_\" + $F{id}");

        String reportName = "testcaseReport";
        String reportHeading = "Test Cases";
        String tableDataset = "testcaseDataset";
        String tableDataParameter = "testcaseList";
        String infoHeadingKey = "Project";
        String infoHeadingValue = "$P{project}";
        String fileName = "testcaseReport.jrxml";
        // Uses a detail key width of 190, wider than the 120 used by the requirement reports.
        generateReport(reportName, reportHeading, fileName, infoArray, reportParams, datasetNames, datasetFields, datasetParams, tableFieldArray, 190, detailFields, detailDataset, detailDataField, detailListHeading, tableDataset, tableDataParameter, infoHeadingKey, infoHeadingValue, null, null);
    }

    /**
     * Test run report: the test case layout plus comments, assignee, status, tester and per-step
     * execution results. It is the only report that passes an extra detail header and a note.
     */
    private static void generateTestRunReport() {
        String[][] infoArray = {
            {"Organization", "$P{orgName}"},
            {"Generated On", "(new SimpleDateFormat(\"dd MMM yyyy\")).format(new Date())"}
        };
        // extraDetailMap is declared only in this report's parameters, alongside the extra detail
        // header passed below.
        String[][] reportParams = {
            {"testcaseList", "java.util.List"},
            {"orgName", "java.lang.String"},
            {"project", "java.lang.String"},
            {"extraDetailMap", "java.util.Map"},
            {"filterMap", "java.util.Map"},
            {"filterFooter", "java.lang.String"}
        };
        String[] datasetNames = {
            "testcaseDataset",
            "commentListDataset",
            "attachmentListDataset",
            "requirementsDataset",
            "artifactDataset",
            "categoryDataset",
            "depDataset",
            "testStepsDataset"
        };
        String[][][] datasetFields = {
            //testcaseDataset
            {
            {"id", "java.lang.Long"},
            {"fullKey", "java.lang.String"},
            {"summary", "java.lang.String"},
            {"description", "java.lang.String"},
            {"externalId", "java.lang.String"},
            {"assigneeId", "java.lang.String"},
            {"testCaseStatusId", "java.lang.String"},
            {"attachments", "java.util.List"},
            {"comments", "java.util.List"},
            {"requirements", "java.util.List"},
            {"artifacts", "java.util.List"},
            {"categories", "java.util.List"},
            {"dependsOn", "java.util.List"},
            {"noOfAttachment", "java.lang.Integer"},
            {"dependentOf", "java.util.List"},
            {"customFieldMap", "java.util.Map"},
            {"testSteps", "java.util.List"},
            {"tester", "java.lang.String"},
            {"testedOn", "java.lang.String"},
            },
            //commentListDataset
            {
            {"text", "java.lang.String"},
            {"owner", "java.lang.String"},
            {"createdAt", "java.util.Date"},
            },
            //attachmentListDataset
            {
            {"fileName", "java.lang.String"},
            {"fullUrl", "java.lang.String"},
            },
            //requirementsDataset
            {
            {"fullRequirementKey", "java.lang.String"},
            {"text", "java.lang.String"},
            },
            //artifactDataset
            {
            {"artifactKey", "java.lang.String"},
            {"summary", "java.lang.String"},
            },
            //categoryDataset
            {
            {"id", "java.lang.Long"},
            {"name", "java.lang.String"},
            },
            //depDataset
            {
            {"id", "java.lang.Long"},
            {"fullKey", "java.lang.String"},
            {"summary", "java.lang.String"},
            },
            //testStepsDataset
            {
            {"id", "java.lang.Long"},
            {"sequenceNumber", "java.lang.Integer"},
            {"action", "java.lang.String"},
            {"expectedResults", "java.lang.String"},
            {"actualResults", "java.lang.String"},
            {"attachments", "java.util.List"},
            {"noOfAttachment", "java.lang.Integer"},
            {"testRunTestStepAttachments", "java.util.List"},
            {"statusId", "java.lang.String"},
            {"trTsNoOfAttachment", "java.lang.Integer"},
            {"customFieldMap", "java.util.Map"},
            },
        };
        // Eight slots. Adding commentListDataset at index 1 shifts the later datasets by one:
        // attachmentListDataset is index 2 here but index 1 in the test case report, so the params
        // follow this report's own datasetNames.
        String[][][] datasetParams = new String[8][][];
        datasetParams[1] = new String[][] {{"commentListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[2] = new String[][] {{"attachmentListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[3] = new String[][] {{"requirementsDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[4] = new String[][] {{"artifactDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[5] = new String[][] {{"categoryDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[6] = new String[][] {{"depDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[7] = new String[][] {{"testStepsDataset_MAX_COUNT", "java.lang.Integer"},};
        // Widths 90 + 255 + 120 + 90 = 555. The Name column is 255 here rather than 345 as in the
        // test case report, which leaves room for the 90-wide Status column within the same total.
        String[][] tableFieldArray = {
            {"Id", "$F{fullKey}", "90", "\"testcase_\" + $F{id}", "tableFieldLink"},
            {"Name", "$F{summary}", "255", null, null},
            {"External Id", "$F{externalId}", "120", null, null},
            {"Status", "$F{testCaseStatusId}", "90", null, null}
        };

        String detailDataset = "testcaseDataset";
        String detailDataField = "testcaseList";
        List detailFields = new ArrayList();
        // The step list here adds actual results, test-run attachments and step status, all
        // declared in this report's testStepsDataset.
        List testStepFields = new ArrayList();
        testStepFields.add(detailField("Id", "$F{id}", "simplefield"));
        testStepFields.add(detailField("Expected Results", "$F{expectedResults}", "simplefield"));
        testStepFields.add(detailField("Number Of Attachments", "$F{noOfAttachment}", "simplefield"));
        testStepFields.add(detailField("Actual Results", "$F{actualResults}", "simplefield"));
        testStepFields.add(detailField("Attachments", "$F{attachments}", "listfield", "$F{fullUrl}", "Reference", null, "attachmentListDataset", "$F{fileName}", "detailFieldLink"));
        // The "(TR)" entries read trTsNoOfAttachment and testRunTestStepAttachments, keeping them
        // apart from the step's own attachment fields shown just above.
        testStepFields.add(detailField("No. of Attachment (TR)", "$F{trTsNoOfAttachment}", "simplefield"));
        // Test-run step attachments also use attachmentListDataset, so their elements are
        // described by the same fileName and fullUrl fields as ordinary attachments.
        testStepFields.add(detailField("Attachments (TR)", "$F{testRunTestStepAttachments}", "listfield", "$F{fullUrl}", "Reference", null, "attachmentListDataset", "$F{fileName}", "detailFieldLink"));
        testStepFields.add(detailField("Test Step Status", "$F{statusId}", "simplefield"));
        testStepFields.add(detailField("CustomField", "$F{customFieldMap}", "customfield"));

        detailFields.add(detailField("Id", "$F{fullKey}", "simplefield"));
        detailFields.add(detailField("External Id", "$F{externalId}", "simplefield"));
        detailFields.add(detailField("Assignee", "$F{assigneeId}", "simplefield"));
        detailFields.add(detailField("Status", "$F{testCaseStatusId}", "simplefield"));
        detailFields.add(detailField("Tester", "$F{tester}", "simplefield"));
        detailFields.add(detailField("Tested On", "$F{testedOn}", "simplefield"));
        detailFields.add(detailField("Description", "$F{description}", "simplefield"));
        detailFields.add(detailField("Attachments", "$F{attachments}", "listfield", "$F{fullUrl}", "Reference", null, "attachmentListDataset", "$F{fileName}", "detailFieldLink"));
        detailFields.add(detailField("Categories", "$F{categories}", "listfield", null, null, null, "categoryDataset", "$F{name}", null));
        detailFields.add(detailField("Number Of Attachments", "$F{noOfAttachment}", "simplefield"));
        detailFields.add(detailField("Depends On", "$F{dependsOn}", "listfield", null, null, null, "depDataset", "$F{fullKey} + \" - \" + $F{summary}", null));
        detailFields.add(detailField("Dependents", "$F{dependentOf}", "listfield", null, null, null, "depDataset", "$F{fullKey} + \" - \" + $F{summary}", null));
        detailFields.add(detailField("Comments", "$F{comments}", "listheaderfield", null, null, "$F{owner} + \" [\" + (new SimpleDateFormat(\"dd MMM yyyy\")).format($F{createdAt}) + \"] :\"", "commentListDataset", "$F{text}", null));
        detailFields.add(detailField("Requirements", "$F{requirements}", "listfield", null, null, null, "requirementsDataset", "$F{fullRequirementKey} + \" - \" + $F{text}", null));
        detailFields.add(detailField("Artifacts", "$F{artifacts}", "listfield", null, null, null, "artifactDataset", "$F{artifactKey} + \" - \" + $F{summary}", null));
        detailFields.add(detailField("CustomField", "$F{customFieldMap}", "customfield"));
        detailFields.add(detailField("Test Steps", "$F{testSteps}", "listDetailsField", null, null, null, "testStepsDataset", "$F{action}", null, testStepFields));

        Map detailListHeading = new HashMap();
        detailListHeading.put("field" ,"$F{summary}");
        detailListHeading.put("anchor" ,"\"testcase_\" + $F{id}");

        String reportName = "testrunReport";
        String reportHeading = "Test Run";
        String tableDataset = "testcaseDataset";
        String tableDataParameter = "testcaseList";
        String infoHeadingKey = "Project";
        String infoHeadingValue = "$P{project}";
        String fileName = "testrunReport.jrxml";
        // The note is passed as the last argument of generateReport; every other report passes
        // null there.
        String note = "Note: Asterisk (*) denotes Test Cases in editable state.";
        // The detail key width is 180, and "Test Run Details" goes in the extraDetailHeader slot.
        generateReport(reportName, reportHeading, fileName, infoArray, reportParams, datasetNames, datasetFields, datasetParams, tableFieldArray, 180, detailFields, detailDataset, detailDataField, detailListHeading, tableDataset, tableDataParameter, infoHeadingKey, infoHeadingValue, "Test Run Details", note);
    }

    /**
     * Planned requirements report: nine datasets, covering parent/child requirements with
     * dependencies, baselines and effort fields. Sizes and efforts are shown as "--" for parent
     * requirements.
     */
    private static void generatePlannedReport() {
        String[][] infoArray = {
            {"Organization", "$P{orgName}"},
            {"Generated On", "(new SimpleDateFormat(\"dd MMM yyyy\")).format(new Date())"}
        };
        String[][] reportParams = {
            {"requirementList", "java.util.List"},
            {"orgName", "java.lang.String"},
            {"project", "java.lang.String"},
            {"filterMap", "java.util.Map"},
            {"filterFooter", "java.lang.String"}
        };        
        // The trailing comma after the last name is allowed in a Java array initializer and adds
        // no element, so the array still has nine entries.
        String[] datasetNames = {
            "plannedRequirementsDataset",
            "commentListDataset",
            "dependsOnListDataset",
            "dependentsListDataset",
            "attachmentListDataset",
            "categoryListDataset",
            "baselineListDataset",
            "internalSourceListDataset",
            "externalSourceListDataset",
        };
        String[][][] datasetFields = {
            //plannedRequirementsDataset
            {
            {"id", "java.lang.Long"},
            {"fullRequirementKey", "java.lang.String"},
            {"text", "java.lang.String"},
            {"htmlText", "java.lang.String"},
            {"description", "java.lang.String"},
            {"categories", "java.util.List"},
            {"size", "java.lang.String"},
            {"estimatedEffort", "java.lang.String"},
            {"actualEffort", "java.lang.String"},
            {"internalSources", "java.util.List"},
            {"externalSources", "java.util.List"},
            {"owner", "java.lang.String"},
            {"assignee", "java.lang.String"},
            {"createdAt", "java.util.Date"},
            {"attachments", "java.util.List"},
            {"baselines", "java.util.List"},
            {"dependsOn", "java.util.List"},
            {"dependents", "java.util.List"},
            {"comments", "java.util.List"},
            {"priority", "java.lang.String"},
            {"status", "java.lang.String"},
            {"release", "java.lang.String"},
            {"feasibility", "java.lang.String"},
            {"technicalRisk", "java.lang.String"},
            {"criticality", "java.lang.String"},
            {"requirementStatus", "java.lang.String"},
            {"level", "java.lang.Integer"},
            {"noOfAttachment", "java.lang.Integer"},
            {"isParent", "java.lang.Boolean"},
            {"parentRequirement", "java.lang.String"},
            {"parentRequirementId", "java.lang.Long"},
            {"customId", "java.lang.String"},
            {"externalId", "java.lang.String"},
            {"customFieldMap", "java.util.Map"}
            },
            //commentListDataset
            {
            {"text", "java.lang.String"},
            {"owner", "java.lang.String"},
            {"createdAt", "java.util.Date"},
            },
            //dependsOnListDataset
            {
            {"fullRequirementKey", "java.lang.String"},
            {"text", "java.lang.String"},
            },
            //dependentsListDataset
            {
            {"fullRequirementKey", "java.lang.String"},
            {"text", "java.lang.String"},
            },
            //attachmentListDataset
            {
            {"fileName", "java.lang.String"},
            {"fullUrl", "java.lang.String"},
            },
            //categoryListDataset
            {
            {"name", "java.lang.String"},
            },
            //baselineListDataset
            {
            {"name", "java.lang.String"},
            },
            //internalSourceListDataset
            {
            {"username", "java.lang.String"},
            },
            //externalSourceListDataset
            {
            {"name", "java.lang.String"},
            }            
        };
        // Nine slots, matching the nine dataset names. Slot 0 (plannedRequirementsDataset) stays
        // null and slots 1 to 8 follow datasetNames order.
        String[][][] datasetParams = new String[9][][];
        datasetParams[1] = new String[][] {{"commentListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[2] = new String[][] {{"dependsOnListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[3] = new String[][] {{"dependentsListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[4] = new String[][] {{"attachmentListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[5] = new String[][] {{"categoryListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[6] = new String[][] {{"baselineListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[7] = new String[][] {{"internalSourceListDataset_MAX_COUNT", "java.lang.Integer"},};
        datasetParams[8] = new String[][] {{"externalSourceListDataset_MAX_COUNT", "java.lang.Integer"},};

        // Widths 90 + 282 + 93 + 90 = 555. The summary column carries the style "tree" and no
        // link.
        String[][] tableFieldArray = {
            {"Id", "$F{fullRequirementKey}", "90", "\"requirement_\" + $F{id}", "tableFieldLink"},
            {"Requirement Summary", "$F{text}", "282", null, "tree"},
            {"Priority", "$F{priority}", "93", null, null},
            {"Status", "$F{requirementStatus}", "90", null, null}
        };

		String detailDataset = "plannedRequirementsDataset";
		String detailDataField = "requirementList";
		List detailFields = new ArrayList();
		detailFields.add(detailField("Id", "$F{fullRequirementKey}", "simplefield"));
		detailFields.add(detailField("Req. Summary", "$F{htmlText}", "simplefield", "html"));
		detailFields.add(detailField("Description", "$F{description}", "simplefield", "html"));
		// A linked simple field: the hyperlink text "requirement_" + $F{parentRequirementId} uses
		// the same prefix as the heading anchor, so it refers to the parent's entry. Unlike
		// attachment links, hyperLinkType stays null.
		detailFields.add(detailField("Parent Requirement", "$F{parentRequirement}", "simplefield", "\"requirement_\" + $F{parentRequirementId}", null, null, null, null, "detailFieldLink"));
		// dependsOn and dependents use separate datasets, but both declare fullRequirementKey and
		// text, so their listField expressions are the same.
		detailFields.add(detailField("Depends On", "$F{dependsOn}", "listfield", null, null, null, "dependsOnListDataset",  "$F{fullRequirementKey} + \" - \" + $F{text}", null));
		detailFields.add(detailField("Dependents", "$F{dependents}", "listfield", null, null, null, "dependentsListDataset",  "$F{fullRequirementKey} + \" - \" + $F{text}", null));
		detailFields.add(detailField("Baselines", "$F{baselines}", "listfield", null, null, null, "baselineListDataset",  "$F{name}", null));
		detailFields.add(detailField("Attachments", "$F{attachments}", "listfield", "$F{fullUrl}", "Reference", null, "attachmentListDataset", "$F{fileName}", "detailFieldLink"));
		detailFields.add(detailField("Categories", "$F{categories}", "listfield", null, null, null, "categoryListDataset", "$F{name}", null));
		detailFields.add(detailField("Release Id", "$F{release}", "simplefield"));
		detailFields.add(detailField("Priority", "$F{priority}", "simplefield"));
		detailFields.add(detailField("Criticality", "$F{criticality}", "simplefield"));
		// The expression yields "--" when isParent is true, and otherwise yields size. For
		// example, isParent true gives "--", while false or null gives the size string. The null
		// test comes first so a null Boolean is never compared with true.
		detailFields.add(detailField("Size", "($F{isParent} != null && $F{isParent} == true)?\"--\":($F{size})", "simplefield"));
		detailFields.add(detailField("Estimated Effort", "($F{isParent} != null && $F{isParent} == true)?\"--\":($F{estimatedEffort})", "simplefield"));
		detailFields.add(detailField("Actual Effort", "($F{isParent} != null && $F{isParent} == true)?\"--\":($F{actualEffort})", "simplefield"));
		detailFields.add(detailField("Internal Sources", "$F{internalSources}", "listfield", null, null, null, "internalSourceListDataset", "$F{username}", null));
		detailFields.add(detailField("External Sources", "$F{externalSources}", "listfield", null, null, null, "externalSourceListDataset", "$F{name}", null));
		detailFields.add(detailField("Status", "$F{requirementStatus}", "simplefield"));		
		detailFields.add(detailField("Technical Risk", "$F{technicalRisk}", "simplefield"));
		detailFields.add(detailField("Feasibility", "$F{feasibility}", "simplefield"));		
		detailFields.add(detailField("Assignee", "$F{assignee}", "simplefield"));
		detailFields.add(detailField("Reporter", "$F{owner}", "simplefield"));
		detailFields.add(detailField("Number Of Attachments", "$F{noOfAttachment}", "simplefield"));		
		detailFields.add(detailField("Custom Id", "$F{customId}", "simplefield"));
		detailFields.add(detailField("External Id", "$F{externalId}", "simplefield"));
		detailFields.add(detailField("Created On", "$F{createdAt}", "simplefield"));
		// This is the same comment header expression as in the unplanned report; it relies on
		// commentListDataset declaring owner and createdAt.
		detailFields.add(detailField("Comments", "$F{comments}", "listheaderfield", null, null, "$F{owner} + \" [\" + (new SimpleDateFormat(\"dd MMM yyyy\")).format($F{createdAt}) + \"] :\"", "commentListDataset", "$F{text}", null));
		detailFields.add(detailField("CustomField", "$F{customFieldMap}", "customfield"));
		Map detailListHeading = new HashMap();
		detailListHeading.put("field" ,"$F{text}");
		detailListHeading.put("anchor" ,"\"requirement_\" + $F{id}");
		String reportName = "plannedReport";
		String reportHeading = "Planned Requirements";
		String tableDataset = "plannedRequirementsDataset";
		String tableDataParameter = "requirementList";

		String infoHeadingKey = "Project";
		String infoHeadingValue = "$P{project}";
		String fileName = "plannedRequirementsReport.jrxml";

		generateReport(reportName, reportHeading, fileName, infoArray, reportParams, datasetNames, datasetFields, datasetParams, tableFieldArray, 120, detailFields, detailDataset, detailDataField, detailListHeading, tableDataset, tableDataParameter, infoHeadingKey, infoHeadingValue, null, null);
	}

	/**
	 * Release report: a single dataset with no nested lists. That is why no element datasets are
	 * declared and datasetParams is passed as null below.
	 */
	private static void generateReleaseReport() {
		String[][] infoArray = {
			{"Organization", "$P{orgName}"},
			{"Generated On", "(new SimpleDateFormat(\"dd MMM yyyy\")).format(new Date())"}
        };
        String[][] reportParams = {
            {"releaseList", "java.util.List"},
            {"orgName", "java.lang.String"},
            {"project", "java.lang.String"},
            {"filterMap", "java.util.Map"},
            {"filterFooter", "java.lang.String"}
        };
		String[] datasetNames = {
			"releaseDataset",
		};
		String[][][] datasetFields = {
			//releaseDataset
			{
			{"id", "java.lang.Long"},
			{"name", "java.lang.String"},
			{"description", "java.lang.String"},
			{"plannedEffort", "java.lang.String"},
			{"artifactsPlannedEffort", "java.lang.String"},
			{"totalPlannedEffort", "java.lang.String"},
			{"plannedDate", "java.util.Date"},
			{"actualEffort", "java.lang.String"},
			{"artifactsActualEffort", "java.lang.String"},
			{"totalActualEffort", "java.lang.String"},
			{"actualDate", "java.util.Date"},
			{"releaseStatus", "java.lang.String"},
			},
		};
        // Widths 365 + 100 + 90 = 555. The name column links with "release_" + $F{id}, the same
        // text as the heading anchor.
        String[][] tableFieldArray = {
            {"Release Name", "$F{name}", "365", "\"release_\" + $F{id}", "tableFieldLink"},
            {"Planned Date", "$F{plannedDate}", "100", null, null},
            {"Status", "$F{releaseStatus}", "90", null, null}
        };
		String detailDataset = "releaseDataset";
		String detailDataField = "releaseList";
		List detailFields = new ArrayList();
		// None of the detail fields are list or table fields, so every entry uses the
		// three-argument form.
		detailFields.add(detailField("Description", "$F{description}", "simplefield"));
		detailFields.add(detailField("Req Planned Effort", "$F{plannedEffort}", "simplefield"));
		detailFields.add(detailField("Artifact Planned Effort", "$F{artifactsPlannedEffort}", "simplefield"));
		detailFields.add(detailField("Total Planned Effort", "$F{totalPlannedEffort}", "simplefield"));
		detailFields.add(detailField("Planned Date", "$F{plannedDate}", "simplefield"));
		detailFields.add(detailField("Req Actual Effort", "$F{actualEffort}", "simplefield"));
		detailFields.add(detailField("Artifact Actual Effort", "$F{artifactsActualEffort}", "simplefield"));
		detailFields.add(detailField("Total Actual Effort", "$F{totalActualEffort}", "simplefield"));
		detailFields.add(detailField("Actual Date", "$F{actualDate}", "simplefield"));
		detailFields.add(detailField("Release Status", "$F{releaseStatus}", "simplefield"));
		Map detailListHeading = new HashMap();
		detailListHeading.put("field" ,"$F{name}");
		detailListHeading.put("anchor" ,"\"release_\" + $F{id}");
		String reportName = "releaseReport";

		String tableDataset = "releaseDataset";
		String tableDataParameter = "releaseList";
		String infoHeadingKey = "Project";
		String infoHeadingValue = "$P{project}";
		String fileName = "releaseReport.jrxml";

		// The heading is passed as the literal "Releases". The null datasetParams gives the one
		// dataset an empty parameter list, and the detail key width is 230.
		generateReport(reportName, "Releases", fileName, infoArray, reportParams, datasetNames, datasetFields, null, tableFieldArray, 230, detailFields, detailDataset, detailDataField, detailListHeading, tableDataset, tableDataParameter, infoHeadingKey, infoHeadingValue, null, null);
	}

	/**
	 * Artifact report, headed "Reverse Traceability": it lists artifacts with the requirements
	 * they relate to and a nested table of their links.
	 */
	private static void generateArtifactReport() {
		String[][] infoArray = {
			{"Organization", "$P{orgName}"},
			{"Generated On", "(new SimpleDateFormat(\"dd MMM yyyy\")).format(new Date())"}
        };
        String[][] reportParams = {
            {"artifactList", "java.util.List"},
            {"orgName", "java.lang.String"},
            {"project", "java.lang.String"},
            {"filterMap", "java.util.Map"},
            {"filterFooter", "java.lang.String"}
        };
		String[] datasetNames = {
			"artifactDataset",
			"requirementsDataset",
			"linksDataset",
		};
		String[][][] datasetFields = {
			//artifactDataset
			{
			{"id", "java.lang.Long"},
			{"artifactKey", "java.lang.String"},
			{"artifactUrl", "java.lang.String"},
			{"summary", "java.lang.String"},
			{"artifactType", "java.lang.String"},
			{"assignee", "java.lang.String"},
			{"reporter", "java.lang.String"},
			{"artifactStatus", "java.lang.String"},
			{"artifactPriority", "java.lang.String"},
			{"dueDate", "java.util.Date"},
			{"requirements", "java.util.List"},
			{"links", "java.util.List"},
			},
			//requirementsDataset
			{
			{"fullRequirementKey", "java.lang.String"},
			{"text", "java.lang.String"},
			},
			//linksDataset
			{
			{"key", "java.lang.String"},
			{"url", "java.lang.String"},
			{"type", "java.lang.String"},
			{"summary", "java.lang.String"},
			},
		};
		// Three slots. Slot 0 (artifactDataset) stays null, and the requirement and link datasets
		// each get a _MAX_COUNT parameter.
		String[][][] datasetParams = new String[3][][];
		datasetParams[1] = new String[][] {{"requirementsDataset_MAX_COUNT", "java.lang.Integer"},};
		datasetParams[2] = new String[][] {{"linksDataset_MAX_COUNT", "java.lang.Integer"},};

        // Widths 75 + 210 + 90 + 90 + 90 = 555. The first column links with "artifact_" + $F{id},
        // the same text as the heading anchor.
        String[][] tableFieldArray = {
            {"Jira Ref.", "$F{artifactKey}", "75", "\"artifact_\" + $F{id}", "tableFieldLink"},
            {"Summary", "$F{summary}", "210", null, null},
            {"Artifact Type", "$F{artifactType}", "90", null, null},
            {"Priority", "$F{artifactPriority}", "90", null, null},
            {"Status", "$F{artifactStatus}", "90", null, null}
        };

        // The nested links table adds to 555 (120 + 325 + 110), and its Key column links to each
        // element's own $F{url}.
        String[][] linksTableFieldArray = {
            {"Key", "$F{key}", "120", "$F{url}", "tableFieldLink"},
            {"Summary", "$F{summary}", "325", null, null},
            {"Type", "$F{type}", "110", null, null}
        };

		String detailDataset = "artifactDataset";
		String detailDataField = "artifactList";
		List detailFields = new ArrayList();
		// A simple field with an external link: the hyperlink is $F{artifactUrl} with type
		// "Reference" and style detailFieldLink, which is the same link setup as the attachment
		// lists.
		detailFields.add(detailField("Jira Reference", "$F{artifactKey}", "simplefield", "$F{artifactUrl}", "Reference", null, null, null, "detailFieldLink"));
		detailFields.add(detailField("Artifact Type", "$F{artifactType}", "simplefield"));
		detailFields.add(detailField("Priority", "$F{artifactPriority}", "simplefield"));
		detailFields.add(detailField("Status", "$F{artifactStatus}", "simplefield"));
		detailFields.add(detailField("Due Date", "$F{dueDate}", "simplefield"));
		detailFields.add(detailField("Assignee", "$F{assignee}", "simplefield"));
		detailFields.add(detailField("Reporter", "$F{reporter}", "simplefield"));
		detailFields.add(detailField("Requirements", "$F{requirements}", "listfield", null, null, null, "requirementsDataset",  "$F{fullRequirementKey} + \" - \" + $F{text}", null));
		// A table field over linksDataset; its columns read key, url, summary and type, which must
		// stay declared in that dataset.
		detailFields.add(detailField("Artifacts Links", "$F{links}", "tablefield", null, null, null, "linksDataset", null, null, getTableFields(linksTableFieldArray)));
		Map detailListHeading = new HashMap();
		detailListHeading.put("field" ,"$F{summary}");
		detailListHeading.put("anchor" ,"\"artifact_\" + $F{id}");
		String reportName = "artifactReport";

		String tableDataset = "artifactDataset";
		String tableDataParameter = "artifactList";
		String infoHeadingKey = "Project";
		String infoHeadingValue = "$P{project}";
		String fileName = "artifactReport.jrxml";

		// The detail key width is 120, and the extra detail header and note are left null.
		generateReport(reportName, "Reverse Traceability", fileName, infoArray, reportParams, datasetNames, datasetFields, datasetParams, tableFieldArray, 120, detailFields, detailDataset, detailDataField, detailListHeading, tableDataset, tableDataParameter, infoHeadingKey, infoHeadingValue, null, null);
	}

	/**
	 * Traceability report: requirements, each with a nested table of the artifacts linked to it.
	 * The artifact counts by type are declared as fields of the requirement dataset.
	 */
	private static void generateTraceabilityReport() {
		String[][] infoArray = {
			{"Organization", "$P{orgName}"},
			{"Generated On", "(new SimpleDateFormat(\"dd MMM yyyy\")).format(new Date())"}
        };
        String[][] reportParams = {
            {"requirementList", "java.util.List"},
            {"orgName", "java.lang.String"},
            {"project", "java.lang.String"},
            {"filterMap", "java.util.Map"},
            {"filterFooter", "java.lang.String"}
        };
		String[] datasetNames = {
			"requirementDataset",
			"artifactDataset",
		};
		String[][][] datasetFields = {
			//requirementDataset
			{
			{"id", "java.lang.Long"},
			{"description", "java.lang.String"},
			{"fullRequirementKey", "java.lang.String"},
			{"text", "java.lang.String"},
			{"htmlText", "java.lang.String"},
			{"level", "java.lang.Integer"},
			{"noOfBugs", "java.lang.Integer"},
			{"noOfTasks", "java.lang.Integer"},
			{"noOfNewFeatures", "java.lang.Integer"},
			{"noOfImprovements", "java.lang.Integer"},
			{"artifacts", "java.util.List"},
			},
			//artifactDataset
			{
			{"artifactKey", "java.lang.String"},
			{"artifactUrl", "java.lang.String"},
			{"artifactType", "java.lang.String"},
			{"artifactStatus", "java.lang.String"},
			{"summary", "java.lang.String"},
			},
		};
		// Two slots. Only artifactDataset at index 1 gets a _MAX_COUNT parameter.
		String[][][] datasetParams = new String[2][][];
		datasetParams[1] = new String[][] {{"artifactDataset_MAX_COUNT", "java.lang.Integer"},};

        // Widths 90 + 465 = 555, with the "tree" style on the requirement column, as in the
        // planned report's summary column.
        String[][] tableFieldArray = {
            {"Id", "$F{fullRequirementKey}", "90", "\"requirement_\" + $F{id}", "tableFieldLink"},
            {"Requirement", "$F{text}", "465", null, "tree"}
        };

        // Widths 120 + 275 + 80 + 80 = 555. The first column links to $F{artifactUrl}, which is
        // declared in artifactDataset.
        String[][] artifactTableFields = {
            {"Id of Entity", "$F{artifactKey}", "120", "$F{artifactUrl}", "tableFieldLink"},
            {"Summary of Entity", "$F{summary}", "275", null, null},
            {"Type", "$F{artifactType}", "80", null, null},
            {"Status", "$F{artifactStatus}", "80", null, null}
        };		
		String detailDataset = "requirementDataset";
		String detailDataField = "requirementList";
		List detailFields = new ArrayList();
		detailFields.add(detailField("Id", "$F{fullRequirementKey}", "simplefield"));
		detailFields.add(detailField("Req. Summary", "$F{htmlText}", "simplefield", "html"));
		detailFields.add(detailField("Description", "$F{description}", "simplefield", "html"));
		// The nested artifact table is built from artifactTableFields, and its column expressions
		// must be fields of artifactDataset.
		detailFields.add(detailField("Artifacts", "$F{artifacts}", "tablefield", null, null, null, "artifactDataset", null, null, getTableFields(artifactTableFields)));
		Map detailListHeading = new HashMap();
		detailListHeading.put("field" ,"$F{text}");
		detailListHeading.put("anchor" ,"\"requirement_\" + $F{id}");
		String reportName = "traceabilityReport";

		String tableDataset = "requirementDataset";
		String tableDataParameter = "requirementList";
		String infoHeadingKey = "Project";
		String infoHeadingValue = "$P{project}";
		String fileName = "traceabilityReport.jrxml";

		// The heading is passed as the literal "Traceability". The detail key width is 120, and
		// the extra detail header and note are null.
		generateReport(reportName, "Traceability", fileName, infoArray, reportParams, datasetNames, datasetFields, datasetParams, tableFieldArray, 120, detailFields, detailDataset, detailDataField, detailListHeading, tableDataset, tableDataParameter, infoHeadingKey, infoHeadingValue, null, null);
    }
}
