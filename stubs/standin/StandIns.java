package standin;

/**
 * Starts the stand-ins for the start command: the portal server on 8084, the HTTP stand-in on
 * the given proxy port, and the GPS receiver on BlueCove's emulated stack. Arguments: proxy
 * port, map data file, then the receiver's latitude, longitude, speed (km/h), course (degrees)
 * and satellites.
 */
public final class StandIns {
    public static void main(String[] args) throws Exception {
        new Thread(new PortalServer(8084)).start();
        new WebServer(Integer.parseInt(args[0]), args[1]);
        new Thread(new GpsReceiver(Double.parseDouble(args[2]),
                Double.parseDouble(args[3]), Double.parseDouble(args[4]),
                Double.parseDouble(args[5]), Integer.parseInt(args[6]))).start();
    }
}
