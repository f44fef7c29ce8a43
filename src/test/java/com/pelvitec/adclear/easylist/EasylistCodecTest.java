/*
 * Checks EasylistCodec in both directions: main turns a file given by path into a sibling ".txt"
 * file, and encryptFile and decryptFile round-trip a rules file under one key. The first test
 * feeds main plain rule text, a line shorter than the magic, and an empty file, and each must come
 * out unchanged. The second encrypts with and without gzip, requires the encrypted bytes to hide
 * the rule text, and decrypts both to a file and to memory.
 */
package com.pelvitec.adclear.easylist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EasylistCodecTest {

	private static final String KEY = "000102030405060708090A0B0C0D0E0F";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesAFileWithoutMagicThroughToTxt() throws Exception {
		File list = tmp.newFile("easylist.dat");
		byte[] rules = "||ads.example.com^\n@@||example.org^$document\n".getBytes(StandardCharsets.UTF_8);
		Files.write(list.toPath(), rules);

		// main writes its result next to its input, at the input path plus ".txt", which is the
		// file the assertion reads.
		EasylistCodec.main(new String[] { list.getPath() });

		assertArrayEquals(rules, Files.readAllBytes(new File(list.getPath() + ".txt").toPath()));

		// shorter than the magic, down to empty, comes out as it went in
		for (String text : new String[] { "!x\n", "" }) {
			Files.write(list.toPath(), text.getBytes(StandardCharsets.UTF_8));
			EasylistCodec.main(new String[] { list.getPath() });
			assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(list.getPath() + ".txt").toPath()));
		}
	}

	@Test
	public void encryptedListsDecryptToTheirSource() throws Exception {
		byte[] rules = "||tracker.example.net^$third-party\n".getBytes(StandardCharsets.UTF_8);
		File src = tmp.newFile("src.txt");
		Files.write(src.toPath(), rules);
		for (boolean gzip : new boolean[] { true, false }) {
			File enc = tmp.newFile("list-" + gzip + ".esy");
			File dec = tmp.newFile("list-" + gzip + ".txt");
			EasylistCodec.encryptFile(src, enc, KEY, gzip);
			// ISO-8859-1 maps every byte to one char, so any byte sequence decodes, and a plain
			// "tracker" anywhere in the file would be found.
			assertFalse(new String(Files.readAllBytes(enc.toPath()), StandardCharsets.ISO_8859_1).contains("tracker"));

			EasylistCodec.decryptFile(enc, dec, KEY);
			assertArrayEquals(rules, Files.readAllBytes(dec.toPath()));
			// The three-argument decryptFile returns the plain bytes instead of writing a file,
			// and it must match the file-based result for both gzip settings.
			assertArrayEquals(rules, EasylistCodec.decryptFile(enc, KEY, null));
		}
	}
}
