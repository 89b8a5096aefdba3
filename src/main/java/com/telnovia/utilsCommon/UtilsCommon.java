/*
 * Static helpers shared across the client. They cover null-safe string checks, CSV quoting,
 * percentage and time-span arithmetic, reflection-based copying between objects and name/value
 * maps, `{{tag}}` substitution in message text, app-link building, geocoding and a size-capped
 * debug log. Most methods stand alone, but some chain together. `replaceSpecialParam` uses
 * `getTagValues`, which uses `TAG_REGEX`; `getClubAppUrl` uses `addPramUrl`; the
 * `IsClubAdministrator` overloads end in `StartsWith`. The only shared mutable state is `logDate`,
 * which only `saveToLog` writes, and it does so under both the class lock and `FileLocker`.
 */
package com.telnovia.utilsCommon;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.messages.FieldNamesVales;
import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilsCommon {

	/**
	 * Only null and the zero-length string count as empty; a string of spaces does not.
	 */
	public static boolean isEmpty(String aStr) {
		return (aStr == null || aStr.equals(""));
	}

	public static java.util.Date CurrentTime() {
		return new java.util.Date();
	}

	/**
	 * The limit is in mebibytes; `saveToLog` multiplies it out to 5 * 1024 * 1024 = 5242880 bytes
	 * before comparing with the file length.
	 */
	private final static int LOG_FILE_MAX_SIZE = 5;

	private static final String COMMON_DATE_TIME_MS_FORMAT = "dd/MM/yyyy HH:mm:ss.SSS";

	/**
	 * Calculate Geo coordinates using the geocoder
	 * 
	 * @param location
	 * @return Geo coordinates "23.45600,76.8976" pair of coordinates
	 */

	public static synchronized String getGeoLatRat(String location) {
		// The empty string is what callers get when the lookup finds no result or any step throws.
		String result = "";
		Geocoder geocoder = new Geocoder();
		try {
			// create a geocoder request
			final GeocoderRequest geocoderRequest = new GeocoderRequestBuilder().setAddress(location).setLanguage("en")
					.getGeocoderRequest();
			try {
				// get the geocoder response
				final GeocodeResponse geocoderResponse = geocoder.geocode(geocoderRequest);
				if (geocoderResponse != null) {
					if (geocoderResponse.getResults() != null) {
						if (!geocoderResponse.getResults().isEmpty()) {
							// Only the first result is used, and its latitude and longitude are
							// joined with a comma and no space.
							String Lat = geocoderResponse.getResults().get(0).getGeometry().getLocation().getLat()
									.toString();
							String Lng = geocoderResponse.getResults().get(0).getGeometry().getLocation().getLng()
									.toString();
							return Lat + "," + Lng;
						}
					}
				}

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Null-safe equality: two nulls are equal, while a null and a non-null value are not.
	 */
	public static boolean CompareVal(String str, String val) {
		if (str == null) {
			return (val == null);

		}
		return (str.equals(val));
	}
	
	public static final String UserIsArchived="User was deleted";

	public static boolean StartsWith(String val, String subStr) {
		if (val == null) {
			return (false);

		}
		return val.startsWith(subStr);
	}

	public static boolean IsClubAdministrator(String UserType) {
		if (UserType == null) {
			return false;
		}
		// A user type counts as club administrator when it begins with an upper-case "C"; the
		// match is case-sensitive.
		return StartsWith(UserType, "C");
	}

	public static boolean IsClubAdministrator(FieldNamesVales uProfileObj) {

		// Reads the "UserType" entry, so `uProfileObj` itself must be non-null.
		String UserType = uProfileObj.get("UserType");
		return IsClubAdministrator(UserType);
	}

	/**
	 * The list must hold at least one element, because the last element is read outside the loop;
	 * for ["a","b","c"] with ';' the loop writes "a;b;" and the last step adds "c".
	 */
	public static String listToCsv(java.util.List<String> list, final char sep) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size() - 1; i++) {
			sb.append(list.get(i));
			sb.append(sep);
		}
		sb.append(list.get(list.size() - 1));

		return sb.toString();
	}

	/**
	 * Each value is multiplied by 100, divided by the float total and truncated, so [1,2] gives
	 * [33,66], and the results may sum to less than 100.
	 */
	public static java.util.List<Long> CalculatePercents(java.util.List<Long> Lst) {
		java.util.List<Long> retVal = new java.util.ArrayList<Long>();
		Float All = 0f;
		for (int i = 0; i < Lst.size(); i++) {
			All += Lst.get(i);
		}
		Float Percents = 0f;
		for (int i = 0; i < Lst.size(); i++) {
			// When the total is zero the division yields NaN, and NaN.longValue() gives 0 for
			// every entry.
			Percents = (Lst.get(i).floatValue() * 100 / All);
			retVal.add(Percents.longValue());
		}
		return retVal;
	}

	public static String GetClassName(Object obj) {
		if (obj != null) {
			// Returns the fully qualified runtime class name, including the package.
			return obj.getClass().getName().toString();
		}
		return "";
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map sortByComparator(Map unsortMap) {
		// The entries are copied into a list so they can be sorted, and then replayed into a
		// LinkedHashMap so the result iterates in sorted order.
		List list = new LinkedList(unsortMap.entrySet());
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				// Comparing o2 to o1 gives descending order by value, so {a=1, b=3} becomes {b=3,
				// a=1}; every value must be Comparable with the others.
				return ((Comparable) ((Map.Entry) (o2)).getValue()).compareTo(((Map.Entry) (o1)).getValue());
			}
		});

		Map sortedMap = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}

	public static String GenerateUniqueID() {
		// Yields a random UUID in its 36-character hyphenated text form.
		return java.util.UUID.randomUUID().toString();
	}

	@SuppressWarnings("rawtypes")
	public static FieldNamesVales GetFieldNamesVales(Object obj) {
		FieldNamesVales ret = new FieldNamesVales();
		// All public methods, inherited ones included, are fetched once and searched when a direct
		// field read gives nothing.
		java.lang.reflect.Method[] methods = obj.getClass().getMethods();

		for (Field f : obj.getClass().getDeclaredFields()) {
			try {

				// получаем значения полей
				Object val = null;
				try {
					// A field that cannot be read here, such as a private one, leaves `val` null
					// and falls through to the getter search.
					val = f.get(obj);
				} catch (Exception e) {

				}
				// если значение поля не получилось то обрашаем к геттеру
				if (val == null) {
					for (int i = 0; i < methods.length; i++) {
						java.lang.reflect.Method method = methods[i];
						// найди геттер
						if (method.getName().equalsIgnoreCase("get" + f.getName())) {
							val = method.invoke(obj);
						}
					}
				}
				// Each declared field is stored even when its value is still null, but only
				// declared fields are read, so superclass fields are not included.
				ret.put(f.getName(), val);
			} catch (java.lang.reflect.InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	public static final String DELETE_FIELD = "DELETE_FIELD";

	@SuppressWarnings("unchecked")
	public static Object setObjFromJsonStr(Class clazz, Object obj, String jFields, int curLevel) {
		Boolean isFound = false;
		Type type = new TypeToken<HashMap<String, String>>() {
		}.getType();
		Gson gson = new Gson();
		Map<String, String> myArrayfromJson = null;

		HashMap<String, String> myidictionaryfromJson = new HashMap<String, String>();
		try {
			// `jFields` must be a JSON object whose values map to strings; if parsing throws,
			// `myArrayfromJson` stays null and the loop below fails.
			myArrayfromJson = (Map<String, String>) gson.fromJson(jFields, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Map.Entry<String, String> entry : myArrayfromJson.entrySet()) {
			// Keys are lower-cased, so JSON names match field names regardless of case.
			myidictionaryfromJson.put(entry.getKey().toLowerCase(), entry.getValue());
		}

		if (myidictionaryfromJson != null) {
			java.util.HashMap<String, java.lang.reflect.Method> methods = new HashMap<String, java.lang.reflect.Method>();
			java.lang.reflect.Method[] MethodArr = clazz.getMethods();
			for (int i = 0; i < MethodArr.length; i++) {
				java.lang.reflect.Method method = MethodArr[i];
				// Methods are keyed by lower-cased name, so among overloads with the same name
				// only the last one kept is used as the setter.
				methods.put(method.getName().toLowerCase(), method);
			}

			for (Field f : clazz.getDeclaredFields()) {
				Object objVal = null;

				try {
					if (!myidictionaryfromJson.containsKey(f.getName().toLowerCase())) {
						continue;
					}
					objVal = myidictionaryfromJson.get(f.getName().toLowerCase());

					// A value that fails to parse throws here. The outer catch then
					// skips this field, so it keeps its current value rather than being set to
					// null.
					if (f.getType().isAssignableFrom(Double.TYPE) || f.getType().isAssignableFrom(Double.class)) {
						objVal = Double.parseDouble(myidictionaryfromJson.get(f.getName().toLowerCase()));

					}
					if (f.getType().isAssignableFrom(Integer.TYPE) || f.getType().isAssignableFrom(Integer.class)) {
						objVal = Integer.parseInt(myidictionaryfromJson.get(f.getName().toLowerCase()));

					}
					if (f.getType().isAssignableFrom(Boolean.class) || f.getType().isAssignableFrom(Boolean.TYPE)) {
						// `parseBoolean` never throws, so any text other than "true" in any case
						// sets false.
						objVal = Boolean.parseBoolean(myidictionaryfromJson.get(f.getName().toLowerCase()));

					}
					if (f.getType().isAssignableFrom(Date.class)) {
						objVal = Convert.StringToDate(myidictionaryfromJson.get(f.getName().toLowerCase()), true);

					}
					// Enum-like fields are detected by their type name containing "DbEnums", and
					// the id text is converted with `getEnumById`.
					boolean isEnums = f.getType().toString().contains("DbEnums");

					if (isEnums == true) {
						java.lang.reflect.Method[] methods1 = f.getType().getMethods();
						try {
							for (int i = 0; i < methods1.length; i++) {
								java.lang.reflect.Method method = methods1[i];
								// найди геттер
								if (method.getName().toLowerCase().equals("getenumbyid")) {

									objVal = method.invoke(f, Long.parseLong(myidictionaryfromJson
											.get(f.getName().toLowerCase()).toString()));
									break;
								}
							}

						}

						catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						// The setter name is built in lower case to match the lower-cased keys of
						// `methods`; the field is written directly only when no such setter
						// exists.
						String nameSetter = "set" + f.getName().toLowerCase();

						if (methods.containsKey(nameSetter)) {
							methods.get(nameSetter).invoke(obj, objVal);
							isFound = true;
						} else {
							f.set(obj, objVal);
							isFound = true;
						}
					}

					catch (java.lang.reflect.InvocationTargetException e) {
						isFound = false;
					} catch (IllegalArgumentException e) {
						isFound = false;

					} catch (IllegalAccessException e) {
						isFound = false;
					}

				} catch (Exception e) {
					isFound = false;
				}
			}
			// `curLevel` limits how many superclasses are also filled from the same JSON; 0 fills
			// only `clazz` itself.
			if (curLevel > 0) {
				if (clazz.getSuperclass() != null) {
					setObjFromJsonStr(clazz.getSuperclass(), obj, jFields, curLevel - 1);
				}
			}
		}

		return obj;
	}

	public static List<String> getTagValues(final String StrBody) {

		final List<String> tagValues = new ArrayList<String>();
		// The non-greedy group returns each name between double braces, so "Hi {{name}}, {{club}}"
		// yields ["name", "club"].
		final Matcher matcher = TAG_REGEX.matcher(StrBody);
		while (matcher.find()) {
			tagValues.add(matcher.group(1));

		}
		return tagValues;
	}

	private static final Pattern TAG_REGEX = Pattern.compile("\\{\\{(.+?)\\}\\}");

	public static String replaceSpecialParam(String Message, FieldNamesVales fnv) {
		String returnStr = Message;

		List<String> Params = UtilsCommon.getTagValues(returnStr);
		for (String param : Params) {
			try {
				Object objVal = fnv.getObj(param);
				if (objVal != null) {

					Object replaceParam = objVal;
					// `replace` substitutes every occurrence at once, so a repeated tag is filled
					// on its first pass; tags with a null value or a failing lookup stay in the
					// text.
					returnStr = returnStr.replace("{{" + param + "}}", String.valueOf(replaceParam));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return returnStr;
	}

	public static String addPramUrl(String Name, String Value) throws UnsupportedEncodingException {
		String retVal = "";
		// The leading "&" and the "=" are percent-encoded, and the value is URL-encoded as UTF-8,
		// so ("RegToken", "a b") gives "%26RegToken%3Da+b". The whole pair can then sit inside
		// another parameter's value; the name is not encoded.
		retVal += "%26" + Name + "%3D" + java.net.URLEncoder.encode(Value, "UTF-8");
		return retVal;

	}

	@Deprecated
	public static String getClubAppUrl(FieldNamesVales clubPref, String regToken, FieldNamesVales profilePrefs)
			throws UnsupportedEncodingException {
		String retVal = "";

		// 4 is kept when the profile lookup throws, and it builds the same link as 1; any value
		// outside 1 to 4 returns the empty string.
		int selectedApp = 4;
		try {
			selectedApp = profilePrefs.getInt(DbEnums.MemberProfileCols.OSTypeID.toString());
		} catch (Exception e) {

		}
		switch (selectedApp) {
		case 1:
			String androidAppUrl = clubPref
					.get(DbEnums.DbClubPreferencesGeneralCols.AndroidAppUrl.toString());
			// The encoded token pair is appended after the referrer text, so it becomes part of
			// the referrer parameter's value.
			androidAppUrl += "&referrer=utm_source%3Dfusepoint";
			String tAparam = addPramUrl("RegToken", regToken);
			// The result starts with a single space before the link.
			retVal = retVal + " " + androidAppUrl + tAparam;

			break;
		case 2:
			String iOsAppUrl = clubPref
					.get(DbEnums.DbClubPreferencesGeneralCols.IOsAppUrl.toString());
			iOsAppUrl += "&referrer=utm_source%3Dfusepoint";
			String iOstAparam = addPramUrl("RegToken", regToken);
			retVal = retVal + " " + iOsAppUrl + iOstAparam;
			break;
		case 3:
			String winPhoneAppUrl = clubPref
					.get((DbEnums.DbClubPreferencesGeneralCols.WinAppUrl.toString()));
			winPhoneAppUrl += "&referrer=utm_source%3Dfusepoint";
			String winPhonetAparam = addPramUrl("RegToken", regToken);
			retVal = retVal + " " + winPhoneAppUrl + winPhonetAparam;
			break;
		case 4:
			androidAppUrl = clubPref
					.get(DbEnums.DbClubPreferencesGeneralCols.AndroidAppUrl.toString());
			androidAppUrl += "&referrer=utm_source%3Dfusepoint";
			tAparam = addPramUrl("RegToken",
					regToken);

			retVal = retVal + " " + androidAppUrl + tAparam;
			break;

		}
		return retVal;
	}

	
	public static  Object setObjFromJson(Class clazz, Object obj, String jFields, int curLevel){
		Object  tobj=null;
		Gson gson = new GsonBuilder()
		.create();
		try {
			// Gson builds a new instance of `clazz` from the JSON, so `obj` is returned only when
			// parsing throws, and `curLevel` has no effect.
			tobj = gson.fromJson(jFields, clazz);
		} catch (Exception e) {
			tobj=obj;
			e.printStackTrace();
		}
		return tobj;
	}
	public static String convertStringToCSFormat(String val) {
		if(val!=null){
			int spaceCount = 0;
			int quteaCount = 0;
			for (char c : val.toCharArray()) {
				if (c == ' ')
					spaceCount++;
				if (c == '\"')
					quteaCount++;

			}

			// нужны двойные кавычки
			if ((val.contains("\"")) && (!val.contains(",")) && (val.contains(" "))) {

			}

			// Values with both quotes and spaces are handled first. For example, `say "hi" now`
			// (two spaces, no leading quote) reaches the `>= 1` branch and becomes `"say ""hi""
			// now"`.
			if ((val.contains("\"")) && (val.contains(" "))) {
				// пробелов 1

				if (spaceCount == 1) {
					// начинается с кавычек
					if (val.startsWith("\"")) {

						// With a single space and a leading quote the text is wrapped without
						// doubling inner quotes, so `"a b"` becomes `""a b""`.
						val = "\"" + val + "\"";
						return val;
					}
				}

				// пробелов больше 1
				if (spaceCount > 1) {
					// начинается с кавычек
					if (val.startsWith("\"")) {
						if (quteaCount == 2) {
							val = "\"" + val + "\"";
						} else {

							val = "\"" + val.replace("\"", "\"\"") + "\"";
						}

						return val;
					}
				}
				// пробелов больше или 1
				if (spaceCount >= 1) {
					// не начинается с кавычек
					if (!val.startsWith("\"")) {

						val = val.replace("\"", "\"\"");

						val = "\"" + val + "\"";
					}
					return val;
				}
			}
			// Quotes plus a comma but no space: the value is doubled and wrapped unless it already
			// starts with a quote, in which case it is returned as is.
			if ((val.contains("\"")) && (val.contains(","))) {

				if (!val.startsWith("\"")) {
					val = val.replace("\"", "\"\"");
					val = "\"" + val + "\"";
				}
				return val;

			}

			// A comma alone needs only wrapping, so `a,b` becomes `"a,b"`; text with neither
			// quotes nor commas is returned unchanged, spaces included.
			if ((!val.contains("\"")) && (val.contains(","))) {
				val = "\"" + val + "\"";

			}
		}else{
			val="";
		}
		return val;
	}
	
	public static ComplexObject getClubAnalyticsObject(String openedMsgs,
			String notHandledMsgs,
			String closedMsgs,
			String bestTime,
			String worstTime,
			String avgTime){
		// Packs the six figures as strings under fixed keys of a `ComplexObject` named
		// "clubAnalytics".
		ComplexObject analytics = new ComplexObject("clubAnalytics");
		analytics.put("openedMsgsForNDays", openedMsgs);
		analytics.put("notHandledMsgsForNDays", notHandledMsgs);
		analytics.put("closedMsgsForNDays", closedMsgs);
		analytics.put("bestTimeToCloseValue", bestTime);
		analytics.put("worstTimeToCloseValue", worstTime);
		analytics.put("avrgTimeToCloseValue", avgTime);
		
		return analytics;	
	}
	
	public static String convertSecondsToDays(long timeSeconds) {
		// 90061 seconds gives 1 day, a remainder of 3661, then 1 hour and 1 minute, so the result
		// is "1:1:1". Leftover seconds are dropped and parts are not zero-padded.
		long day = timeSeconds / 86400L;
		long rest = timeSeconds - 86400L * day;
		long hours = rest / 3600L;
		long minute = (rest - 3600L * hours) / 60L;

		return String.format("%d:%d:%d", day, hours, minute);
	}
	
	private static Date logDate;
	private static final Object FileLocker = new Object();
	public static synchronized void saveToLog(String str){
		try {
			// The class lock and `FileLocker` are both held while appending and rotating, so
			// writes and renames from different threads never interleave.
			synchronized (FileLocker) {
				logDate = new java.util.Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat(COMMON_DATE_TIME_MS_FORMAT);

				File file = new File(TelnoviaClient.logFilePath);

				String DateTime = "[" + dateFormat.format(logDate) + "] DEBUG: " + str + System.getProperty("line.separator");
				// The file is opened in append mode and closed after each line, so its length is
				// current when it is checked below.
				BufferedWriter output = new BufferedWriter(new FileWriter(TelnoviaClient.logFilePath, true));
				try {
					output.write(DateTime);
					output.flush();
				} finally {
					output.close();
				}
				// Once the file passes the limit, it is renamed to the second path, and the next
				// write starts a fresh file. At most one older file is kept, because any previous
				// one is deleted first; if that deletion fails, no rename happens.
				if (file.length() > (LOG_FILE_MAX_SIZE * 1024 * 1024)) {
					File tempFile = new File(TelnoviaClient.logFile2Path);
					// удаляем лог файл с предыдущим номером
					boolean exists = true;
					if (tempFile.exists()) {
						exists = tempFile.delete();
					}
					// переименовываем файл, если удаление прошло успешно или
					// файла не было
					if (exists)
						file.renameTo(tempFile);
				}
			}
			// The same text also goes to the Android log outside the file lock, and any failure in
			// either step is only printed.
			android.util.Log.d("Debug", str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getFileExtension(File file) {
		String fileExtension = "";
		String name = file.getName();
		
		try{
			// The extension includes the dot and comes from the last dot, so "archive.tar.gz"
			// gives ".gz". A name without a dot makes `substring(-1)` throw, which yields "".
			fileExtension = name.substring(name.lastIndexOf("."));
		} catch (Exception e){
			fileExtension = "";
		}
		
		return fileExtension;
	}
	
	public static final String CONNECT_TIMEOUT_ERROR = "connect timed out";
	public static final String DemoCarID="000000000000000";
}
