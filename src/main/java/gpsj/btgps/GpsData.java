/*
 * Value holder for one GPS reading that NmeaParser fills. It holds GGA position and fix data, RMC
 * speed, course and date, and both raw sentences. The copy constructor lets GpsConnection hand out
 * snapshots.
 */
package gpsj.btgps;

public final class GpsData {
	public String time = ""; // HhMmSs
	public String date = ""; // DDMMYY

	public int latDegrees = 0;
	public int latMinutes = 0;
	/**
	 * The fractional minutes times 60, that is seconds: for 5213.4560, 0.4560 × 60 = 27.36.
	 */
	public float latMinuteFraction = 0.0f;
	public String latHemisphere = "";
	/**
	 * Signed decimal degrees, negative for S: 5213.4560 N gives 52 + 13.456/60 ≈ 52.2243.
	 */
	public float latitude = 0.0f;
	public float latTotalMinutes = 0.0f;

	public int lonDegrees = 0;
	public int lonMinutes = 0;
	public float lonMinuteFraction = 0.0f;
	public String lonHemisphere = "";
	public float longitude = 0.0f;
	public float lonTotalMinutes = 0.0f;

	public int fixQuality = 0;
	public int satellites = 0;
	public float hdop = 0.0f;
	public float altitude = 0.0f;

	public float speedKmh = 0.0f; // Kilometry na godzine
	public float speedKnots = 0.0f; // Wezly
	public float course = 0.0f; // Kurs rzeczywisty

	public String ggaSentence = "";
	public String rmcSentence = "";

	public GpsData() {
	}

	/**
	 * Copies every field, and each string gets a new instance.
	 */
	public GpsData(GpsData source) {
		time = new String(source.time);
		date = new String(source.date);

		latDegrees = source.latDegrees;
		latMinutes = source.latMinutes;
		latMinuteFraction = source.latMinuteFraction;
		latHemisphere = new String(source.latHemisphere);
		latitude = source.latitude;
		latTotalMinutes = source.latTotalMinutes;

		lonDegrees = source.lonDegrees;
		lonMinutes = source.lonMinutes;
		lonMinuteFraction = source.lonMinuteFraction;
		lonHemisphere = new String(source.lonHemisphere);
		longitude = source.longitude;
		lonTotalMinutes = source.lonTotalMinutes;

		fixQuality = source.fixQuality;
		satellites = source.satellites;
		hdop = source.hdop;
		altitude = source.altitude;

		speedKmh = source.speedKmh;
		speedKnots = source.speedKnots;
		course = source.course;

		ggaSentence = new String(source.ggaSentence);
		rmcSentence = new String(source.rmcSentence);
	}
}
