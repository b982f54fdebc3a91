package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the HTTP hosts the program names, reached as an HTTP proxy
 * (-Dhttp.proxyHost/-Dhttp.proxyPort). mapserver.example serves maps built from a data file of
 * named places, in the header and cell formats MapStore reads. The web map is not rebuilt:
 * updates.example answers the version ping, www.mapquest.com returns a page naming an image on
 * map.web.mapquest.com, and that host returns a plain PNG.
 */
public final class WebServer {
    private final Map<String, MapData> maps = new HashMap<>();

    /** One map of the data file: its key, default centre, cells on each side and places. */
    private static final class MapData {
        final String key;
        final float lon;
        final float lat;
        final int grid;
        // each place as the data file gives it: type, latitude, longitude, name
        final List<String[]> places = new ArrayList<>();

        MapData(String key, float lon, float lat, int grid) {
            this.key = key;
            this.lon = lon;
            this.lat = lat;
            this.grid = grid;
        }
    }

    /**
     * Data file lines: "map KEY lon lat [cells]" starts a map, 4 cells a side unless given;
     * "place TYPE lat lon NAME" adds a place to the last map; '#' starts a comment.
     */
    public WebServer(int port, String dataFile) throws IOException {
        MapData current = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 5);
            if (f[0].equals("map")) {
                current = new MapData(f[1], Float.parseFloat(f[2]), Float.parseFloat(f[3]),
                        f.length > 4 ? Integer.parseInt(f[4]) : 4);
                maps.put(current.key, current);
            } else if (f[0].equals("place")) {
                current.places.add(new String[] {f[1], f[2], f[3], f[4]});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        byte[] body = new byte[0];
        if ("mapserver.example".equals(host)) {
            Map<String, String> query = new HashMap<>();
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            MapData map = maps.get(query.get("key"));
            if (map == null) {
                body = String.format("%-16s", "ERR:Unknown_key").getBytes(StandardCharsets.US_ASCII);
            } else if (query.containsKey("lev")) {
                body = query.get("lev").equals("0") ? cells(map) : "1   0   ".getBytes(StandardCharsets.US_ASCII);
            } else {
                body = header(map, cells(map).length);
            }
        } else if ("www.mapquest.com".equals(host)) {
            body = "<html><img src=\"http://map.web.mapquest.com/mq/map.png\"></html>".getBytes(StandardCharsets.US_ASCII);
        } else if ("map.web.mapquest.com".equals(host)) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(176, 176, BufferedImage.TYPE_INT_RGB), "png", png);
            body = png.toByteArray();
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // level 0: grid x grid cells covering SPAN degrees around the centre; level 1: one empty cell
    private static final float SPAN = 2.0f;

    private static byte[] header(MapData map, int size) {
        float cellSize = SPAN / map.grid;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(String.format("%-16s1.0", map.key).getBytes(StandardCharsets.US_ASCII), 0, 19);
        out.write(2);
        out.write(1);
        writeFloat(out, map.lon);
        writeFloat(out, map.lat);
        writeFloat(out, size);
        out.write(map.grid);
        out.write(map.grid);
        writeFloat(out, map.lon - SPAN / 2);
        writeFloat(out, map.lat - SPAN / 2);
        writeFloat(out, cellSize);
        writeFloat(out, cellSize);
        out.write(1);
        out.write(1);
        writeFloat(out, map.lon - SPAN / 2);
        writeFloat(out, map.lat - SPAN / 2);
        writeFloat(out, SPAN);
        writeFloat(out, SPAN);
        return out.toByteArray();
    }

    /** One file with all level-0 cells, x-major: count, then each cell's length and items. */
    private static byte[] cells(MapData map) {
        float cellSize = SPAN / map.grid;
        ByteArrayOutputStream[] cells = new ByteArrayOutputStream[map.grid * map.grid];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new ByteArrayOutputStream();
        }
        for (String[] f : map.places) {
            float x = (Float.parseFloat(f[2]) - (map.lon - SPAN / 2)) / cellSize;
            float y = (Float.parseFloat(f[1]) - (map.lat - SPAN / 2)) / cellSize;
            if (x < 0 || y < 0 || x >= map.grid || y >= map.grid) {
                continue;
            }
            ByteArrayOutputStream cell = cells[(int) x * map.grid + (int) y];
            cell.write((int) ((x - (int) x) * 256));
            cell.write((int) ((y - (int) y) * 256));
            cell.write(Integer.parseInt(f[0]));
            byte[] name = f[3].getBytes(StandardCharsets.UTF_8);
            cell.write(name, 0, name.length);
            cell.write(0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, cells.length);
        for (ByteArrayOutputStream cell : cells) {
            ascii(out, cell.size());
            out.write(cell.toByteArray(), 0, cell.size());
        }
        return out.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream out, int number) {
        out.write(String.format("%-4d", number).getBytes(StandardCharsets.US_ASCII), 0, 4);
    }

    // IEEE-754 bits big-endian, the last three bytes XORed with 0x80, as MapStore reads them
    private static void writeFloat(ByteArrayOutputStream out, float value) {
        int bits = Float.floatToIntBits(value);
        out.write(bits >>> 24);
        out.write(((bits >>> 16) & 255) ^ 0x80);
        out.write(((bits >>> 8) & 255) ^ 0x80);
        out.write((bits & 255) ^ 0x80);
    }
}
