// Stand-in for the salon's server that the app reaches through Globals' URLs: own code, data in memory seeded from salon-data.txt beside it.
package com.fenvarix.salonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Start with start(port) (0 = any free port), put getBaseUrl() into Globals.SERVER_URL, and act
 * as the salon's staff with setRequestStatus. main(port) runs it alone.
 */
public class SalonServer {
	static final String[] REQUEST_KEYS = { "user_name", "user_email", "user_phone", "user_service",
			"user_appoinment_date", "user_appoinment_text", "user_info", "user_device_id",
			"service_providers" };

	HttpServer http;
	List<String[]> seed = new ArrayList<String[]>();
	// clientid, slc_id, first name, last name, email, password
	List<String[]> clients = new ArrayList<String[]>();
	// appt id, salon, slc_id, service id, employee id, yyyy-MM-dd, start HHmm, finish HHmm, notes
	List<String[]> bookings = new ArrayList<String[]>();
	Map<String, Map<String, Object>> requests = new LinkedHashMap<String, Map<String, Object>>();
	Map<String, String> settings = new HashMap<String, String>();
	int nextRequest = 1, nextClient = 1, nextAppt = 1;

	public static SalonServer start(int port) throws IOException {
		SalonServer server = new SalonServer();
		server.load();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public String getBaseUrl() {
		return "http://localhost:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Salon server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getBaseUrl());
	}

	void load() throws IOException {
		InputStream in = SalonServer.class.getResourceAsStream("salon-data.txt");
		if (in == null)
			in = new FileInputStream("stubs/servers/com/fenvarix/salonserver/salon-data.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("client")) {
				clients.add(Arrays.copyOfRange(f, 1, f.length));
				nextClient = Math.max(nextClient, Integer.parseInt(f[1]) + 1);
			} else if (f[0].equals("booking")) {
				String[] b = Arrays.copyOfRange(f, 1, f.length);
				if (b[5].startsWith("+") || b[5].startsWith("-"))
					b[5] = LocalDate.now().plusDays(Integer.parseInt(b[5].replace("+", ""))).toString();
				bookings.add(b);
				nextAppt = Math.max(nextAppt, Integer.parseInt(b[0]) + 1);
			} else
				seed.add(f);
		}
		reader.close();
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		form(ex.getRequestURI().getRawQuery(), p);
		form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String[] path = ex.getRequestURI().getPath().split("/");
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		if (path.length == 3 && path[1].equals("images")) {
			body = image(path[2]);
			type = "image/png";
		} else {
			Object reply;
			try {
				reply = path.length > 3 && path[1].equals("salons") ? route(path[2], path, p) : null;
			} catch (Exception e) {
				reply = map("status", false, "msg", "Bad request: " + e.getMessage());
				code = 400;
			}
			if (reply == null) {
				reply = map("status", false, "msg", "Unknown call");
				code = 404;
			}
			body = json(reply).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	Object route(String salon, String[] path, Map<String, String> p) {
		String sub = path.length > 4 ? path[4] : "";
		Map<String, Object> request = path.length > 5 ? request(salon, path[5]) : null;
		List<Object> list = new ArrayList<Object>();
		switch (path[3]) {
		case "beacons":
			for (String[] b : rows("beacon", salon))
				list.add(map("major", Integer.parseInt(b[2]), "minor", Integer.parseInt(b[3]), "beacon_name", b[4]));
			return map("status", !list.isEmpty(), "beacons", list);
		case "beacon_info":
			for (String[] b : rows("beacon", salon))
				if (b[2].equals(p.get("major")) && b[3].equals(p.get("minor")))
					return map("status", true, "beacon_name", b[4], "special_title", b[5], "special_image", imageUrl(b[6]));
			return map("status", false);
		case "notifications":
			for (String[] n : rows("notification", salon))
				list.add(map("type", n[2], "push_message", n[3], "sent_on", n[4], "image", imageUrl(n[5])));
			return map("status", !list.isEmpty(), "notifications", list);
		case "settings":
			if (value(p, "email").isEmpty())
				return map("status", false, "msg", "No email given");
			settings.put(value(p, "email").toLowerCase(), value(p, "email_option") + "," + value(p, "text_option"));
			return map("status", true);
		case "services":
			for (String[] s : rows("service", salon))
				list.add(map("service_id", s[2], "service", s[3], "price", s[4], "length", s[5]));
			return map("status", !list.isEmpty(), "services", list);
		case "staff":
			for (String[] s : rows("staff", salon))
				list.add(map("employee_id", s[2], "employee", s[3]));
			return map("status", !list.isEmpty(), "staff", list);
		case "requests":
			return requests(salon, sub, path.length > 5 ? path[5] : "", request, p);
		case "register":
			return register(p);
		case "openings":
			return openings(salon, p);
		case "book":
			return book(salon, p);
		case "slc_appointments":
			return slcAppointments(salon, value(p, "slc_id"), sub.equals("past"));
		}
		return null;
	}

	Object requests(String salon, String sub, String id, Map<String, Object> request, Map<String, String> p) {
		if (sub.isEmpty()) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> r : requests.values())
				if (r.get("salon_id").equals(salon) && r.get("user_device_id").equals(value(p, "device_id")))
					list.add(r);
			return list;
		}
		if (sub.equals("new")) {
			request = new LinkedHashMap<String, Object>();
			request.put("appointment_id", "" + nextRequest);
			for (String key : REQUEST_KEYS)
				request.put(key, value(p, key));
			request.put("status_reservation", "New");
			request.put("status", "Open");
			request.put("recommendations", "");
			request.put("appointment_recommended_notes", "");
			request.put("response", "");
			request.put("salon_id", salon);
			String error = check(request);
			if (error != null)
				return map("status", false, "msg", error);
			requests.put("" + nextRequest++, request);
			return map("status", true, "request", request);
		}
		if (sub.equals("status")) {
			request = request == null ? null : setRequestStatus(id, value(p, "status"), value(p, "dates"), p.get("notes"), p.get("booking"));
			return request == null ? map("status", false, "msg", "Unknown request, status or date") : map("status", true, "request", request);
		}
		if (request == null)
			return map("status", false, "msg", "Unknown request");
		if (sub.equals("update")) {
			if (!request.get("status_reservation").equals("New"))
				return map("status", false, "msg", "This request is no longer pending");
			Map<String, Object> changed = new LinkedHashMap<String, Object>(request);
			for (String key : REQUEST_KEYS)
				if (p.containsKey(key) && !key.equals("user_device_id"))
					changed.put(key, value(p, key));
			String error = check(changed);
			if (error != null)
				return map("status", false, "msg", error);
			request.putAll(changed);
		} else if (sub.equals("cancel")) {
			request.put("status_reservation", "Cancelled");
		} else if (sub.equals("respond")) {
			if (!request.get("status_reservation").equals("Recommended") || value(p, "response").isEmpty())
				return map("status", false);
			request.put("response", value(p, "response"));
			request.put("status_reservation", "Responded");
			return map("status", true);
		} else
			return null;
		return map("status", true, "request", request);
	}

	static String check(Map<String, Object> request) {
		if (request.get("user_device_id").toString().isEmpty())
			return "No device id";
		if (request.get("user_name").toString().isEmpty())
			return "Please enter your name";
		return isDate(request.get("user_appoinment_date").toString()) ? null : "Please choose the date and time";
	}

	static boolean isDate(String value) {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH);
		format.setLenient(false);
		try {
			format.parse(value);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * The salon side, as the staff do: status Confirmed (dates: the confirmed date, optional),
	 * Cancelled, or Recommended (dates: ";"-joined MM/dd/yyyy hh:mm a, notes shown with them);
	 * booking, when given, becomes the request's booking-system "status". Null when refused.
	 */
	public synchronized Map<String, Object> setRequestStatus(String id, String status, String dates, String notes, String booking) {
		Map<String, Object> request = requests.get(id);
		dates = dates == null ? "" : dates.trim();
		if (request == null || !Arrays.asList("Confirmed", "Cancelled", "Recommended").contains(status)
				|| (status.equals("Recommended") && dates.isEmpty()))
			return null;
		for (String date : dates.split(";"))
			if (!dates.isEmpty() && !isDate(date.trim()))
				return null;
		request.put("status_reservation", status);
		if (status.equals("Confirmed") && !dates.isEmpty())
			request.put("user_appoinment_date", dates.split(";")[0].trim());
		if (status.equals("Recommended")) {
			request.put("recommendations", dates);
			request.put("response", "");
		}
		if (notes != null)
			request.put("appointment_recommended_notes", notes);
		if (booking != null && !booking.isEmpty())
			request.put("status", booking);
		return request;
	}

	Map<String, Object> request(String salon, String id) {
		Map<String, Object> request = requests.get(id);
		return request != null && request.get("salon_id").equals(salon) ? request : null;
	}

	Object register(Map<String, String> p) {
		String email = value(p, "Email");
		if (value(p, "FirstName").isEmpty() || email.isEmpty() || value(p, "Password").isEmpty())
			return map("status", 0, "msg", "Please enter all fields");
		for (String[] c : clients)
			if (c[4].equalsIgnoreCase(email))
				return map("status", 2, "msg", "This email address is already registered with the salon.");
		String[] client = { "" + nextClient, "" + (nextClient + 4000), value(p, "FirstName"), value(p, "LastName"), email, value(p, "Password") };
		nextClient++;
		clients.add(client);
		return map("status", 1, "clientid", client[0], "slc_id", client[1]);
	}

	Object openings(String salon, Map<String, String> p) {
		String[] services = split(value(p, "ServiceIds")), employees = split(value(p, "EmployeeIds"));
		List<Object> rows = new ArrayList<Object>();
		Map<String, Object> reply = map("status", 0, "num_services", services.length, "openings", rows);
		for (String s : services)
			if (row("service", salon, s) == null)
				return reply;
		if (services.length == 0)
			return reply;
		LocalDate today = LocalDate.now(), from = today, to = today;
		int limit = 30, fromTime = 0, toTime = 24 * 60, endBy = 24 * 60;
		switch (value(p, "Date")) {
		case "tomorrow": from = to = today.plusDays(1); break;
		case "thisweek": to = today.plusDays(6); break;
		case "first": to = today.plusDays(60); limit = 1; break;
		case "custom":
			from = LocalDate.parse(value(p, "FromDate"));
			to = LocalDate.parse(value(p, "ToDate"));
			if (to.isAfter(from.plusDays(31)))
				to = from.plusDays(31);
		}
		switch (value(p, "Time")) {
		case "morning": toTime = 12 * 60; break;
		case "afternoon": fromTime = 12 * 60; toTime = 17 * 60; break;
		case "evening": fromTime = 17 * 60; break;
		case "custom": fromTime = minutes(value(p, "FromTime")); endBy = minutes(value(p, "ToTime"));
		}
		int now = minutes(LocalDateTime.now()), choice = 0;
		for (LocalDate day = from.isBefore(today) ? today : from; !day.isAfter(to) && choice < limit; day = day.plusDays(1)) {
			int[] hours = hours(salon, day);
			for (int start = hours[0]; start < hours[1] && choice < limit; start += 30) {
				if ((day.equals(today) && start <= now) || start < fromTime || start >= toTime)
					continue;
				List<Map<String, Object>> group = new ArrayList<Map<String, Object>>();
				int time = start;
				for (int i = 0; i < services.length; i++) {
					String[] service = row("service", salon, services[i]);
					int length = Integer.parseInt(service[5]);
					String[] employee = freeEmployee(salon, i < employees.length ? employees[i] : "", day, time, time + length);
					if (employee == null)
						break;
					group.add(map("nchoiceno", "", "iservid", service[2], "iempid", employee[2], "service", service[3],
							"employee", employee[3], "ddate", day.toString(), "cday", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US),
							"cmstarttime", hhmm(time), "cmfinishtime", hhmm(time + length), "nstartlen", "" + length,
							"ngaplen", "0", "nfinishlen", "0", "m_display_price", service[4], "iappttype", "0",
							"iresourceid", "0", "igenderid", "0"));
					time += length;
				}
				if (group.size() < services.length || time > hours[1] || time > endBy)
					continue;
				choice++;
				for (Map<String, Object> row : group)
					row.put("nchoiceno", "" + choice);
				rows.addAll(group);
			}
		}
		reply.put("status", 1);
		return reply;
	}

	Object book(String salon, Map<String, String> p) {
		String[] client = null;
		for (String[] c : clients)
			if (c[1].equals(value(p, "slc_id")) || c[0].equals(value(p, "ClientId")))
				client = c;
		if (client == null)
			return map("status", 0, "msg", "Unknown client");
		String[] services = split(value(p, "ServiceIds")), employees = split(value(p, "EmployeeIds")),
				checkIn = split(value(p, "CheckInTime")), checkOut = split(value(p, "CheckOutTime"));
		LocalDate day = LocalDate.parse(value(p, "AppointmentDate"));
		int[] hours = hours(salon, day);
		int n = services.length;
		if (n == 0 || employees.length != n || checkIn.length != n || checkOut.length != n)
			return map("status", 0, "msg", "Incomplete booking");
		for (int i = 0; i < n; i++) {
			int start = minutes(checkIn[i]), end = minutes(checkOut[i]);
			if (row("service", salon, services[i]) == null || start < hours[0] || end > hours[1] || end <= start
					|| LocalDateTime.of(day, java.time.LocalTime.of(start / 60, start % 60)).isBefore(LocalDateTime.now())
					|| freeEmployee(salon, employees[i], day, start, end) == null)
				return map("status", 0, "msg", "That time is no longer available");
		}
		String id = "" + nextAppt++;
		for (int i = 0; i < n; i++)
			bookings.add(new String[] { id, salon, client[1], services[i], employees[i], day.toString(), checkIn[i], checkOut[i], value(p, "notes") });
		return map("status", 1, "AppointmentId", id);
	}

	Object slcAppointments(String salon, String slcId, boolean past) {
		List<Object> list = new ArrayList<Object>();
		boolean known = false;
		for (String[] c : clients)
			known |= c[1].equals(slcId);
		List<String[]> found = new ArrayList<String[]>();
		for (String[] b : bookings)
			if (b[1].equals(salon) && b[2].equals(slcId) && (b[5] + b[6]).compareTo(LocalDate.now() + hhmm(minutes(LocalDateTime.now()))) < 0 == past)
				found.add(b);
		Comparator<String[]> order = Comparator.comparing(b -> b[5] + b[6]);
		found.sort(past ? order.reversed() : order);
		for (String[] b : found) {
			String[] d = b[5].split("-");
			list.add(map("appt_id", Integer.parseInt(b[0]), "service", row("service", salon, b[3])[3], "emp", row("staff", salon, b[4])[3],
					"date", d[1] + "/" + d[2] + "/" + d[0], "time", b[6].substring(0, 2) + ":" + b[6].substring(2), "service_type", "S"));
		}
		return map("status", known, "appt_type", "mill", "appointments", list);
	}

	/** The staff member (any of the salon's when the id is empty or 0) with no booking overlapping. */
	String[] freeEmployee(String salon, String id, LocalDate day, int start, int end) {
		for (String[] staff : rows("staff", salon)) {
			if (!id.isEmpty() && !id.equals("0") && !id.equals(staff[2]))
				continue;
			boolean free = true;
			for (String[] b : bookings)
				if (b[1].equals(salon) && b[4].equals(staff[2]) && b[5].equals(day.toString())
						&& minutes(b[6]) < end && start < minutes(b[7]))
					free = false;
			if (free)
				return staff;
		}
		return null;
	}

	/** Opening and closing minute of the day; {0, 0} when closed. */
	int[] hours(String salon, LocalDate day) {
		for (String[] h : rows("hours", salon))
			if (h[2].contains(day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US)))
				return new int[] { minutes(h[3]), minutes(h[4]) };
		return new int[] { 0, 0 };
	}

	List<String[]> rows(String kind, String salon) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] f : seed)
			if (f[0].equals(kind) && f[1].equals(salon))
				found.add(f);
		return found;
	}

	String[] row(String kind, String salon, String id) {
		for (String[] f : rows(kind, salon))
			if (f[2].equals(id))
				return f;
		return null;
	}

	String imageUrl(String image) {
		return image.isEmpty() || image.startsWith("http") ? image : getBaseUrl() + image;
	}

	/** A plain square of one colour, picked from the name. */
	static byte[] image(String name) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < 96; x++)
			for (int y = 0; y < 96; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2, 4));
	}

	static int minutes(LocalDateTime time) {
		return time.getHour() * 60 + time.getMinute();
	}

	static String hhmm(int minutes) {
		return String.format("%02d%02d", minutes / 60, minutes % 60);
	}

	static String[] split(String list) {
		return list.isEmpty() ? new String[0] : list.split(",");
	}

	static String value(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key).trim() : "";
	}

	static void form(String text, Map<String, String> p) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object item : (List<?>) o)
				b.append(b.length() == 0 ? "[" : ",").append(json(item));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (!(o instanceof String))
			return String.valueOf(o);
		for (char c : ((String) o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		return "\"" + b + "\"";
	}
}
