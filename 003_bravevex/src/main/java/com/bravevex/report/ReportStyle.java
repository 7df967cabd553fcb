/*
 * Holds JRXML style elements as strings, to be spliced into generated Jasper report designs. Every
 * fixed style embeds the shared font attribute. A builder produces a tree style whose left padding
 * grows with a row's level field.
 */
package com.bravevex.report;

/**
 * This class contains styles used in jasper report
 */
public class ReportStyle {
    /**
     * Starts with a space so it can follow the name attribute directly. The styles below
     * concatenate it once, at class initialization, so assigning a new value later changes only
     * getTreeStyle output.
     */
    public static String fontName = " fontName=\"Roboto-Regular\"";
    /**
     * Column header: opaque light-grey fill, bold centred text and a 0.25-wide border on all
     * sides.
     */
    public static String table_CH = "<style name=\"table_CH\""+fontName+" mode=\"Opaque\" "+
            "backcolor=\"#F5F5F5\" forecolor=\"#3F3F3F\" vAlign=\"Middle\" "+
            "hAlign=\"Center\" isBold=\"true\">"+
            "<box>"+
            "<pen lineWidth=\"0.25\" lineColor=\"#ACA5A5\"/>"+
            "</box>"+
            "</style>";
    /**
     * Same as table_TD plus a left padding of 5.
     */
    public static String table_cell = "<style name=\"table_cell\""+fontName+" vAlign=\"Middle\" forecolor=\"#535353\">"+
            "<box leftPadding=\"5\">"+
            "<pen lineWidth=\"0.25\" lineColor=\"#ACA5A5\"/>"+
            "</box>"+
            "</style>";
    public static String table_TD = "<style name=\"table_TD\""+fontName+" vAlign=\"Middle\" forecolor=\"#535353\">"+
            "<box>"+
            "<pen lineWidth=\"0.25\" lineColor=\"#ACA5A5\"/>"+
            "</box>"+
            "</style>";
    /**
     * Declares no pen, so unlike the cell styles above it adds no border of its own.
     */
    public static String table_data = "<style name=\"table_data\""+fontName+" vAlign=\"Middle\" forecolor=\"#535353\">"+
            "<box leftPadding=\"5\"/>"+
            "</style>";
    /**
     * Right-aligned counterpart of table_data, with the padding moved to the right side.
     */
    public static String right_table_data = "<style name=\"right_table_data\""+fontName+" hAlign=\"Right\" vAlign=\"Middle\" forecolor=\"#535353\">"+
            "<box rightPadding=\"5\"/>"+
            "</style>";
    /**
     * Bordered cell like table_cell, with the font size reduced to 8.
     */
    public static String smallTableTD = "<style name=\"smallTableTD\""+fontName+" vAlign=\"Middle\" forecolor=\"#535353\" fontSize=\"8\">"+
    		"<box leftPadding=\"5\">"+
    		"<pen lineWidth=\"0.25\" lineColor=\"#ACA5A5\"/>"+
        	"</box>"+
        	"</style>";
    /**
     * Same box as table_data, but in the darker colour used for link fields.
     */
    public static String tableFieldLink = "<style name=\"tableFieldLink\""+fontName+" vAlign=\"Middle\" forecolor=\"#114070\">"+
            "<box leftPadding=\"5\"/>"+
            "</style>";

    /**
     * bgHeading fills its background; heading below has the same text settings without the fill or
     * padding.
     */
    public static String bgHeading = "<style name=\"bgHeading\" mode=\"Opaque\" forecolor=\"#3F3F3F\" backcolor=\"#f5f5f5\""+fontName+" fontSize=\"14\" "+
            "vAlign=\"Middle\" isBold=\"true\">"+
            "<box leftPadding=\"5\"/>"+
            "</style>";

    public static String heading = "<style name=\"heading\" forecolor=\"#3F3F3F\""+fontName+" "+
            "fontSize=\"14\" vAlign=\"Middle\" isBold=\"true\"/>";

    /**
     * Smaller (12) variant of bgHeading with a border around the box.
     */
    public static String bgBorderHeading = "<style name=\"bgBorderHeading\" mode=\"Opaque\" forecolor=\"#3F3F3F\" backcolor=\"#f5f5f5\""+fontName+" fontSize=\"12\" "+
            "vAlign=\"Middle\" isBold=\"true\">"+
            "<box leftPadding=\"5\">"+
            "<pen lineWidth=\"0.25\" lineColor=\"#535353\"/>"+
            "</box>"+
            "</style>";

    public static String reportHeading = "<style name=\"reportHeading\" forecolor=\"#3F3F3F\""+fontName+" "+
            "fontSize=\"16\" isBold=\"true\"/>";

    public static String fieldKey = "<style name=\"fieldKey\" vAlign=\"Middle\" forecolor=\"#535353\" fontSize=\"10\" isBold=\"true\""+fontName+">"+
            "<box leftPadding=\"5\"/>"+
            "</style>";

    public static String fieldValue = "<style name=\"fieldValue\""+fontName+" forecolor=\"#535353\" fontSize=\"10\">"+
            "<box leftPadding=\"5\"/>"+
            "</style>";

    /**
     * Draws only a right-side rule; detailFieldValue and detailFieldLink draw a left-side one, so
     * a key next to a value shows one dividing line.
     */
    public static String detailFieldKey = "<style name=\"detailFieldKey\" vAlign=\"Middle\" forecolor=\"#535353\" fontSize=\"10\" "+fontName+">"+
            "<box leftPadding=\"5\">"+
            "<rightPen lineWidth=\"0.25\" lineColor=\"#535353\"/>"+
            "</box>"+
            "</style>";


    public static String detailFieldValue = "<style name=\"detailFieldValue\" vAlign=\"Middle\""+fontName+" forecolor=\"#535353\">"+
            "<box leftPadding=\"5\">"+
            "<leftPen lineWidth=\"0.25\" lineColor=\"#535353\"/>"+
            "</box>"+
            "</style>";

    public static String detailFieldLink = "<style name=\"detailFieldLink\" vAlign=\"Middle\""+fontName+" forecolor=\"#114070\">"+
            "<box leftPadding=\"5\">"+
            "<leftPen lineWidth=\"0.25\" lineColor=\"#535353\"/>"+
            "</box>"+
            "</style>";

    /**
     * Bold header text with the same left rule as detailFieldValue.
     */
    public static String detailListHeader = "<style name=\"detailListHeader\" vAlign=\"Middle\" forecolor=\"#535353\" fontSize=\"10\" isBold=\"true\""+fontName+">"+
            "<box leftPadding=\"5\">"+
            "<leftPen lineWidth=\"0.25\" lineColor=\"#535353\"/>"+
            "</box>"+
            "</style>";

    /**
     * Draws a full border with the left edge specified again.
     */
    public static String border = "<style name=\"border\" forecolor=\"#535353\">"+
            "<box>"+"<pen lineWidth=\"0.25\" lineColor=\"#535353\"/>"+
            "<leftPen lineWidth=\"0.25\" lineColor=\"#535353\"/>"+
            "</box>"+
            "</style>";

    /**
     * Builds a style named tree whose conditional styles test the report's level field. It uses
     * intValue, so the field must be numeric. Padding is 5 for level 0 and 5 + 10 × level for
     * levels 1 to 9; for example, level 3 gives 35. Any level of 10 or more gets 105. A negative
     * level matches no condition and keeps the base style, which has no box.
     */
    public static String getTreeStyle(){

        Integer leftTreePadding = 5;

        // The outer style element is left open here and closed only by the last fragment, so every
        // conditional style nests inside it.
        String treeStyle = "<style name=\"tree\""+fontName+" vAlign=\"Middle\" forecolor=\"#535353\">"+
                "<conditionalStyle>"+"<conditionExpression><![CDATA[new Boolean($F{level}.intValue()== 0)]]></conditionExpression>"+
                "<style>"+"<box leftPadding=\""+leftTreePadding+"\">"+
                "<pen lineWidth=\"0.25\" lineColor=\"#ACA5A5\"/>"+
                "</box>"+
                "</style>"+"</conditionalStyle>";

        // Declared outside the loop because its final value, 10, is reused for the catch-all
        // condition.
        int i =1;
        for( ; i < 10; i++){
            treeStyle = treeStyle+"<conditionalStyle><conditionExpression><![CDATA[new Boolean($F{level}.intValue()=="+i+")]]></conditionExpression>"+
                    "<style>"+"<box leftPadding=\""+ (leftTreePadding + (i * 10)) +"\">"+
                    "<pen lineWidth=\"0.25\" lineColor=\"#ACA5A5\"/>"+
                    "</box>"+
                    "</style>"+"</conditionalStyle>";
        }

        // Using >= means levels beyond 10 keep a padding of 105 instead of growing further.
        treeStyle = treeStyle+"<conditionalStyle><conditionExpression><![CDATA[new Boolean($F{level}.intValue()>="+i+")]]></conditionExpression>"+
                "<style>"+"<box leftPadding=\""+ (leftTreePadding + (i * 10)) +"\">"+
                "<pen lineWidth=\"0.25\" lineColor=\"#ACA5A5\"/>"+
                "</box>"+
                "</style>"+"</conditionalStyle>"+
                "</style>";

        return treeStyle;


    }


}
