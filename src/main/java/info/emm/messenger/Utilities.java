// Part of the messaging SDK written for this app (the original SDK can't be had): shared state and helpers.
package info.emm.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

public class Utilities {
	// server time minus local time, in seconds (from /ClientAPI/gettime)
	public static volatile int timeDifference = 0;
	public static volatile boolean clientActivated = false;
	public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");

	private static volatile Context applicationContext;
	private static volatile Handler applicationHandler;

	static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	static void setApplicationHandler(Handler handler) {
		applicationHandler = handler;
	}

	public static void RunOnUIThread(Runnable runnable) {
		applicationHandler.post(runnable);
	}

	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getDeviceID() {
		String id = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// The SDK's own directory: received voice files, thumbnails, scaled images.
	public static File getSystemDir() {
		File dir = new File(applicationContext.getFilesDir(), "emm");
		dir.mkdirs();
		return dir;
	}

	// The file's bytes, or an empty array if it can't be read.
	public static byte[] readFileBytesPath(String path) {
		if (path == null) {
			return new byte[0];
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			FileLog.e("emm", e);
			return new byte[0];
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}

	public static boolean BytesWriteToFile(String dir, String name, byte[] bytes) {
		FileOutputStream out = null;
		try {
			new File(dir).mkdirs();
			out = new FileOutputStream(new File(dir, name));
			out.write(bytes);
			return true;
		} catch (Exception e) {
			FileLog.e("emm", e);
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	}

	// Saves the bytes (a received thumbnail) to a new file in the SDK's directory.
	public static File getFileFromBytes(byte[] bytes) {
		String name = getUUID() + ".jpg";
		BytesWriteToFile(getSystemDir().getAbsolutePath(), name, bytes);
		return new File(getSystemDir(), name);
	}

	// Decodes the picture; with scale, subsampled to about maxWidth x maxHeight.
	public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight, boolean scale) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (scale) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= maxWidth || opts.outHeight / (sample * 2) >= maxHeight) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(path, opts);
	}

	// Scales the picture to fit maxWidth x maxHeight and saves it as a JPEG in the SDK's directory.
	public static MQ.PhotoSize scaleAndSaveImage(Bitmap bitmap, int maxWidth, int maxHeight, int quality, boolean thumb) {
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return null;
		}
		float ratio = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		int w = Math.max(1, (int) (bitmap.getWidth() * ratio));
		int h = Math.max(1, (int) (bitmap.getHeight() * ratio));
		Bitmap scaled = ratio < 1f ? Bitmap.createScaledBitmap(bitmap, w, h, true) : bitmap;
		MQ.PhotoSize size = new MQ.PhotoSize();
		size.filename = getUUID() + (thumb ? "_s.jpg" : ".jpg");
		File file = new File(getSystemDir(), size.filename);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (Exception e) {
			FileLog.e("emm", e);
			return null;
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
		size.localurl = file.getAbsolutePath();
		size.size = file.length();
		size.w = w;
		size.h = h;
		return size;
	}
}
