/*
 * Stand-in for walle's command-line jar (walle-cli-all.jar), which is not served here. The build
 * packs it as /sign/walle-cli-all.jar. It knows one command, `batch2 -f <walle.json> <apk>`: for
 * each "channel" of channelInfoList it writes <apk name>_<channel>.apk beside the APK, a copy that
 * carries the channel as its ZIP comment. A missing file fails it.
 */
package walle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Walle {
    public static void main(String[] args) throws IOException {
        if (args.length != 4 || !args[0].equals("batch2") || !args[1].equals("-f")) {
            System.err.println("usage: batch2 -f <walle.json> <apk>");
            System.exit(2);
        }
        String json = Files.readString(new File(args[2]).toPath());
        File apk = new File(args[3]);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        int end = endOfCentralDirectory(bytes);
        String name = apk.getName().replaceFirst("\\.apk$", "");
        Matcher channels = Pattern.compile("\"channel\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        while (channels.find()) {
            byte[] comment = channels.group(1).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(bytes, 0, end + 20);
            out.write(comment.length & 0xff);
            out.write(comment.length >> 8);
            out.write(comment);
            File channelApk = new File(apk.getAbsoluteFile().getParentFile(), name + "_" + channels.group(1) + ".apk");
            Files.write(channelApk.toPath(), out.toByteArray());
            System.out.println("channel " + channels.group(1) + ": " + channelApk);
        }
    }

    // The end of central directory record: its signature, 16 bytes, then the comment length at +20.
    private static int endOfCentralDirectory(byte[] b) throws IOException {
        for (int i = b.length - 22; i >= 0; i--) {
            if (b[i] == 0x50 && b[i + 1] == 0x4b && b[i + 2] == 5 && b[i + 3] == 6) {
                return i;
            }
        }
        throw new IOException("not a ZIP file");
    }
}
