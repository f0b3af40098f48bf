/*
 * Stand-in for the H5 update server, which can't be had here: a small server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, serving one H5 package made from a folder.
 *   java stubs/UpdateServer.java <port> <folder> <version>
 * POST /   answers {"download_url", "file_hash", "has_update", "source_version"}; has_update is true
 *          when the posted body (source_version=<v>) names another version than <version>; file_hash is
 *          the MD5 of the zip, which the library checks before it merges the download.
 * GET      zips the folder as it is now and sends it with its Content-Length (download_url is such a GET).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = new File(args[1]).toPath();
        String version = args[2];
        String downloadUrl = "http://127.0.0.1:" + port + "/h5.zip";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                boolean hasUpdate = !body.equals("source_version=" + version);
                String json = "{\"download_url\":\"" + downloadUrl + "\",\"file_hash\":\"" + md5(zip(folder))
                        + "\",\"has_update\":" + hasUpdate + ",\"source_version\":\"" + version + "\"}";
                send(exchange, json.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, zip(folder));
            }
        });
        server.start();
        System.out.println("update server on " + downloadUrl.replace("h5.zip", "") + " serving " + folder + " as version " + version);
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** the folder's files, by their path inside it, each with its own time so that the same files give the same zip */
    private static byte[] zip(Path folder) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setTime(Files.getLastModifiedTime(file).toMillis());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
