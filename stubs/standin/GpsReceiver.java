package standin;

import com.intel.bluetooth.MicroeditionConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in for a Bluetooth GPS receiver (a device, not rebuilt). It runs on BlueCove's emulated
 * stack as a discoverable device with one btspp service, which takes RFCOMM channel 1 when it is
 * the first service registered. Each second it sends a $GPGGA and a $GPRMC sentence with correct
 * checksums for the position reached from a start point at a constant speed and course; time and
 * date are the current UTC clock.
 */
public final class GpsReceiver implements Runnable {
    private final double startLatitude;
    private final double startLongitude;
    private final double speedKmh;
    private final double course;
    private final int satellites;
    private final long startMillis = System.currentTimeMillis();

    public GpsReceiver(double latitude, double longitude, double speedKmh, double course, int satellites) {
        this.startLatitude = latitude;
        this.startLongitude = longitude;
        this.speedKmh = speedKmh;
        this.course = course;
        this.satellites = satellites;
    }

    /** Serves one connection at a time, for ever. */
    public void run() {
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                    "btspp://localhost:0000110100001000800000805F9B34FB;name=GPS");
            while (true) {
                StreamConnection connection = notifier.acceptAndOpen();
                try {
                    OutputStream out = connection.openOutputStream();
                    while (true) {
                        out.write(sentences(System.currentTimeMillis()).getBytes("US-ASCII"));
                        out.flush();
                        Thread.sleep(1000);
                    }
                } catch (IOException closed) {
                    connection.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The GGA and RMC sentences for the given moment, each ended by CR LF. */
    public String sentences(long now) {
        double metres = speedKmh / 3.6 * (now - startMillis) / 1000.0;
        double radians = Math.toRadians(course);
        double latitude = startLatitude + metres * Math.cos(radians) / 111320.0;
        double longitude = startLongitude
                + metres * Math.sin(radians) / (111320.0 * Math.cos(Math.toRadians(startLatitude)));
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(now);
        String time = String.format(Locale.ROOT, "%02d%02d%02d.00", utc.get(Calendar.HOUR_OF_DAY),
                utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
        String date = String.format(Locale.ROOT, "%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100);
        String position = angle(latitude, 2) + (latitude < 0 ? ",S," : ",N,")
                + angle(longitude, 3) + (longitude < 0 ? ",W" : ",E");
        return withChecksum(String.format(Locale.ROOT, "GPGGA,%s,%s,1,%02d,1.0,100.0,M,0.0,M,,",
                time, position, satellites))
                + withChecksum(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,,A",
                time, position, speedKmh / 1.852, course, date));
    }

    // degrees and minutes as ddmm.mmmm (or dddmm.mmmm)
    private static String angle(double value, int degreeDigits) {
        double a = Math.abs(value);
        int degrees = (int) a;
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%07.4f", degrees, (a - degrees) * 60.0);
    }

    static String withChecksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }
}
