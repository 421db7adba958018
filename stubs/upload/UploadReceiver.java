/*
 * Stand-in for the upload server, which can't be had here: a multipart receiver on localhost. It
 * keeps what each request sent, its text fields in <dir>/fields.properties and each file part
 * under its file name in <dir>, and answers the status it was started with (200 by default).
 * Usage: java -cp target/test-classes upload.UploadReceiver <port> <dir> [status]
 */
package upload;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class UploadReceiver {
    public static HttpServer start(int port, File dir, int status) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // ISO-8859-1 keeps one char a byte, so file parts come back unchanged.
            String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            Properties fields = new Properties();
            for (String part : body.split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headersEnd);
                byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    Files.write(new File(dir, fileName).toPath(), content);
                } else {
                    fields.setProperty(attribute(headers, "name"), new String(content, UTF_8));
                }
            }
            try (OutputStream out = new FileOutputStream(new File(dir, "fields.properties"))) {
                fields.store(out, null);
            }
            byte[] answer = (status == 200 ? "received" : "refused with " + status).getBytes(UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        dir.mkdirs();
        start(Integer.parseInt(args[0]), dir, args.length > 2 ? Integer.parseInt(args[2]) : 200);
        System.out.println("receiving on http://localhost:" + args[0] + "/ into " + dir);
    }
}
