// OBS server replacement (OBS is a cloud object storage that can't be had here): a small HTTP
// server on a loopback port that answers the calls esdk-obs-java makes for the upload plugin (the
// API-version probe, put object, initiate / upload part / complete / abort multipart upload) in
// virtual-host style (the bucket is the first label of the Host), and stores objects under a folder.
package obs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObsServer {
    private static final Pattern AUTHORIZATION = Pattern.compile("^(?:OBS|AWS) ([^:]+):");
    private static final Pattern PART = Pattern.compile(
            "<Part>\\s*<PartNumber>(\\d+)</PartNumber>\\s*<ETag>\"?([0-9a-fA-F]+)\"?</ETag>\\s*</Part>");

    private final File root;
    private final String accessKey;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Open multipart uploads: upload id to its parts by number. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    /** Starts on a free loopback port; only requests signed with accessKey are served. */
    public ObsServer(File root, String accessKey) throws IOException {
        this.root = root;
        this.accessKey = accessKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getObject(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    public Set<String> getOpenUploads() {
        return uploads.keySet();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            exchange.getResponseHeaders().add("x-obs-request-id", requestId);
            exchange.getResponseHeaders().add("x-amz-request-id", requestId);
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            // Any bucket name is accepted with nothing created beforehand, where OBS answers
            // NoSuchBucket; a Host without a dot gives an empty bucket, so objects land directly
            // under root.
            String bucket = host.substring(0, Math.max(host.indexOf('.'), 0));
            String key = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher auth = AUTHORIZATION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // Only the access key id before the colon is compared and the signature is never
            // checked, whereas OBS verifies the signature and rejects a bad one.
            if (!auth.find() || !auth.group(1).equals(accessKey)) {
                error(exchange, 403, "InvalidAccessKeyId", "The access key does not exist.", requestId);
                return;
            }
            String method = exchange.getRequestMethod();
            String uploadId = query.get("uploadId");
            if ("HEAD".equals(method) && query.containsKey("apiversion")) {
                exchange.getResponseHeaders().add("x-obs-api", "3.0");
                exchange.sendResponseHeaders(200, -1);
            } else if ("PUT".equals(method) && uploadId != null) {
                Map<Integer, byte[]> parts = uploads.get(uploadId);
                if (parts == null) {
                    error(exchange, 404, "NoSuchUpload", "The upload does not exist.", requestId);
                    return;
                }
                parts.put(Integer.parseInt(query.get("partNumber")), body);
                sendEtag(exchange, md5(body));
            } else if ("PUT".equals(method)) {
                // Headers such as Content-MD5 and object metadata are ignored; OBS checks a sent
                // Content-MD5 and keeps the metadata with the object.
                store(bucket, key, body);
                sendEtag(exchange, md5(body));
            } else if ("POST".equals(method) && query.containsKey("uploads")) {
                String newId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(newId, new ConcurrentHashMap<>());
                xml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + escape(key)
                        + "</Key><UploadId>" + newId + "</UploadId></InitiateMultipartUploadResult>");
            } else if ("POST".equals(method) && uploadId != null) {
                complete(exchange, bucket, key, uploadId, new String(body, StandardCharsets.UTF_8), requestId);
            } else if ("DELETE".equals(method) && uploadId != null) {
                uploads.remove(uploadId);
                exchange.sendResponseHeaders(204, -1);
            } else {
                // GET, listing and the other object operations get 405 here, though OBS serves
                // them.
                error(exchange, 405, "MethodNotAllowed", "Not served here: " + method + " " + query.keySet(), requestId);
            }
        }
    }

    /** Joins the listed parts, in the order given, into the object. */
    private void complete(HttpExchange exchange, String bucket, String key, String uploadId, String body,
                          String requestId) throws IOException {
        Map<Integer, byte[]> parts = uploads.get(uploadId);
        if (parts == null) {
            error(exchange, 404, "NoSuchUpload", "The upload does not exist.", requestId);
            return;
        }
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream digests = new java.io.ByteArrayOutputStream();
        int count = 0;
        for (Matcher part = PART.matcher(body); part.find(); count++) {
            byte[] data = parts.get(Integer.parseInt(part.group(1)));
            if (data == null || !md5(data).equalsIgnoreCase(part.group(2))) {
                error(exchange, 400, "InvalidPart", "Part " + part.group(1) + " was not uploaded.", requestId);
                return;
            }
            joined.write(data);
            digests.write(hexBytes(md5(data)));
        }
        store(bucket, key, joined.toByteArray());
        uploads.remove(uploadId);
        String etag = md5(digests.toByteArray()) + "-" + count;
        xml(exchange, 200, "<CompleteMultipartUploadResult><Location>/" + bucket + "/" + escape(key)
                + "</Location><Bucket>" + bucket + "</Bucket><Key>" + escape(key) + "</Key><ETag>\"" + etag
                + "\"</ETag></CompleteMultipartUploadResult>");
    }

    /** Writes beside the object first, so that no half-written object is ever seen. */
    private void store(String bucket, String key, byte[] data) throws IOException {
        File target = getObject(bucket, key);
        target.getParentFile().mkdirs();
        File temp = new File(target.getPath() + ".part-" + UUID.randomUUID());
        Files.write(temp.toPath(), data);
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendEtag(HttpExchange exchange, String md5) throws IOException {
        exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId)
            throws IOException {
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message><RequestId>"
                + requestId + "</RequestId></Error>");
    }

    private static void xml(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
        if (!"HEAD".equals(exchange.getRequestMethod())) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
