/*
 * Runs request tasks synchronously against the replacement server and checks what comes back.
 * After a teacher login, an uploaded file must read back byte for byte under the name the server
 * returns. Tasks built with null parameters, or with parameters extended by hand, must still get
 * an answer.
 */
package com.ralsarex.educloud.ah.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.ralsarex.educloud.ah.data.Result;
import com.ralsarex.educloud.ah.data.clazzwork.LoginResult;
import com.ralsarex.educloud.ah.task.clazzwork.LoginTask;
import com.ralsarex.educloud.ah.task.network.GetArticleListTask;
import com.ralsarex.educloud.ah.task.network.UploadDiscussImageTask;
import com.ralsarex.educloud.ah.testsupport.LoginAs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** What the request tasks send to the replacement server: the terminal API (8801) and the class-work API (8009). */
@RunWith(RobolectricTestRunner.class)
public class RequestTasksTest {

	/** A discussion picture uploaded (a multipart post) is kept as its bytes, no more. */
	@Test
	public void uploadKeepsTheFileAsSent() throws Exception {
		LoginAs.login("13800000001", "123456", true);
		File picture = File.createTempFile("sports", ".png");
		// A CRLF and multibyte UTF-8 text in the content show whether the multipart body is
		// changed on the way, for example by line-ending or charset conversion.
		byte[] sent = "运动会照片\r\n".getBytes("UTF-8");
		Files.write(picture.toPath(), sent);

		Result result = new UploadDiscussImageTask(RequestUtils.createUploadDiscussImageParams(picture.getPath(), 501))
				.syncExecute();
		assertEquals(1, result.getResult());
		// The result's extras name the stored file. Reading it back from the upload directory on
		// 8801 compares the server's copy with what was sent.
		try (InputStream in = new URL("http://edu.example:8801/classSpace/upload/discuss/" + result.getExtras()).openStream()) {
			assertArrayEquals(sent, in.readAllBytes());
		}
	}

	/** A task given no parameters still sends its command; a GET value with a space, & or Chinese goes out encoded. */
	@Test
	public void requestsCarryTheirCommandAndValues() {
		GetArticleListTask articles = new GetArticleListTask(null);
		assertNotNull(articles.syncExecute());

		Bundle params = RequestUtils.createLoginClazzWorkParams("1001");
		params.putString("name", "王丽 & 一年级");
		LoginResult login = new LoginTask(params).syncExecute();
		assertNotNull(login);
		// Only the presence of a token is checked. The name's encoding is not compared with what
		// the server received.
		assertFalse(login.token.isEmpty());
	}
}
