/*
 * Prints the JVM default encoding and shows how the same two bytes decode under GB2312 and
 * ISO-8859-1, comparing lenient String construction with a strict decoder. Two further tests read
 * test_encode.xml from the working directory, once through a GB2312 reader and once as raw bytes
 * decoded as UTF-8 and written to test_encode_out.xml. The tests only print results and assert
 * nothing.
 */
package net.brirozo.bpm.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import junit.framework.TestCase;

public class TestStringEncode extends TestCase {

	public TestStringEncode(String arg0) {
		super(arg0);
	}

	public void test_0() {
		String sec = System.getProperty("file.encoding");
		System.out.println("Sys Encoding: " + sec);
	}

	public void test_1() throws UnsupportedEncodingException, CharacterCodingException {
		String encoding = "gb2312";
		byte[] b = new byte[] { -60, -29 };

		// REPORT makes decode throw CharacterCodingException on bad input, whereas new String
		// below substitutes replacement characters, so the two results can differ or the decode
		// alone can fail.
		CharsetDecoder convertor = Charset.forName(encoding).newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);

		String str = new String(b, encoding);
		char[] c = convertor.decode(ByteBuffer.wrap(b)).toString().toCharArray();
		System.out.println(str + "  char:" + new String(c));

		// Prints each UTF-16 code unit in hex so the decoded values can be compared across
		// charsets.
		for (int i = 0; i < c.length; i++) {
			System.out.println(Integer.toHexString(c[i]));
		}
	}

	public void test_2() throws UnsupportedEncodingException, CharacterCodingException {
		String encoding = "ISO-8859-1";
		byte[] b = new byte[] { -60, -29 };

		// ISO-8859-1 maps each of the 256 byte values to one char, so this decode cannot report an
		// error and yields exactly two chars.
		CharsetDecoder convertor = Charset.forName(encoding).newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);

		String str = new String(b, encoding);
		char[] c = convertor.decode(ByteBuffer.wrap(b)).toString().toCharArray();
		System.out.println(str + "  char:" + new String(c));

		for (int i = 0; i < c.length; i++) {
			System.out.println(Integer.toHexString(c[i]));
		}
	}

	public void test_3() throws IOException {
		FileInputStream fis = new FileInputStream("test_encode.xml");

		InputStreamReader isr = new InputStreamReader(fis, "GB2312");//使用GB2312字符集，可以自己设置字符集

		BufferedReader stdin = new BufferedReader(isr);

		char[] c = new char[60];
		System.out.println("file length:" + stdin.read(c));
		System.out.println("GB2312 read  char:" + new String(c));

	}

	public void test_4() throws IOException {
		FileInputStream fis = new FileInputStream("test_encode.xml");

		// The whole 120-byte array is decoded whatever count read returns, so trailing zero bytes
		// become NUL chars and a multibyte sequence cut at the end becomes replacement characters,
		// all of which are written out.
		byte[] b = new byte[120];
		System.out.println("file length:" + fis.read(b));

		String str = new String(b, "UTF-8");
		System.out.println("UTF-8 read  char:" + str);

		FileOutputStream file = new FileOutputStream("test_encode_out.xml");

		file.write(str.getBytes("UTF-8"));

		file.close();

	}

}
