package com.pelrazo.hq.reporting.server.session;

import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Feeds a report the rows of a data gatherer: each field is read as the row's bean property of the
 * field's name.
 */
public class HypericDataSource implements JRDataSource {

    private final Iterator<?> rows;
    private Object current;

    public HypericDataSource(DataGatherer gatherer, Map parameters) throws ReportingException {
        rows = gatherer.getData(parameters).iterator();
    }

    public boolean next() throws JRException {
        if (!rows.hasNext()) {
            return false;
        }
        current = rows.next();
        return true;
    }

    public Object getFieldValue(JRField field) throws JRException {
        try {
            return new BeanWrapperImpl(current).getPropertyValue(field.getName());
        } catch (RuntimeException e) {
            throw new JRException("No property " + field.getName() + " in " + current, e);
        }
    }
}
