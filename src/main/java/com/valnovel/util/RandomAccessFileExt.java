/*
 * Edits a RandomAccessFile in place as a byte stream: line reading, substring search, and insert,
 * remove or replace operations that shift the file's tail. Growth and shrinking go through
 * expansion and compress, which copy bytes one at a time and change the file length; insert,
 * copyAndResize and remove build on them. Replacement scans forward from the current pointer and
 * matches text while ignoring whitespace on both sides. The pointer is shared state: most methods
 * leave it somewhere new, and only replaceAll and replaceFirst restore it.
 */
package com.valnovel.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileExt {

    /**
     * Each byte becomes one char, with no charset decoding. A lone "\r", "\n" or "\r\n" ends a
     * line. It returns null only at end of file with nothing read, so an empty line in the middle
     * of the file comes back as "".
     */
    public static String readLine(RandomAccessFile raf) throws IOException {
        StringBuilder input = new StringBuilder();
        int c = -1;
        boolean eol = false;
        while (!eol) {
            switch (c = raf.read()) {
                case -1:
                case '\n':
                    eol = true;
                    break;
                case '\r':
                    eol = true;
                    // Peeks one byte after '\r'. If it is not '\n', the pointer goes back so the
                    // next call still reads that byte.
                    long cur = raf.getFilePointer();
                    if (raf.read() != '\n') {
                        raf.seek(cur);
                    }
                    break;
                default:
                    input.append((char) c);
                    break;
            }
        }
        if ((c == -1) && (input.length() == 0)) {
            return null;
        }
        return input.toString();
    }

    /**
     * Compares the two strings while skipping whitespace, and stops once either side runs out. A
     * prefix therefore matches: "ab" against "a b c" gives true.
     */
    private static boolean equalsAlphabet(String s1, String s2) {
        if (s1.isEmpty() || s2.isEmpty()) return false;
        int s1Size = s1.length();
        int s2Size = s2.length();

        for (int p1 = 0, p2 = 0; p1 < s1Size && p2 < s2Size; p1++, p2++) {
            while (p1 < s1Size && Character.isWhitespace(s1.charAt(p1))) {
                p1++;
            }
            while (p2 < s2Size && Character.isWhitespace(s2.charAt(p2))) {
                p2++;
            }
            if (p1 == s1Size || p2 == s2Size) break;
            int c = s1.charAt(p1);
            int c2 = s2.charAt(p2);
            if (c != c2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches olderStr from startChar, skipping whitespace on both sides. Returns the bytes read
     * after startChar, or -1 on a mismatch or end of file before the match ends. The pointer moves
     * either way.
     */
    private static int equalsAlphabet(RandomAccessFile raf, int startChar, String olderStr) throws IOException {
        int p = 0;
        int occupyBytes = 0;
        int c = startChar;
        while (p < olderStr.length()) {
            while (p < olderStr.length() && Character.isWhitespace(olderStr.charAt(p))) {
                p++;
            }
            if (p == olderStr.length()) break;
            while (Character.isWhitespace(c)) {
                c = raf.read();
                if (c == -1) return -1;
                occupyBytes++;
            }
            if (olderStr.charAt(p) == c) {
                p++;
                c = raf.read();
                occupyBytes++;
            } else {
                return -1;
            }
        }
        return occupyBytes;
    }

    /**
     * 在文件中的startPos位置插入一个长度为size的空白数据
     *
     * @param raf
     * @param startPos 设置的插入点
     * @param size     设置的插入大小
     */
    public static void expansion(RandomAccessFile raf, long startPos, int size) throws IOException {
        // Bytes are copied from the end backward, so no source byte is overwritten before it has
        // been read. For example, "ABCD" with startPos 1 and size 2 becomes "ABCBCD": the gap
        // keeps its old bytes until the caller writes over it.
        raf.setLength(raf.length() + size);
        for (long i = raf.length() - 1; i > size + startPos - 1; i--) {
            raf.seek(i - size);
            byte temp = raf.readByte();
            raf.seek(i);
            raf.writeByte(temp);
        }

    }

    /**
     * 删除指定startPos往后的size个字节的数据
     *
     * @param raf
     * @param startPos
     * @param size
     */
    public static void compress(RandomAccessFile raf, long startPos, int size) throws IOException {
        // 删除
        for (long i = startPos; i < raf.length(); i++) {
            // These are the last size positions, whose data has already moved forward; setLength
            // then cuts them off. For example, "ABCDEF" with startPos 1 and size 2 ends as "ADEF".
            if (i > raf.length() - 1 - size) {
                raf.seek(i);
                raf.writeByte(20);
            } else {
                raf.seek(i + size);
                byte temp = raf.readByte();
                raf.seek(i);
                raf.writeByte(temp);
            }
        }
        raf.setLength(raf.length() - size);
    }

    /**
     * start is one past the first matched byte, so start-1 is where the match begins, and len is
     * the match's byte span. writeBytes keeps only the low byte of each char. The file shrinks,
     * grows or stays the same size to fit the new text. In each case the pointer ends just after
     * the new text, so the scan in replace resumes after the replacement.
     */
    static void copyAndResize(RandomAccessFile raf, String newStr, long start, int len) throws IOException {
        int delta = Math.abs(len - newStr.length());
        if (len > newStr.length()) {
            raf.seek(start - 1);
            raf.writeBytes(newStr);
            compress(raf, start - 1 + newStr.length(), delta);
            raf.seek(start - 1 + newStr.length());
        } else if (len < newStr.length()) {
            //空位不够，文件长度增长
            expansion(raf, start - 1, delta);
            raf.seek(start - 1);
            //写入
            raf.writeBytes(newStr);
        } else {
            raf.seek(start - 1);
            raf.writeBytes(newStr);
        }
    }

    /**
     * Scans whole lines from offset 0. The pointer ends after the first matching line, or at end
     * of file.
     */
    public static boolean containContent(RandomAccessFile raf, String content) throws IOException {
        raf.seek(0);
        String line;
        while ((line = readLine(raf)) != null) {
            if (line.contains(content)) {
                return true;
            }
        }
        return false;
    }

    //不用线程运行，这里是阻塞的
    public static void containContent(RandomAccessFile raf, String content, CB action) throws IOException {
        // The callback runs on the calling thread and is called exactly once, with the search
        // result.
        raf.seek(0);
        String line;
        while ((line = readLine(raf)) != null) {
            if (line.contains(content)) {
                action.call(true);
                return;
            }
        }
        action.call(false);
    }

    public static void insert(RandomAccessFile raf, long startPos, String str) throws IOException {
        // A start offset outside 0 to length is ignored silently.
        if (startPos < 0 || startPos > raf.length()) {
            return;
        }
        // Uses the platform default charset, so the byte count can differ from str.length().
        byte[] b = str.getBytes();
        expansion(raf, startPos, b.length);    //腾出空位
        //移动指针至插入点
        raf.seek(startPos);
        raf.write(b);                   //在指定位置插入b字节数组
    }

    /**
     * Deletes the bytes in the range from startPos up to endPos (exclusive) by copying the tail
     * forward. For example, "ABCDEF" with a range of 1 to 3 becomes "ADEF".
     */
    public static void remove(RandomAccessFile raf, long startPos, long endPos) throws IOException {
        if (startPos < 0 || startPos > raf.length()) return;
        long region = endPos - startPos;
        for (; startPos < raf.length() - region; startPos++) {
            raf.seek(startPos + region);
            byte tmp = raf.readByte();
            raf.seek(startPos);
            raf.writeByte(tmp);
        }
        raf.setLength(raf.length() - region);
    }

    // 从当前位置起查找olderStr（忽略空白字符）并替换为newStr
    public static boolean replace(RandomAccessFile raf, String olderStr, String newStr, boolean once) throws IOException {
        if (olderStr.isBlank()) return false;
        int startC;
        // Counts '\r' characters seen; it is used only in the log line.
        int line = 1;
        boolean replaced = false;
        while ((startC = raf.read()) != -1) {
            while (true) {
                if (Character.isWhitespace(startC)) {
                    if (startC == '\r') {
                        line++;
                        long cur = raf.getFilePointer();
                        if (raf.read() != '\n') {
                            raf.seek(cur);
                            break;
                        }
                    }
                    startC = raf.read();
                    if (startC == -1) return replaced;
                } else {
                    break;
                }
            }
            // Points one byte past the candidate's first character.
            long cur = raf.getFilePointer();

            int len = equalsAlphabet(raf, startC, olderStr);
            if (len == -1) {
                // On a mismatch, the pointer goes back so the next attempt starts one byte later.
                raf.seek(cur);
            } else {
                 System.out.println("找到了!!! " + "在" + line + "行，第" + cur + "字节处(" + (char) startC + ")找到了需要replace的代码. " + "老内容长度为：" + len + "," + "新内容长度为：" + newStr.length() + "\t" + olderStr + "替换为" + newStr);
                // 可以替换
                copyAndResize(raf, newStr, cur, len);
                replaced = true;
                if (once) {
                    return true;
                }
            }
        }

        return replaced;
    }

    public static boolean replaceAll(RandomAccessFile raf, String olderStr, String newStr) throws IOException {
        // Rescans the whole file from offset 0. It then restores the old offset, which may now sit
        // on different content if the file changed size.
        long filePointer = raf.getFilePointer();
        raf.seek(0);
        boolean replaced = replace(raf, olderStr, newStr, false);
        raf.seek(filePointer);
        return replaced;
    }

    public static boolean replaceFirst(RandomAccessFile raf, String olderStr, String newStr) throws IOException {
        long filePointer = raf.getFilePointer();
        // Searches only from the current pointer onward.
        boolean replaced = replace(raf, olderStr, newStr, true);
        raf.seek(filePointer);
        return replaced;
    }

    public static void append(RandomAccessFile raf, String str) throws IOException {
        insert(raf, raf.length(), str);
    }

    public static void append(RandomAccessFile raf, BufferedInputStream contentStream) throws IOException {
        // Copies the stream in 4 KB chunks to the end of the file. The stream is left open.
        raf.seek(raf.length());
        byte[] ba = new byte[1024 * 4];
        int ret;
        while ((ret = contentStream.read(ba, 0, ba.length)) != -1) {
            raf.write(ba, 0, ret);
        }
    }

    /**
     * Receives the result of the callback form of containContent.
     */
    public interface CB {
        void call(boolean result);
    }
}
