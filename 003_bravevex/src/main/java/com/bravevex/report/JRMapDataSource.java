/*
 * Feeds a string map to JasperReports as rows, one per entry, in the map's iteration order. next
 * advances an entry iterator. getFieldValue maps a field named key or value to the current entry's
 * key or value as a string. A null map leaves the iterator unset, so the report gets no rows.
 */
package com.bravevex.report;

import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * JRDataSource used to populate data in Jasper File
 */
public class JRMapDataSource implements JRDataSource{

    /**
     * Stays null when the constructor receives a null map, which next treats as an empty source.
     */
    private Iterator it = null;

    private Map.Entry<String, String> record = null;

    public JRMapDataSource(Map<String, String> map){
        if(map != null)
            this.it = map.entrySet().iterator();
    }

    @Override
    public boolean next() throws JRException {

        boolean hasNext = false;
        if(it != null) {
            hasNext = it.hasNext();
            if(hasNext)
                record = (Map.Entry)this.it.next();
        }
        return hasNext;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {

        Object value = null;

        String fieldName = field.getName();

        // Any other field name yields null. This is valid only after next has returned true,
        // because record is still null before the first row.
        if ("key".equals(fieldName)){
            value = record.getKey();
        } else if ("value".equals(fieldName)) {
            value = record.getValue();
        }
        if(value != null){
            return value.toString();
        }
        return value;
    }
}
