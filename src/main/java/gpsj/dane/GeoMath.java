package gpsj.dane;

/**
 * Flat-earth helpers giving kilometres and whole-degree bearings, meant for short distances.
 */
public final class GeoMath
{
    // tablica przyblizen stycznych
    private static double[] tangents=
    {0.0,0.02,0.03,0.05,0.07,0.09,
     0.11,0.12,0.14,0.16,0.18,0.19,
     0.21,0.23,0.25,0.27,0.29,0.31,
     0.32,0.34,0.36,0.38,0.4,0.42,
     0.45,0.47,0.49,0.51,0.53,0.55,
     0.58,0.6,0.62,0.65,0.67,0.7,
     0.73,0.75,0.78,0.81,0.84,0.87,
     0.9,0.93,0.97,1.0,1.04,1.07,1.11,
     1.15,1.19,1.23,1.28,1.33,1.38,1.43,
     1.48,1.54,1.6,1.66,1.73,1.8,1.88,
     1.96,2.05,2.14,2.25,2.36,2.48,2.61,
     2.75,2.9,3.08,3.27,3.49,3.73,4.01,
     4.33,4.7,5.14,5.67,6.31,7.12,8.14,
     9.51,11.43,14.3,19.08,28.64,57.29,100.0};

    // kąt w stopniach dla danego tangensa (wyszukiwanie połówkowe w tablicy)
    private static int angleOfTangent(float tang)
    {
        // Entry k of tangents approximates tan(k degrees) to two places, with 100.0 in place of the
        // infinite tan 90. Negative input returns -1. The steps 45, 22, 11, 5, 2 and 1 leave gaps
        // of at most three entries, which the three single steps after them close, so the result
        // lies between 0 and 89.
        int i,po=0,o=45;

        if (tang<0.0f) return -1;

        while (o>0)
        {
            if (po+o>89) po=89-o;
            if (tang<=tangents[po+o]) o=o/2;
            else
            {
                po+=o;
                o=o/2;
            }
        }

        if (po<90&&tang>tangents[po+1]) po=po+1;
        if (po<90&&tang>tangents[po+1]) po=po+1;
        if (po<90&&tang>tangents[po+1]) po=po+1;

        if (po+o>90) i=90;
        else i=po+o;

        return i;
    }

    // algorytm azymutu (bearing; azimuth)
    public static int bearing(float lati1,float long1,float lati2,float long2)
    {
        // ilość kilometrów w 1 stopniu
        float m=111.111111f;
        // ilość kilometrów w 1 stopniu długości geograficznej
        float ml=(float)(111f*java.lang.Math.cos((lati1*java.lang.Math.PI)/180.0d));
        // y i x
        float dx=(long2-long1)*ml;
        // A degree of longitude shrinks with the cosine of the first latitude: at 60 degrees it is
        // 111*0.5 = 55.5 km. Bearings run clockwise from north; angleOfTangent gives the angle from the
        // east-west axis, so north-east is 90 minus it.
        float dy=(lati2-lati1)*m;
        // kąt z tangensa y/x
        if (dx==0.0f)
        {
            // Identical points, with dx and dy both 0, come here and return 180.
            if (dy>0.0f)
            {
                // kierunek północny
                return 0;
            }
            else
            {
                // kierunek południowy
                return 180;
            }
        }
        else if (dy==0.0f)
        {
            if (dx>0.0f)
            {
                // kierunek wschodni
                return 90;
            }
            else
            {
                // kierunek zachodni
                return 270;
            }
        }
        else if (dx>0.0f&&dy>0.0f)
        {
            // północny wschód
            return 90-angleOfTangent(dy/dx);
        }
        else if (dx>0.0f&&dy<0.0f)
        {
            // południowy wschód
            return 90+angleOfTangent(-dy/dx);
        }
        else if (dx<0.0f&&dy<0.0f)
        {
            // południowy zachód
            return 270-angleOfTangent(-dy/-dx);
        }
        else if (dx<0.0f&&dy>0.0f)
        {
            // północny zachód
            return 270+angleOfTangent(dy/-dx);
        }
        // Only a NaN difference gets this far.
        return 0;
    }

    // algorytm odległości
    public static float distance(float lati1,float long1,float lati2,float long2)
    {
        // ilość kilometrów w 1 stopniu
        float m=111.111111f;
        // ilość kilometrów w 1 stopniu długości geograficznej
        float ml=(float)(111f*java.lang.Math.cos((lati1*java.lang.Math.PI)/180.0d));
        // y i x
        float dx=(long2-long1)*ml;
        // Example: 1 degree of latitude apart gives about 111.11 km.
        float dy=(lati2-lati1)*m;
        // c= sqrt(x(2)+y(2))
        return (float)java.lang.Math.sqrt(dx*dx+dy*dy);
    }

    // potęga
    public static double power(double y,int exponent)
    {
        // exponent of 1 or less returns y itself, not 1. power(2,3) goes 2 -> 4 -> 8.
        double vec=y;

        while (exponent-->1) y=y*vec;

        return y;
    }

    // zaokrąglanie liczby
    public static int round(float to)
    {
        // Halves round up: 2.5 gives 3, -2.5 gives -2.
        return (int)java.lang.Math.floor(to+0.5f);
    }
    public static float roundTo(float to,int order)
    {
        // roundTo(3.14159f,2) scales by 100, rounds 314.159 to 314 and returns 3.14. A negative
        // order leaves the scale at 1.
        float by=1.0f;

        while (order-->0) by=by*10.0f;

        return (float)round(to*by) / by;
    }
}
