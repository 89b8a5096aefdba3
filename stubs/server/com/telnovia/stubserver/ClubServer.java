/*
 * Stand-in for the club's cloud back end (the web API behind TelnoviaClient/HttpConnect) and for its
 * SMS gateway: an in-memory HTTP server on 127.0.0.1 that stores what the app sends and answers from
 * that. Wire protocol and calls as in specs/server.md. The SMS code "sent" to a phone is kept for a
 * run or test to deliver (smsCode).
 */
package com.telnovia.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleDetailsPreventiveContract;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClubServer {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final String API = "/api/";
	private static final String DELETE_FIELD = "DELETE_FIELD";
	// the client's request date format (Convert.DateToString)
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}");
	// calls that carry no session
	private static final List<String> OPEN = List.of("login", "versionLogin", "GetUserByRegToken", "GetSmsKeyByPhoneNum",
			"SetSmsKeyAndOsByPhoneNum", "GetClubTermsOfUse", "GetClubsByRegion");

	private final HttpServer http;
	private final Random random = new Random();
	private long nextId = 1;
	private String about = "";
	private String latestAppVersion = "";

	// stored state
	private final Map<String, JsonObject> clubs = new LinkedHashMap<>();
	private final Map<String, JsonObject> members = new LinkedHashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> regTokens = new HashMap<>();		// token -> member id
	private final Map<String, String> sessions = new HashMap<>();		// sid -> member id
	private final Map<String, String[]> smsCodes = new HashMap<>();		// phone digits -> {code, club id}
	private final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
	private final Map<String, Map<String, Boolean>> links = new HashMap<>();	// member id -> vehicle id -> is owner
	private final Map<String, Long> vehicleAdded = new HashMap<>();
	private final Map<String, String> vehicleAddedBy = new HashMap<>();
	private final Map<String, List<JsonObject>> messages = new HashMap<>();	// push messages per member
	private final Map<Long, JsonObject> trips = new LinkedHashMap<>();
	private final Map<Long, JsonObject> tickets = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();			// path below /files/ -> content
	private final List<String> uploadTokens = new ArrayList<>();
	private final Map<String, List<JsonObject>> records = new HashMap<>();	// call name -> what it was sent (messages, settings, accidents...)

	// reference data
	private final List<JsonObject> models = new ArrayList<>();			// one row per make, model, year and trim
	private final Map<String, String> errorCodes = new HashMap<>();
	private final List<JsonObject> benefits = new ArrayList<>();
	private final Map<String, List<JsonObject>> contactTypes = new HashMap<>();
	private final List<JsonObject> rideTypes = new ArrayList<>();
	private final Map<String, int[]> preferredFunctions = new HashMap<>();

	private ClubServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static ClubServer start() throws IOException {
		return new ClubServer();
	}

	private static ClubServer shared;

	/** The one server of this JVM, started on first use; points the app at it (club.api.url), which Utils reads once. */
	public static synchronized ClubServer shared() throws IOException {
		if (shared == null) {
			shared = start();
			System.setProperty("club.api.url", shared.url());
		}
		return shared;
	}

	public void stop() {
		http.stop(0);
	}

	/** Base URL of the web API, as the app's API_URL constants hold it (ends with "/"). */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + API;
	}

	/** The last SMS code "sent" to this phone number, or null. */
	public synchronized String smsCode(String phone) {
		String[] sent = smsCodes.get(digits(phone));
		return sent == null ? null : sent[0];
	}

	// ---------------------------------------------------------------------------------------------
	// seed data
	// ---------------------------------------------------------------------------------------------
	public synchronized void addClub(String clubId, String name, String country) {
		clubs.put(clubId, obj("ClubID", clubId, "ClubName", name, "Country", country));
	}

	/** Contact details of a club added before, returned in its club profile. */
	public synchronized void addClubContacts(String clubId, String mainPhone, String emergencyPhone, String email, String website, String city, String street) {
		JsonObject c = clubs.get(clubId);
		for (Map.Entry<String, JsonElement> e : obj("MainPhoneNumber", mainPhone, "EmergencyPhone", emergencyPhone, "email", email,
				"WebsiteLink", website, "CityAddress", city, "StreetAddress", street).entrySet()) {
			c.add(e.getKey(), e.getValue());
		}
	}

	public synchronized void addVehicleType(int makeId, String make, int modelId, String model, int year, int trimId, String trim) {
		models.add(obj("makeId", makeId, "make", make, "modelId", modelId, "model", model, "year", year, "trimId", trimId, "trim", trim));
	}

	public synchronized void addErrorCode(String code, String description) {
		errorCodes.put(code, description);
	}

	/** A benefit of the club; dataTypeId 2 (DbEnums.BenefitsDataType.Image) carries a base64 image in data, others text. */
	public synchronized void addBenefit(String clubId, int typeId, int dataTypeId, String data, int membershipLevelId, long dateExpired) {
		JsonObject filter = obj("id", nextId++, "clubID", clubId, "membershipLevelID", membershipLevelId);
		benefits.add(obj("id", nextId++, "clubID", clubId, "typeID", typeId, "dataTypeID", dataTypeId, "data", data,
				"dateEntered", System.currentTimeMillis(), "dateExpired", dateExpired, "archive", false, "benefitFilter", filter));
	}

	public synchronized void addContactType(String clubId, int id, String name, boolean preventive) {
		List<JsonObject> types = contactTypes.computeIfAbsent(clubId, k -> new ArrayList<>());
		types.add(obj("ID", id, "ClubID", clubId, "DisplayName", name, "Description", name, "IsArchived", false,
				"OrderIndex", types.size(), "isPreventive", preventive));
	}

	public synchronized void addRideType(long id, String name) {
		rideTypes.add(obj("id", id, "name", name));
	}

	public synchronized void setPreferredFunctions(String clubId, int... typeIds) {
		preferredFunctions.put(clubId, typeIds);
	}

	public synchronized void setAbout(String text) {
		about = text;
	}

	public synchronized void setLatestAppVersion(String version) {
		latestAppVersion = version;
	}

	/** A member invited by link: GetUserByRegToken finds it by the token. */
	public synchronized void addInvitation(String regToken, String clubId, String phone, String firstName, String lastName) {
		JsonObject m = newMember(clubId, phone);
		m.addProperty("FirstName", firstName);
		m.addProperty("FamilyName", lastName);
		regTokens.put(regToken, m.get("ID").getAsString());
	}

	/** A file the server holds (logos, sounds, terms), served at url()/../files/path. */
	public synchronized void putFile(String path, byte[] content) {
		files.put(path, content);
	}

	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	/** What the app sent to a call that only records (VehicleMessage, VehicleMessagePost, updateVehicleAccidentWithTime, ...). */
	public synchronized List<JsonObject> records(String call) {
		return new ArrayList<>(records.getOrDefault(call, new ArrayList<>()));
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP
	// ---------------------------------------------------------------------------------------------
	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (path.startsWith("/files/")) {
			byte[] f = files.get(path.substring(7));
			reply(ex, f == null ? 404 : 200, f == null ? new byte[0] : f);
			return;
		}
		if (path.startsWith("/upload/")) {
			boolean known = uploadTokens.remove(path.substring(8));
			if (known) {
				upload(body, type.substring(type.indexOf("boundary=") + 9));
			}
			reply(ex, known ? 200 : 404, new byte[0]);
			return;
		}
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		if (body.length > 0) {
			params(new String(body, StandardCharsets.UTF_8)).forEach(p::putIfAbsent);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals("call")) {
			name = p.getOrDefault("method", "");
		}
		JsonObject env = new JsonObject();
		String memberId = sessions.get(p.getOrDefault("sid", ""));
		Object res;
		try {
			if (!OPEN.contains(name) && memberId == null) {
				throw new IllegalStateException("Session Expired");
			}
			res = call(name, p, memberId == null ? null : members.get(memberId), base);
			env.addProperty("Error", "");
		} catch (RuntimeException e) {
			res = "";
			env.addProperty("Error", e instanceof IllegalStateException ? e.getMessage() : "Error " + e);
		}
		env.add("Responce", res instanceof JsonElement ? (JsonElement) res : new JsonPrimitive(String.valueOf(res)));
		reply(ex, 200, GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		// a content type as a real server sends (URLConnection.getContent needs one)
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// query or form body: first value of a key wins, each value decoded once, "null" means empty
	private static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<>();
		if (query == null) {
			return p;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty() || eq < 0) {
				continue;
			}
			String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			p.putIfAbsent(pair.substring(0, eq), v.equals("null") ? "" : v);
		}
		return p;
	}

	// multipart/form-data from HttpConnect.MultipartUtility: the file is kept under upload/<memberId>/<filename>
	private void upload(byte[] body, String boundary) {
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		byte[] content = null;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String value = part.substring(head + 4, part.lastIndexOf("\r\n"));
			Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part.substring(0, head));
			name.find();
			if (name.group(3) != null) {
				fileName = name.group(3);
				// the client writes one CRLF more after the file
				content = value.substring(0, value.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			} else {
				fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		files.put("upload/" + fields.get("memberId") + "/" + fileName, content);
	}

	// ---------------------------------------------------------------------------------------------
	// the calls (wire names as in specs/server.md §3)
	// ---------------------------------------------------------------------------------------------
	private Object call(String name, Map<String, String> p, JsonObject me, String base) {
		String myId = me == null ? null : me.get("ID").getAsString();
		switch (name) {
		case "login":
		case "versionLogin": {
			JsonObject lm = JsonParser.parseString(p.get("object")).getAsJsonObject();
			JsonObject m = members.get(str(lm, "user"));
			if (m == null) {
				throw new IllegalStateException("Exception Login failed: User not found");
			}
			if (m.get("IsArchive").isJsonPrimitive() && m.get("IsArchive").getAsBoolean()) {
				throw new IllegalStateException("User was deleted");
			}
			if (!str(lm, "password").equals(passwords.get(str(m, "ID")))) {
				throw new IllegalStateException("Exception Login failed: Incorrect Password");
			}
			if (p.containsKey("appVersion")) {
				m.addProperty("AppVersion", p.get("appVersion"));
			}
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, str(m, "ID"));
			return sid;
		}
		case "GetClubsByRegion": {
			JsonArray a = new JsonArray();
			for (JsonObject c : clubs.values()) {
				if (str(c, "Country").equalsIgnoreCase(p.getOrDefault("region", ""))) {
					a.add(clubDto(c, base));
				}
			}
			return a;
		}
		case "GetClubTermsOfUse":
			return clubFile(club(p.get("ClubID")), "terms.pdf", base);
		case "getClubInfoForMember":
			return flat(clubInfo(club(str(me, "ClubID")), base));
		case "GetSmsKeyByPhoneNum": {
			String phone = digits(p.get("phoneNum"));
			String clubId = club(p.get("clubID")).get("ClubID").getAsString();
			JsonObject m = byPhone(phone);
			if (m != null && !str(m, "ClubID").equals(clubId)) {
				throw new IllegalStateException("Error: phone number already register to another club");
			}
			smsCodes.put(phone, new String[] {String.format("%06d", random.nextInt(1000000)), clubId});
			return "";
		}
		case "SetSmsKeyAndOsByPhoneNum": {
			String phone = digits(p.get("phoneNum"));
			String[] sent = smsCodes.get(phone);
			if (sent == null || !sent[0].equals(p.get("smsKey"))) {
				throw new IllegalStateException("Error: wrong SMS code");
			}
			smsCodes.remove(phone);
			JsonObject m = byPhone(phone);
			if (m == null) {
				m = newMember(sent[1], phone);
				m.addProperty("StageID", 2);
				message(str(m, "ID"), "Welcome", "Welcome to " + str(club(sent[1]), "ClubName"));
			}
			passwords.put(str(m, "ID"), p.get("appToken"));
			m.addProperty("FirstName", p.get("firstName"));
			m.addProperty("FamilyName", p.get("lastName"));
			m.addProperty("Email", p.get("eMail"));
			m.addProperty("OSTypeID", "ANDROID".equals(p.get("osType")) ? 1 : 2);
			return flat(m);
		}
		case "GetUserByRegToken": {
			JsonObject m = members.get(regTokens.get(p.getOrDefault("regToken", "")));
			if (m == null) {
				throw new IllegalStateException("User not found");
			}
			passwords.put(str(m, "ID"), p.get("appToken"));
			return flat(m);
		}
		case "GetUser":
			return flat(me);
		case "GetUserIDByPhone": {
			JsonObject m = byPhone(digits(p.get("phoneNum")));
			return m == null ? "" : str(m, "ID");
		}
		case "GetUserInfoByPhone": {
			JsonObject m = byPhone(digits(p.get("phoneNum")));
			if (m == null) {
				throw new IllegalStateException("User not found");
			}
			return flat(m);
		}
		case "UpdateUserPost": {
			JsonObject in = JsonParser.parseString(p.get("object")).getAsJsonObject();
			in.remove("ID");
			in.remove("ClubID");
			in.remove("Vehicles");
			String pic = str(in, "Picture");
			if (!pic.isEmpty() && !pic.startsWith("http")) {
				files.put("member/" + myId + ".png", Base64.getMimeDecoder().decode(pic));
				in.addProperty("Picture", base + "files/member/" + myId + ".png");
			}
			merge(me, in);
			return "";
		}
		case "updateUserAppVersion":
			me.addProperty("AppVersion", p.get("appVersion"));
			me.addProperty("OSTypeID", Integer.parseInt(p.get("osType")));
			return "";
		case "isAppUpdateAvailable":
			return String.valueOf(compareVersions(latestAppVersion, p.getOrDefault("appVersion", "")) > 0);
		case "SetMemberProfileMobileSettings": {
			JsonObject s = JsonParser.parseString(p.get("object")).getAsJsonObject();
			record(name, s);
			me.add("IsAutoSms", s.get("IsAutoSms"));
			me.add("IsAutoEmail", s.get("IsAutoEMail"));
			return "";
		}
		case "SetIsAcceptedTermsOfUseForUser":
			me.addProperty("IsAcceptedAppTermOfUse", Boolean.parseBoolean(p.get("isAccepted")));
			me.addProperty("AcceptedAppTermOfUseDate", now());
			return "";
		case "SetMemberBehaviorAnalytics": {
			record(name, obj("MemberID", myId, "BehaviorActionTypeID", Integer.parseInt(p.get("behaviorActionTypeID")),
					"Content", p.get("content"), "Date", now()));
			return "";
		}
		case "setUserAppRegId": {
			JsonObject r = JsonParser.parseString(p.get("object")).getAsJsonObject();
			me.addProperty("RegId", str(r, "RegId"));
			me.addProperty("isRegId", !str(r, "RegId").isEmpty());
			return "";
		}
		case "getMemberPreferredFunctions": {
			JsonArray a = new JsonArray();
			int[] ids = preferredFunctions.getOrDefault(str(me, "ClubID"), new int[0]);
			for (int i = 0; i < ids.length; i++) {
				a.add(obj("MemberID", myId, "MemberPreferredFunctionsTypeID", ids[i], "IsChecked", true, "OrderIndex", i));
			}
			return a;
		}
		case "GetPushMessagesForMember": {
			List<JsonObject> mine = messages.getOrDefault(myId, new ArrayList<>());
			JsonArray a = new JsonArray();
			int skip = Integer.parseInt(p.get("skip"));
			int take = Integer.parseInt(p.get("take"));
			for (int i = mine.size() - 1 - skip; i >= 0 && a.size() < take; i--) {
				a.add(mine.get(i));
			}
			return a;
		}
		case "GetAbout":
			return about;
		case "getErrorCodeExplanation":
			return errorCodes.getOrDefault(p.get("code"), "");
		case "GetBenefitsListForMobileApp": {
			JsonArray a = new JsonArray();
			for (JsonObject b : benefits) {
				if (str(b, "clubID").equals(str(me, "ClubID")) && !b.get("archive").getAsBoolean()
						&& b.get("dateExpired").getAsLong() > System.currentTimeMillis()
						&& b.getAsJsonObject("benefitFilter").get("membershipLevelID").getAsInt() == me.get("MembershipLevelID").getAsInt()) {
					a.add(b);
				}
			}
			return a.size() == 0 ? "No Benefits Found" : a;
		}
		case "GetUploadUrl": {
			String token = UUID.randomUUID().toString();
			uploadTokens.add(token);
			return base + "upload/" + token;
		}
		// ----- vehicles -----
		case "AddVehiclePOST":
		case "UpdateVehiclePost":
		case "updateVehicleByTech":
		case "updateVehicleByTechOverwrite": {
			JsonObject in = JsonParser.parseString(p.get("object")).getAsJsonObject();
			String id = str(in, "ID");
			JsonObject v = name.equals("updateVehicleByTechOverwrite") ? null : vehicles.get(id);
			if (name.equals("UpdateVehiclePost") && v == null) {
				throw new IllegalStateException("Vehicle not found");
			}
			unique(id, in, "VIN", "index_unique_vehicle_profile_vin");
			unique(id, in, "CarUnitID", "index_unique_vehicle_profile_car_unit_id");
			String img = str(in, "Image");
			if (!img.isEmpty() && !img.startsWith("http")) {
				files.put("vehicle/" + id + ".png", Base64.getMimeDecoder().decode(img));
				in.addProperty("Image", base + "files/vehicle/" + id + ".png");
			}
			in.remove("IsOwner");
			if (v == null) {
				v = new JsonObject();
				vehicles.put(id, v);
				vehicleAdded.put(id, System.currentTimeMillis());
				vehicleAddedBy.put(id, myId);
			}
			merge(v, in);
			if (v.get("vehicleDetailsPreventiveContract") == null || v.get("vehicleDetailsPreventiveContract").isJsonNull()) {
				v.add("vehicleDetailsPreventiveContract", GSON.toJsonTree(new VehicleDetailsPreventiveContract()));
			}
			v.getAsJsonObject("vehicleDetailsPreventiveContract").addProperty("VehicleID", id);
			if (name.equals("AddVehiclePOST")) {
				links.computeIfAbsent(myId, k -> new LinkedHashMap<>()).put(id, Boolean.parseBoolean(p.get("isOwner")));
			}
			return "";
		}
		case "DeleteVehicleByVIN": {
			JsonObject v = vehicle(p.get("vin"));
			v.addProperty("IsArchive", true);
			links.getOrDefault(myId, new HashMap<>()).remove(str(v, "ID"));
			return "";
		}
		case "deleteVehicleUnitID":
			vehicle(p.get("vin")).addProperty("CarUnitID", "");
			return "";
		case "GetVehiclesByMemberWithDemoCar": {
			JsonArray a = new JsonArray();
			links.getOrDefault(myId, new HashMap<>()).forEach((id, owner) -> {
				JsonObject v = vehicles.get(id).deepCopy();
				v.addProperty("IsOwner", owner.toString());
				a.add(v);
			});
			return dates(a, "yyyy-MM-dd'T'HH:mm:ss'Z'");
		}
		case "GetVehiclesByVinsAndUnitID": {
			JsonArray a = new JsonArray();
			for (JsonObject v : vehicles.values()) {
				if (!v.get("IsArchive").getAsBoolean() && (matches(v, "VIN", p.get("vin")) || matches(v, "CarUnitID", p.get("unitId")))) {
					a.add(v);
				}
			}
			return dates(a, "yyyy-MM-dd'T'HH:mm:ss'Z'");
		}
		case "getVehicleByLicensePlate": {
			for (JsonObject v : vehicles.values()) {
				if (!v.get("IsArchive").getAsBoolean() && plate(str(v, "LicensePlate")).equals(plate(p.get("licensePlate")))) {
					return infoModel(v, myId);
				}
			}
			return "";
		}
		case "getVehiclesAddedRecently": {
			JsonArray a = new JsonArray();
			long since = System.currentTimeMillis() - Long.parseLong(p.get("days")) * 86400000L;
			vehicleAdded.forEach((id, at) -> {
				if (at >= since && myId.equals(vehicleAddedBy.get(id))) {
					a.add(infoModel(vehicles.get(id), myId));
				}
			});
			return a;
		}
		case "getVehicleYotiSupportedData": {
			JsonObject v = null;
			for (JsonObject c : vehicles.values()) {
				if (plate(str(c, "LicensePlate")).equals(plate(p.get("licensePlate")))) {
					v = c;
				}
			}
			boolean noCan = v != null && v.get("IsNoCan").getAsBoolean();
			return obj("isKnownVehicleType", v != null, "isYotiSupported", v != null && !noCan, "isMustInstallBeacon", noCan);
		}
		case "VehicleMessage": {
			JsonObject vm = JsonParser.parseString(p.get("object")).getAsJsonObject();
			record(name, vm);
			JsonObject v = vehicles.get(str(vm, "VehicleID"));
			if (v != null) {
				v.add("LastVMReportDate", vm.get("messageSent"));
				List<String> codes = new ArrayList<>();
				if (vm.get("errorCodes").isJsonArray()) {
					vm.getAsJsonArray("errorCodes").forEach(c -> codes.add(c.getAsString()));
				}
				v.addProperty("LastVMErrorCodes", String.join(",", codes));
				for (String k : new String[] {"odometer", "ecuOdometer", "accumulatedOdometer"}) {
					if (vm.get(k).isJsonPrimitive() && vm.get(k).getAsDouble() > 0) {
						v.getAsJsonObject("vehicleDetailsPreventiveContract").addProperty("TripsMiles", vm.get(k).getAsInt());
						break;
					}
				}
			}
			return "";
		}
		case "VehicleMessagePost": {
			JsonObject vm = JsonParser.parseString(p.get("object")).getAsJsonObject();
			long recordId = nextId++;
			if (vm.get("customObject").isJsonArray()) {
				for (JsonElement g : vm.getAsJsonArray("customObject")) {
					for (JsonElement a : g.getAsJsonObject().getAsJsonArray("RoadsideRcdAttachs")) {
						JsonObject att = a.getAsJsonObject().getAsJsonObject("RoadsideRcdAttach");
						String path = "roadside/" + recordId + "/" + str(att, "FileName") + ".png";
						files.put(path, Base64.getMimeDecoder().decode(str(att, "Contents")));
						att.addProperty("Contents", base + "files/" + path);
					}
				}
			}
			vm.addProperty("RoadsideRecordID", recordId);
			record(name, vm);
			return "";
		}
		case "updateVehicleAccidentWithTime": {
			byte[] data = Base64.getMimeDecoder().decode(p.get("dataStr"));
			if (data.length != Integer.parseInt(p.get("dataLength"))) {
				throw new IllegalStateException("Error: data length " + data.length + " does not match " + p.get("dataLength"));
			}
			record(name, obj("VehicleID", p.get("vehicleID"), "AccidentTimeStamp", Long.parseLong(p.get("accidentTimeStamp")), "Data", p.get("dataStr")));
			return "";
		}
		case "addVehicleToDriver": {
			JsonObject in = JsonParser.parseString(p.get("object")).getAsJsonObject();
			JsonObject d = byPhone(digits(str(in, "CellularPhone")));
			if (d == null) {
				d = newMember(str(me, "ClubID"), str(in, "CellularPhone"));
				in.remove("ID");
				in.remove("ClubID");
				in.remove("Vehicles");
				merge(d, in);
			}
			vehicle(p.get("vehicleId"));
			links.computeIfAbsent(str(d, "ID"), k -> new LinkedHashMap<>()).put(p.get("vehicleId"), false);
			return "";
		}
		case "VehicleGetAllMakes":
			return catalogue(null, "makeId", "make", null);
		case "VehicleGetMakeYears":
			return catalogue(r -> r.get("makeId").getAsString().equals(p.get("makeId")), "year", "year", null);
		case "VehicleGetModels":
			return catalogue(r -> r.get("makeId").getAsString().equals(p.get("makeId")) && r.get("year").getAsString().equals(p.get("year")),
					"modelId", "model", "makeId");
		case "VehicleGetTrims": {
			JsonArray a = new JsonArray();
			for (JsonObject r : models) {
				if (r.get("modelId").getAsString().equals(p.get("modelId")) && r.get("year").getAsString().equals(p.get("year"))) {
					a.add(obj("ID", r.get("trimId"), "VehicleTrimID", r.get("trimId"), "DisplayName", r.get("trim"), "Year", r.get("year"),
							"model_id", r.get("modelId"), "model_name", r.get("model"), "model_trim", r.get("trim"), "model_year", r.get("year"),
							"model_make_display", r.get("make")));
				}
			}
			return a.size() == 0 ? "" : a;
		}
		// ----- trips -----
		case "StoreTrip": {
			JsonObject t = JsonParser.parseString(p.get("trip")).getAsJsonObject();
			long id = nextId++;
			t.addProperty("serverDate", p.get("date"));
			trips.put(id, t);
			return String.valueOf(id);
		}
		case "getTripsDataByServerId": {
			JsonArray a = new JsonArray();
			for (String id : p.getOrDefault("tripIds", "").split(",")) {
				JsonObject t = id.trim().isEmpty() ? null : trips.get(Long.parseLong(id.trim()));
				if (t != null) {
					a.add(tripData(Long.parseLong(id.trim()), t));
				}
			}
			return a.size() == 0 ? "" : dates(a, "yyyy-MM-dd'T'HH:mm:ss'Z'");
		}
		// ----- tickets -----
		case "getClubContactTypes":
			return GSON.toJsonTree(contactTypes.getOrDefault(str(me, "ClubID"), new ArrayList<>()));
		case "GetAppointmentTicket":
		case "GetAcknowledgetTicket": {
			int ticketType = name.equals("GetAppointmentTicket") ? 3 : 4;
			JsonObject t = null;
			for (JsonObject c : tickets.values()) {
				if (c.get("ticketTypeID").getAsInt() == ticketType && str(c, "memberID").equals(p.get("memberID"))
						&& str(c, "vehicleID").equals(p.get("vehicleID")) && c.getAsJsonObject("ticketStatus").get("id").getAsInt() != 2) {
					t = c.deepCopy();
				}
			}
			if (t == null) {
				t = obj("id", 0, "memberID", p.get("memberID"), "vehicleID", p.get("vehicleID"), "ticketTypeID", ticketType,
						"ticketDetailsAppointment", obj("id", 0, "ticketID", 0, "notes", "", "favoriteDate", 0, "possibleDate", 0,
								"pickUpAddress", "", "isArchive", false));
			}
			t.getAsJsonObject("ticketDetailsAppointment").add("allClubContactTypes",
					GSON.toJsonTree(contactTypes.getOrDefault(str(me, "ClubID"), new ArrayList<>())));
			t.getAsJsonObject("ticketDetailsAppointment").add("allRideTypes", GSON.toJsonTree(rideTypes));
			return t;
		}
		case "InsertOrUpdateAppointmentPreventiveTicket": {
			JsonObject t = JsonParser.parseString(p.get("object")).getAsJsonObject();
			long id = t.get("id").getAsLong();
			if (id == 0) {
				id = nextId++;
				t.addProperty("id", id);
				t.getAsJsonObject("ticketDetailsAppointment").addProperty("ticketID", id);
			} else if (!tickets.containsKey(id)) {
				throw new IllegalStateException("Ticket not found");
			}
			tickets.put(id, t);
			record(name, t);
			int odometer = Integer.parseInt(p.getOrDefault("odometer", "0"));
			JsonObject v = vehicles.get(str(t, "vehicleID"));
			if (odometer > 0 && v != null) {
				v.getAsJsonObject("vehicleDetailsPreventiveContract").addProperty("TripsMiles", odometer);
			}
			boolean closed = t.getAsJsonObject("ticketStatus").get("id").getAsInt() == 2;
			message(myId, "Service appointment", "Ticket " + id + (closed ? " cancelled" : " received"));
			return "";
		}
		default:
			throw new IllegalStateException("Unknown method " + name);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// helpers
	// ---------------------------------------------------------------------------------------------
	private JsonObject newMember(String clubId, String phone) {
		JsonObject m = GSON.toJsonTree(new ClubMemberContract()).getAsJsonObject();
		String id = UUID.randomUUID().toString();
		m.addProperty("ID", id);
		m.addProperty("ClubID", clubId);
		m.addProperty("CellularPhone", "+" + digits(phone));
		m.addProperty("IsArchive", false);
		m.addProperty("RegisterDate", now());
		m.addProperty("MemberFromDate", now());
		members.put(id, m);
		return m;
	}

	private JsonObject byPhone(String digits) {
		for (JsonObject m : members.values()) {
			if (digits(str(m, "CellularPhone")).equals(digits)) {
				return m;
			}
		}
		return null;
	}

	private JsonObject club(String clubId) {
		JsonObject c = clubs.get(clubId == null ? "" : clubId);
		if (c == null) {
			throw new IllegalStateException("Club not found");
		}
		return c;
	}

	// matched by vehicle ID, else by VIN
	private JsonObject vehicle(String idOrVin) {
		JsonObject v = vehicles.get(idOrVin);
		for (JsonObject c : vehicles.values()) {
			if (v == null && !idOrVin.isEmpty() && str(c, "VIN").equals(idOrVin)) {
				v = c;
			}
		}
		if (v == null) {
			throw new IllegalStateException("Vehicle not found");
		}
		return v;
	}

	private void unique(String id, JsonObject in, String key, String index) {
		String value = str(in, key);
		for (JsonObject v : vehicles.values()) {
			if (!value.isEmpty() && !value.equals(DELETE_FIELD) && !str(v, "ID").equals(id)
					&& !v.get("IsArchive").getAsBoolean() && str(v, key).equals(value)) {
				throw new IllegalStateException("Cannot insert duplicate key row with unique index '" + index + "'");
			}
		}
	}

	// null keeps the stored value, DELETE_FIELD clears it
	private static void merge(JsonObject into, JsonObject in) {
		for (Map.Entry<String, JsonElement> e : in.entrySet()) {
			if (e.getValue().isJsonNull()) {
				into.add(e.getKey(), into.has(e.getKey()) ? into.get(e.getKey()) : JsonNull.INSTANCE);
			} else if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().equals(DELETE_FIELD)) {
				into.addProperty(e.getKey(), "");
			} else {
				into.add(e.getKey(), e.getValue());
			}
		}
	}

	private void record(String call, JsonObject o) {
		records.computeIfAbsent(call, k -> new ArrayList<>()).add(o);
	}

	private void message(String memberId, String title, String text) {
		messages.computeIfAbsent(memberId, k -> new ArrayList<>()).add(obj("MessageID", String.valueOf(nextId++),
				"ClubID", str(members.get(memberId), "ClubID"), "Title", title, "Text", text, "MessageType", 0, "EventID", 0,
				"DataArray", new JsonArray(), "CreatedOn", System.currentTimeMillis(), "SentOn", System.currentTimeMillis()));
	}

	private JsonObject clubDto(JsonObject c, String base) {
		JsonObject d = new JsonObject();
		for (String k : new String[] {"ClubID", "ClubName", "Country", "CoordinatesLatitude", "CoordinatesLongitude", "WebsiteLink",
				"StreetAddress", "StateAddress", "CityAddress", "ZipAddress", "PrivacyLink"}) {
			d.addProperty(k, str(c, k));
		}
		d.addProperty("ClubLogo", clubFile(c, "logo.png", base));
		d.addProperty("BrowserLogo", clubFile(c, "browserLogo.png", base));
		d.addProperty("MemberAgreementLink", clubFile(c, "agreement.pdf", base));
		d.addProperty("IsPrivacyClub", false);
		return d;
	}

	private JsonObject clubInfo(JsonObject c, String base) {
		return obj("ID", str(c, "ClubID"), "ClubName", str(c, "ClubName"), "ClubNameEng", str(c, "ClubName"), "Country", str(c, "Country"),
				"CoordinatesLatitude", 0.0, "CoordinatesLongitude", 0.0, "ClubLogo", clubFile(c, "logo.png", base),
				"BrowserLogo", clubFile(c, "browserLogo.png", base), "SplashScreenLink", clubFile(c, "splash.png", base),
				"tripStartMessageAudioURL", clubFile(c, "tripStart.mp3", base), "MainPhoneNumber", str(c, "MainPhoneNumber"),
				"EmergencyPhone", str(c, "EmergencyPhone"), "email", str(c, "email"), "WebsiteLink", str(c, "WebsiteLink"),
				"CityAddress", str(c, "CityAddress"), "StreetAddress", str(c, "StreetAddress"));
	}

	private static String clubFile(JsonObject c, String file, String base) {
		return base + "files/club/" + str(c, "ClubID") + "/" + file;
	}

	private JsonArray catalogue(java.util.function.Predicate<JsonObject> filter, String idKey, String nameKey, String makeKey) {
		Map<String, JsonObject> rows = new LinkedHashMap<>();
		for (JsonObject r : models) {
			if (filter == null || filter.test(r)) {
				JsonObject o = new JsonObject();
				o.add("ID", r.get(idKey));
				o.addProperty("DisplayName", r.get(nameKey).getAsString());
				if (!idKey.equals("year")) {
					o.addProperty("Description", r.get(nameKey).getAsString());
					o.addProperty("OrderIndex", rows.size());
					o.add("ResourcePropID", JsonNull.INSTANCE);
					o.addProperty("IsArchived", false);
				}
				if (makeKey != null) {
					o.add("VehicleMakeID", r.get(makeKey));
				}
				rows.putIfAbsent(r.get(idKey).getAsString(), o);
			}
		}
		JsonArray a = new JsonArray();
		rows.values().forEach(a::add);
		return a;
	}

	private JsonObject infoModel(JsonObject v, String memberId) {
		return obj("id", str(v, "ID"), "vin", str(v, "VIN"), "oem", str(v, "OEM"), "model", str(v, "Model"), "year", str(v, "Year"),
				"carUnitID", str(v, "CarUnitID"), "licensePlate", str(v, "LicensePlate"), "isArchive", v.get("IsArchive"),
				"isOwner", links.getOrDefault(memberId, new HashMap<>()).getOrDefault(str(v, "ID"), false),
				"odometer", v.getAsJsonObject("vehicleDetailsPreventiveContract").get("TripsMiles"));
	}

	// TripData from the stored TripObj JSON (duration in seconds, locations as "lat,lng")
	private static JsonObject tripData(long id, JsonObject t) {
		long duration = 0;
		JsonElement start = tripDate(t.get("startTimeStamp")), end = tripDate(t.get("endTimeStamp"));
		if (start.isJsonPrimitive() && end.isJsonPrimitive()) {
			duration = (parse(end.getAsString()).getTime() - parse(start.getAsString()).getTime()) / 1000;
		}
		JsonObject d = obj("id", id, "tripId", t.get("tripId"), "vehicleId", t.get("vehicleId"), "vin", t.get("VIN"), "unitId", t.get("unitID"),
				"tripStartTime", start, "tripEndTime", end, "tripAverageSpeed", t.get("avgSpeed"),
				"tripMaxSpeed", t.get("maxSpeed"), "tripDistance", t.get("totalDistance"), "ecuNumber", t.get("odometerEndTripECUNumber"),
				"tripDuration", duration);
		JsonElement locs = t.has("listLocsToDraw") ? t.get("listLocsToDraw") : JsonNull.INSTANCE;
		if (locs.isJsonArray() && locs.getAsJsonArray().size() > 0) {
			JsonArray l = locs.getAsJsonArray();
			d.addProperty("tripStartLocation", latLng(l.get(0).getAsJsonObject()));
			d.addProperty("tripEndLocation", latLng(l.get(l.size() - 1).getAsJsonObject()));
		}
		d.addProperty("tripRoutePoints", locs.toString());
		d.addProperty("tripEventPoints", String.valueOf(t.get("tripPoints")));
		return d;
	}

	// a JSON object from key, value pairs
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	private static String latLng(JsonObject l) {
		return l.get("mLatitude").getAsString() + "," + l.get("mLongitude").getAsString();
	}

	private static boolean matches(JsonObject v, String key, String value) {
		return value != null && !value.isEmpty() && str(v, key).equals(value);
	}

	private static String plate(String s) {
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0,
					i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	// phone numbers arrive as +972.., " 972.." or %2B972..: compare digits only
	private static String digits(String s) {
		if (s == null) {
			return "";
		}
		while (s.contains("%")) {
			s = URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
		return s.replaceAll("\\D", "");
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	// the member as ClubMemberContractDeserializer reads it: scalars only, dates without a zone (UTC)
	private static JsonObject flat(JsonObject m) {
		JsonObject f = new JsonObject();
		for (Map.Entry<String, JsonElement> e : m.entrySet()) {
			f.add(e.getKey(), e.getValue().isJsonPrimitive() || e.getValue().isJsonNull() ? e.getValue() : JsonNull.INSTANCE);
		}
		return dates(f, "yyyy-MM-dd'T'HH:mm:ss.SSS").getAsJsonObject();
	}

	// a copy with every stored request date rewritten in the pattern (UTC) the reading side expects
	private static JsonElement dates(JsonElement e, String pattern) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			e.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), dates(x.getValue(), pattern)));
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			e.getAsJsonArray().forEach(x -> a.add(dates(x, pattern)));
			return a;
		}
		if (e.isJsonPrimitive() && DATE.matcher(e.getAsString()).matches()) {
			SimpleDateFormat out = new SimpleDateFormat(pattern);
			out.setTimeZone(TimeZone.getTimeZone("UTC"));
			return new JsonPrimitive(out.format(parse(e.getAsString())));
		}
		return e;
	}

	// the app's trip JSON (StoreTrip) writes dates as dd-MM-yyyy HH:mm:ss
	private static JsonElement tripDate(JsonElement e) {
		try {
			return e != null && e.isJsonPrimitive() ? new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(e.getAsString()))) : JsonNull.INSTANCE;
		} catch (java.text.ParseException x) {
			return e;
		}
	}

	private static Date parse(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(date);
		} catch (java.text.ParseException e) {
			throw new IllegalStateException("Error: bad date " + date);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
	}
}
