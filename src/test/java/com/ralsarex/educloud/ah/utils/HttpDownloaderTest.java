/*
 * Checks HttpDownloader against the replacement server's portal page and avatar host. download()
 * must return the page text. downFile() must return 0 when it writes a new file, 1 when the same
 * name is already there, and -1 for an avatar the server lacks, leaving no file behind.
 */
package com.ralsarex.educloud.ah.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** HttpDownloader against the replacement server's portal (8080) and avatars (8100, 404 for an unknown user). */
public class HttpDownloaderTest {
	private static final String PAGE = "http://portal.example:8080/justone/dzxy/khd_dzxy_teacher.jsp";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadsTextAndFiles() throws Exception {
		HttpDownloader downloader = new HttpDownloader();
		assertTrue(downloader.download(PAGE).contains("/justone/dzxy/khd_dzxy_teacher.jsp"));
		assertTrue(downloader.download(PAGE).startsWith("<!DOCTYPE html>\n<html>")); // the page's lines as sent

		// The pages directory does not exist yet, so the first downFile call has to create it.
		String path = folder.getRoot().getPath() + "/pages/";
		assertEquals(0, downloader.downFile(PAGE, path, "teacher.html"));
		String saved = new String(Files.readAllBytes(new File(path, "teacher.html").toPath()), "UTF-8");
		assertTrue(saved.contains("/justone/dzxy/khd_dzxy_teacher.jsp"));
		assertEquals(1, downloader.downFile(PAGE, path, "teacher.html"));
		assertEquals(-1, downloader.downFile("http://avatars.example:8100/none.jpg", path, "none.jpg"));
		assertTrue(!new File(path, "none.jpg").exists());
	}
}
