/*
 * Exercises the RandomAccessFileExt helpers on temporary files. edit runs one call, then returns
 * that call's result paired with the file's full text. The tests cover replacing with shorter,
 * longer and equal texts, scanning from the current pointer, insert, remove and append at given
 * offsets, line reading with mixed terminators, and per-line search.
 */
package com.valnovel.util

import com.valnovel.util.RandomAccessFileExt.append
import com.valnovel.util.RandomAccessFileExt.containContent
import com.valnovel.util.RandomAccessFileExt.insert
import com.valnovel.util.RandomAccessFileExt.readLine
import com.valnovel.util.RandomAccessFileExt.remove
import com.valnovel.util.RandomAccessFileExt.replaceAll
import com.valnovel.util.RandomAccessFileExt.replaceFirst
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.RandomAccessFile

class RandomAccessFileExtTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun raf(text: String) = RandomAccessFile(tmp.newFile().apply { writeText(text) }, "rw")

    /**
     * This reads the whole file from offset 0 whatever the pointer was, and leaves the pointer at
     * the end. That is why edit reads the text only after the call's result is taken.
     */
    private fun RandomAccessFile.text() = ByteArray(length().toInt()).also { seek(0); readFully(it) }.decodeToString()

    /** Runs edit on a file holding text; gives the edit's result and the file's text after it. */
    private fun <T> edit(text: String, edit: (RandomAccessFile) -> T) = raf(text).use { edit(it) to it.text() }

    @Test
    fun replaceAllWithShorterLongerAndEqualTexts() {
        assertEquals(true to "b x b\n", edit("aaa x aaa\n") { replaceAll(it, "aaa", "b") })
        assertEquals(true to "abcd x abcd\n", edit("ab x ab\n") { replaceAll(it, "ab", "abcd") })
        assertEquals(true to "cd x cd\n", edit("ab x ab\n") { replaceAll(it, "ab", "cd") })
        assertEquals(false to "foo bar", edit("foo bar") { replaceAll(it, "zzz", "y") })
        // This expects the pattern's trailing space and newline to be ignored: "ab \n" still
        // matches each "ab".
        assertEquals(true to "c x c\n", edit("ab x ab\n") { replaceAll(it, "ab \n", "c") })
    }

    @Test
    fun matchEndingAtTheLastByteIsReplaced() {
        // Each file ends without a newline, so the match touches the last byte.
        assertEquals(true to "foo baz", edit("foo bar") { replaceAll(it, "bar", "baz") })
        assertEquals(true to "foo b", edit("foo bar") { replaceFirst(it, "bar", "b") })
    }

    @Test
    fun replaceFirstScansFromTheCurrentPointer() {
        // seek(4) skips past the first "aaa", so only the second one is replaced.
        assertEquals(true to "aaa x b\n", edit("aaa x aaa\n") { it.seek(4); replaceFirst(it, "aaa", "b") })
        assertEquals(false to "foo bar", edit("foo bar") { replaceFirst(it, "zzz", "y") })
        // An equal-length replacement must leave the file pointer where the scan started, at 4.
        assertEquals(4L to "aaa x bbb\n", edit("aaa x aaa\n") { it.seek(4); replaceFirst(it, "aaa", "bbb"); it.filePointer })
    }

    @Test
    fun insertRemoveAppendAndReadLine() {
        // An insert at offset 99, past the end of "hello!", must leave the text unchanged and not
        // throw.
        assertEquals(Unit to ">hello!", edit("hello") { insert(it, 0, ">"); append(it, "!"); insert(it, 99, "x") })
        // "hello" with remove(1, 3) loses offsets 1 and 2, "el", giving "hlo".
        assertEquals(Unit to "hlo", edit("hello") { remove(it, 1, 3) })
        // \r, \n and \r\n each end one line, so "\r\n\n" yields "c" and then an empty line. The
        // null returned at end of file stops the sequence.
        assertEquals(listOf("a", "b", "c", "", "d"), raf("a\rb\nc\r\n\nd").use { f -> generateSequence { readLine(f) }.toList() })
    }

    @Test
    fun containContentChecksEachLine() {
        raf("one\ntwo three\n").use {
            assertEquals(true, containContent(it, "two th"))
            // Matching is done line by line, so a needle that spans a newline is never found.
            assertEquals(false, containContent(it, "one\ntwo"))
        }
    }
}
