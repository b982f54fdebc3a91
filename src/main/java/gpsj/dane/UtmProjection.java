/*
 * Projects latitude and longitude in degrees onto UTM coordinates for an ellipsoid given by its
 * equatorial and polar radii and a scale factor. The constructor derives the eccentricities, the
 * third flattening and five meridian-arc coefficients once. toUtm computes the latitude-dependent
 * terms, picks the zone and band letter, then evaluates series in the longitude offset from the
 * zone's central meridian. Intermediate values and the band letter live in instance fields that
 * each toUtm call overwrites, so one instance carries state from call to call.
 */
package gpsj.dane;

public final class UtmProjection 
{

	////////////////////////////////////////////////////////////////////////////
	//// PRIVATE SECTION
	////////////////////////////////////////////////////////////////////////////

	// Transverse Mercator parameters
	private double	semiMajorAxis;
	private double	semiMinorAxis;
	private double	scaleFactor;
	private double	eccentricity;
	private double	secondEccentricitySquared;
	private double	thirdFlattening;
	private double	primeVerticalRadius;
	private double	meridianDistance;
	private double	meridianArcA;
	private double	meridianArcB;
	private double	meridianArcC;
	private double	meridianArcD;
	private double	meridianArcE;
	private double	deltaLongitude;
	private double	arcsecToRadians;
	private double	northingBase;
	private double	northingSeriesA;
	private double	northingSeriesB;
	private double	eastingSeriesA;
	private double	eastingSeriesB;
	private double	latitudeRadians;

	// Common
	private int		zoneNumber;
	private String	bandLetter	= "";

	// UTM lat/lng conversion
	private double	northing;
	private double	easting;
	/**
	 * Lower latitude limit of each band, paired by position with bandLetters; a latitude below
	 * bandLimits[i] but not below bandLimits[i-1] gets bandLetters[i-1].
	 */
	private int[]	bandLimits = {
		-90, -84, -72, -64, -56,
		-48, -40, -32, -24, -16,
		 -8,   0,   8,  16,  24,
		 32,  40,  48,  56,  64,
		 72,  84
	};
	private String[] bandLetters = {
		"A", "C", "D", "E", "F", "G",
		"H", "J", "K", "L", "M", "N",
		"P", "Q", "R", "S", "T", "U",
		"V", "W", "X", "Z"
	};
	/**
	 * Floor of the previous call's latitude; while it is unchanged the cached bandLetter is
	 * reused, which holds because every band limit is a whole degree.
	 */
	private int lastLatBand	= Integer.MIN_VALUE;

	////////////////////////////////////////////////////////////////////////////
	//// PUBLIC SECTION
	////////////////////////////////////////////////////////////////////////////

	public UtmProjection(
		double xEquatorialRadius, 
		double xPolarRadius,
		double xScaleFactor
	) {

		semiMajorAxis				= xEquatorialRadius;
		semiMinorAxis				= xPolarRadius;
		scaleFactor					= xScaleFactor;
		// First eccentricity e = sqrt(1 - (b/a)^2) and second eccentricity squared e'^2 = e^2 / (1
		// - e^2), both used by the per-latitude terms in toUtm.
		eccentricity				= Math.sqrt( 1 - GeoMath.power( semiMinorAxis / semiMajorAxis, 2 ) );
		secondEccentricitySquared	= eccentricity * eccentricity / (1 - eccentricity * eccentricity);
		thirdFlattening				= (semiMajorAxis - semiMinorAxis)/(semiMajorAxis + semiMinorAxis);
		// meridianArcA to meridianArcE are the coefficients of the sine series in thirdFlattening
		// that toUtm sums into meridianDistance.
		meridianArcA				= semiMajorAxis *
										(
											1 
											- thirdFlattening 
											+ (5*GeoMath.power( thirdFlattening, 2)/4*(1-thirdFlattening)) 
											+ (81*GeoMath.power( thirdFlattening, 4)/64*(1-thirdFlattening))
										);
		meridianArcB				= ((3*semiMajorAxis*thirdFlattening/2)
										*(
											1 
											- thirdFlattening 
											- 7*GeoMath.power( thirdFlattening, 2)/8*(1-thirdFlattening) 
											+ 55*GeoMath.power( thirdFlattening, 4)/64
										 )
										);
		meridianArcC				= ((15*semiMajorAxis*GeoMath.power( thirdFlattening, 2)/16)
										*(
											1 
											-thirdFlattening 
											+ 3*GeoMath.power( thirdFlattening, 2)/4*(1-thirdFlattening)
										 )
										);
		meridianArcD				= ((35*semiMajorAxis*GeoMath.power( thirdFlattening, 3)/48)
										*(
											1 
											- thirdFlattening 
											+ 11*GeoMath.power( thirdFlattening, 2)/16
										 )
										);
		meridianArcE				= ((315*semiMajorAxis*GeoMath.power( thirdFlattening, 4)/51)*(1-thirdFlattening));
		// One arcsecond in radians
		arcsecToRadians				= 4.84813681109536e-06;

	} // end UtmProjection()


	public final UtmCoordinate toUtm( 
		float		xLatitude, 
		float		xLongitude
	) {
		// Kept in a field like the other per-latitude terms below, so those fields describe only
		// the latest call.
		latitudeRadians		= xLatitude * 3.141592653589793 / 180;
		double sinLatitude	= Math.sin( latitudeRadians );
		double cosLatitude	= Math.cos( latitudeRadians );
		double tanSqLatitude	= GeoMath.power( Math.tan( latitudeRadians ), 2);
		primeVerticalRadius	= semiMajorAxis / Math.sqrt( 1-GeoMath.power(eccentricity * sinLatitude, 2) );
		meridianDistance	= meridianArcA * latitudeRadians
								- meridianArcB * Math.sin( 2 * latitudeRadians )
								+ meridianArcC * Math.sin( 4 * latitudeRadians )
								- meridianArcD * Math.sin( 6 * latitudeRadians )
								+ meridianArcE * Math.sin( 8 * latitudeRadians );
		northingBase		= meridianDistance * scaleFactor;
		// deltaLongitude is in units of 10,000 arcseconds, so each term multiplies back the
		// matching power of 10^4: 10^8 here for the square, 10^16 for the fourth power, and 10^4
		// and 10^12 for the easting terms.
		northingSeriesA		= (primeVerticalRadius * sinLatitude * cosLatitude * GeoMath.power(arcsecToRadians, 2)
									* scaleFactor * 100000000) / 2;
		northingSeriesB		= (GeoMath.power(arcsecToRadians, 4) * primeVerticalRadius * sinLatitude * GeoMath.power(cosLatitude, 3) / 24
									* (5 - tanSqLatitude + 9 * secondEccentricitySquared * GeoMath.power(cosLatitude, 2) 
									+ 4 * GeoMath.power(secondEccentricitySquared, 2) * GeoMath.power(cosLatitude, 4) ) 
									* scaleFactor * 10000000000000000L);
		eastingSeriesA		= (primeVerticalRadius * cosLatitude * arcsecToRadians * scaleFactor * 10000);
		eastingSeriesB		= (GeoMath.power(arcsecToRadians * cosLatitude, 3) * ( primeVerticalRadius / 6)
									* ( 1 - tanSqLatitude + secondEccentricitySquared * GeoMath.power(cosLatitude, 2) ) 
									* scaleFactor * 1000000000000L);


		// Zone number

		if ( xLongitude < 0 ) {
			// West longitudes count zones from 1 at 180°W, east ones from 31; longitude -3 gives
			// (int)(177/6) + 1 = 30 and longitude 21 gives 3 + 31 = 34.
			zoneNumber = ((int)((180 + xLongitude) / 6)) + 1;
		} else {
			zoneNumber = ((int)(xLongitude / 6)) + 31;
		}

		// Generate band letter
		if ( ((int)Math.floor(xLatitude)) != lastLatBand ) {
			boolean nFound = false;
			// Latitude 52.2 first falls below 56 at index 18, giving bandLetters[17] = "U";
			// latitudes of 84 or more match no limit and take the last letter.
			for ( int nIndex = 1; nIndex < bandLimits.length; ++nIndex ) {
				if ( xLatitude < bandLimits[nIndex] ) {
					bandLetter = bandLetters[nIndex-1];
					nFound = true;
					break;
				}
			}
			if ( nFound == false ) {
				bandLetter = bandLetters[bandLetters.length-1];
			}
			lastLatBand = (int)Math.floor(xLatitude);
		}

		// Northing

		deltaLongitude	= (xLongitude - (((6 * zoneNumber) - 183))) * 3600.0 / 10000.0;  // Degrees to seconds
		double lng4 = GeoMath.power( deltaLongitude, 4 );

		// Latitude 0 takes the northern branch, as its band letter does.
		if ( xLatitude >= 0 ) {
			northing = northingBase
				+ northingSeriesA * deltaLongitude * deltaLongitude
				+ northingSeriesB * lng4;
		} else {
			// South of the equator meridianDistance is negative, so the 10,000,000 m false
			// northing is added.
			northing = 10000000
				+ (northingBase
				+ northingSeriesA * deltaLongitude * deltaLongitude
				+ northingSeriesB * lng4);
		}

		// Easting

		easting = 500000 + (eastingSeriesA * deltaLongitude + eastingSeriesB * GeoMath.power( deltaLongitude, 3));

		// Easting carries the 500,000 m false easting, so the central meridian maps to 500000;
		// both values are narrowed to float before GeoMath.round.
		return (new UtmCoordinate(
			zoneNumber, 
			bandLetter, 
			GeoMath.round( (float)northing ), 
			GeoMath.round( (float)easting )
		));

	} // end toUtm()

} // end UtmProjection
