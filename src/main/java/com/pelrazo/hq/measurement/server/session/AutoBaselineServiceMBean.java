/*
 * Exposes the baseline service's per-run metric limit as a read-write JMX attribute. Both the
 * getter and the setter delegate to the injected AutoBaselineService.
 */
package com.pelrazo.hq.measurement.server.session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource(value = "hyperic.jmx:type=Service,name=AutoBaseline")
@Component
public class AutoBaselineServiceMBean {
	private AutoBaselineService autoBaselineService;

	@Autowired
	public AutoBaselineServiceMBean(AutoBaselineService autoBaselineService) {
		this.autoBaselineService = autoBaselineService;
	}

	@ManagedAttribute
	public int getMax() {
		return this.autoBaselineService.getMax();
	}

	@ManagedAttribute
	public void setMax(int max) {
		this.autoBaselineService.setMax(max);
	}
}
