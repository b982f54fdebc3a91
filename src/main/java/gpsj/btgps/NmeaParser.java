/*
 * Parses GGA and RMC sentences into a GpsData passed in by the caller. parse walks the sentence
 * with nextField, whose comma cursor lives in two fields, so one instance must handle only one
 * sentence at a time. GGA supplies time, position, fix quality, satellites, HDOP and altitude. RMC
 * supplies speed, course and date. Most fields that are missing or fail to parse become zero or
 * empty.
 */
package gpsj.btgps;

import gpsj.dane.GeoMath;

public final class NmeaParser {
	/**
	 * fieldStart is where the next field begins. fieldEnd is the comma that ends it, or -1 once no
	 * comma is left.
	 */
	private int fieldStart;
	private int fieldEnd;

	public static boolean isValidSentence(String s) {
		if (s.startsWith("$GPGGA")) {
			return true;
		}
		if (s.startsWith("$GPRMC")) {
			return true;
		}
		return false;
	}

	public final void parse(String sentence, GpsData data) {
		if (sentence.startsWith("$GPGGA")) {
			data.ggaSentence = sentence;

			// The cursor is reset for each sentence, and the first call skips the sentence name.
			fieldStart = 0;
			fieldEnd = sentence.indexOf(",", fieldStart);
			this.nextField(sentence);

			// czas; a sentence cut short leaves it empty
			data.time = this.nextField(sentence);
			if (data.time == null) {
				data.time = "";
			}

			// szerokosc geograficzna
			String lat = this.nextField(sentence);
			data.latHemisphere = this.nextField(sentence);
			try {
				// Requires more than six characters, as in DDMM.ff. The fraction is taken from
				// index 5, after the dot at index 4.
				if (lat.length() <= 6) {
					throw new Exception();
				}
				data.latDegrees = Integer.valueOf(lat.substring(0, 2));
				data.latMinutes = Integer.valueOf(lat.substring(2, 4));
				data.latMinuteFraction = Float
						.valueOf("0." + lat.substring(5, lat.length()))
						.floatValue() * 60.0f;
				data.latTotalMinutes = Float
						.valueOf(lat.substring(2, lat.length())).floatValue();

				// With a hemisphere other than N or S, latitude keeps the value the copy already
				// had.
				if (data.latHemisphere.equals("N")) {
					data.latitude = Float.valueOf(lat.substring(0, 2))
							.floatValue()
							+ data.latTotalMinutes / 60.0f;
				} else if (data.latHemisphere.equals("S")) {
					data.latitude = -(Float.valueOf(lat.substring(0, 2))
							.floatValue() + data.latTotalMinutes
							/ 60.0f);
				}
			} catch (Exception ex) {
				data.latDegrees = 0;
				data.latMinutes = 0;
				data.latMinuteFraction = 0.0f;
				data.latHemisphere = "";
				data.latitude = 0.0f;
				data.latTotalMinutes = 0.0f;
			}

			// dlugosc geograficzna
			String lon = this.nextField(sentence);
			data.lonHemisphere = this.nextField(sentence);
			try {
				// Longitude has three degree digits (DDDMM.ff), so each index is one further on
				// than for latitude: 01131.000 E gives 11 + 31.000/60 ≈ 11.5167.
				if (lon.length() <= 7) {
					throw new Exception();
				}
				data.lonDegrees = Integer.valueOf(lon.substring(0, 3));
				data.lonMinutes = Integer.valueOf(lon.substring(3, 5));
				data.lonMinuteFraction = Float
						.valueOf("0." + lon.substring(6, lon.length()))
						.floatValue() * 60.0f;
				data.lonTotalMinutes = Float
						.valueOf(lon.substring(3, lon.length())).floatValue();

				if (data.lonHemisphere.equals("E")) {
					data.longitude = Float.valueOf(lon.substring(0, 3))
							.floatValue()
							+ data.lonTotalMinutes / 60.0f;
				} else if (data.lonHemisphere.equals("W")) {
					data.longitude = -(Float.valueOf(lon.substring(0, 3))
							.floatValue() + data.lonTotalMinutes
							/ 60.0f);
				}
			} catch (Exception ex) {
				data.lonDegrees = 0;
				data.lonMinutes = 0;
				data.lonMinuteFraction = 0.0f;
				data.lonHemisphere = "";
				data.longitude = 0.0f;
				data.lonTotalMinutes = 0.0f;
			}

			// jakosc pozycji
			try {
				// Integer.valueOf on a null field throws and lands in the catch, which gives 0.
				data.fixQuality = Integer.valueOf(this.nextField(sentence));
			} catch (Exception ex) {
				data.fixQuality = 0;
			}

			// liczba satelitow
			try {
				data.satellites = Integer.valueOf(this.nextField(sentence));
			} catch (Exception ex) {
				data.satellites = 0;
			}

			// HDOP
			try {
				data.hdop = Float.valueOf(this.nextField(sentence)).floatValue();
			} catch (Exception ex) {
				data.hdop = 0.0f;
			}

			// wysokosc (altitude)
			try {
				data.altitude = Float.valueOf(this.nextField(sentence)).floatValue();
			} catch (Exception ex) {
				data.altitude = 0.0f;
			}
		} else if (sentence.startsWith("$GPRMC")) {
			data.rmcSentence = sentence;

			fieldStart = 0;
			fieldEnd = sentence.indexOf(",", fieldStart);
			this.nextField(sentence);

			// czas
			this.nextField(sentence);

			// status pozycji
			this.nextField(sentence);

			// szerokosc geo.
			this.nextField(sentence);
			this.nextField(sentence);

			// dlugosc geo.
			this.nextField(sentence);
			this.nextField(sentence);

			// szybkosc
			try {
				data.speedKnots = Float.valueOf(this.nextField(sentence))
						.floatValue();
			} catch (Exception ex) {
				data.speedKnots = 0.0f;
			}
			// ZAMIANA NA KILOMETRY
			data.speedKmh = GeoMath.roundTo(data.speedKnots
					* 1.852f, 1);

			// kurs
			try {
				data.course = Float.valueOf(this.nextField(sentence)).floatValue();
			} catch (Exception ex) {
				data.course = 0.0f;
			}

			// date; a sentence cut short leaves it empty
			data.date = this.nextField(sentence);
			if (data.date == null) {
				data.date = "";
			}
		}
	}

	/**
	 * Returns the text from the cursor to the next comma and moves past that comma. Once no comma
	 * remains it returns null, so text after the last comma is never returned.
	 */
	private String nextField(String sentence) {
		String result = null;
		if (fieldEnd != -1) {
			result = sentence.substring(fieldStart, fieldEnd);
			fieldStart = fieldEnd + 1;
			fieldEnd = sentence.indexOf(",", fieldStart);
		}

		return result;
	}
}
