/*
 * A plain, mutable record of one appointment request. Each field is written through its setter and
 * read back through its getter, and the class holds no logic, so it does not check values or keep
 * them consistent with each other.
 */
package com.fenvarix.herndonnail.appointments;

/**
 * One appointment request as the server lists it for this device (AppointmentList) and as
 * ApptInfo and Reservation show it.
 */
public class ApptObj {
	/**
	 * Every string starts as null until its setter runs, so readers must handle null for any field
	 * that was never filled. apptText can be set here but has no getter.
	 */
	String apptId, name, email, phone, service, apptDate, apptText, addlInfo, deviceId, status,
			serviceProviders, recommendations, recommendationNotes, response;
	/**
	 * A separate number from the status string; it stays 0 until setStatusInt is called, and
	 * nothing here keeps it in step with status.
	 */
	int statusInt;

	public String getApptId() { return apptId; }
	public void setApptId(String apptId) { this.apptId = apptId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getService() { return service; }
	public void setService(String service) { this.service = service; }
	public String getApptDate() { return apptDate; }
	public void setApptDate(String apptDate) { this.apptDate = apptDate; }
	public void setApptText(String apptText) { this.apptText = apptText; }
	public String getAddlInfo() { return addlInfo; }
	public void setAddlInfo(String addlInfo) { this.addlInfo = addlInfo; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getServiceProviders() { return serviceProviders; }
	public void setServiceProviders(String serviceProviders) { this.serviceProviders = serviceProviders; }
	public String getRecommendations() { return recommendations; }
	public void setRecommendations(String recommendations) { this.recommendations = recommendations; }
	public String getRecommendationNotes() { return recommendationNotes; }
	public void setRecommendationNotes(String recommendationNotes) { this.recommendationNotes = recommendationNotes; }
	public String getResponse() { return response; }
	public void setResponse(String response) { this.response = response; }
	public int getStatusInt() { return statusInt; }
	public void setStatusInt(int statusInt) { this.statusInt = statusInt; }
}
