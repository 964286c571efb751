package com.fenvarix.herndonnail.bookonline;

/**
 * A service chosen in BookOnline with the staff member chosen for it.
 */
public class SelectedServices {
	String serviceId, serviceName, employeeId, employeeName;

	/**
	 * employeeId "0" means any staff, as BookOnline adds it.
	 */
	SelectedServices(String serviceId, String serviceName, String employeeId, String employeeName) {
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.employeeId = employeeId;
		this.employeeName = employeeName;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getEmployeeId() {
		return employeeId;
	}
}
