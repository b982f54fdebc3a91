package gpsj.dane;

/**
 * A UTM position as UtmProjection.toUtm gives it: zone number, latitude band letter, and
 * northing and easting in metres.
 */
public final class UtmCoordinate {
	public int zone;
	public String band;
	public int northing;
	public int easting;

	public UtmCoordinate(int zone, String band, int northing, int easting) {
		this.zone = zone;
		this.band = band;
		this.northing = northing;
		this.easting = easting;
	}
}
