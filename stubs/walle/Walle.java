/*
 * Stand-in for walle's command-line jar (walle-cli-all.jar), which is not served here. The build
 * packs it as /sign/walle-cli-all.jar. It knows one command, `batch2 -f <walle.json> <apk>`: for
 * each "channel" of channelInfoList it writes <apk name>_<channel>.apk beside the APK, a copy whose
 * APK Signing Block holds one more ID-value pair, {"channel":"<channel>"}, so its v2/v3 signatures
 * still verify. A missing file or an APK without a signing block (unsigned) fails it.
 */
package walle;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Walle {
    // The ID of the pair this stand-in adds, its own choice.
    private static final int CHANNEL_ID = 0x6c6e6863;
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws IOException {
        if (args.length != 4 || !args[0].equals("batch2") || !args[1].equals("-f")) {
            System.err.println("usage: batch2 -f <walle.json> <apk>");
            System.exit(2);
        }
        String json = Files.readString(new File(args[2]).toPath());
        File apk = new File(args[3]);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = endOfCentralDirectory(bytes);
        // The signing block ends just before the central directory: its size, then the magic.
        int cd = in.getInt(eocd + 16);
        if (cd < 32 || !ByteBuffer.wrap(bytes, cd - 16, 16).equals(ByteBuffer.wrap(MAGIC))) {
            throw new IOException("no APK Signing Block in " + apk + ": sign it first");
        }
        int block = cd - 8 - (int) in.getLong(cd - 24);
        String name = apk.getName().replaceFirst("\\.apk$", "");
        Matcher channels = Pattern.compile("\"channel\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        while (channels.find()) {
            byte[] value = ("{\"channel\":\"" + channels.group(1) + "\"}").getBytes(StandardCharsets.UTF_8);
            int added = 8 + 4 + value.length;
            long size = in.getLong(block) + added;
            ByteBuffer out = ByteBuffer.allocate(bytes.length + added).order(ByteOrder.LITTLE_ENDIAN);
            out.put(bytes, 0, block).putLong(size).put(bytes, block + 8, cd - 24 - block - 8);
            out.putLong(4 + value.length).putInt(CHANNEL_ID).put(value);
            out.putLong(size).put(MAGIC).put(bytes, cd, bytes.length - cd);
            out.putInt(eocd + added + 16, cd + added);
            File channelApk = new File(apk.getAbsoluteFile().getParentFile(), name + "_" + channels.group(1) + ".apk");
            Files.write(channelApk.toPath(), out.array());
            System.out.println("channel " + channels.group(1) + ": " + channelApk);
        }
    }

    // The end of central directory record: its signature, then the central directory's offset at +16.
    private static int endOfCentralDirectory(byte[] b) throws IOException {
        for (int i = b.length - 22; i >= 0; i--) {
            if (b[i] == 0x50 && b[i + 1] == 0x4b && b[i + 2] == 5 && b[i + 3] == 6) {
                return i;
            }
        }
        throw new IOException("not a ZIP file");
    }
}
