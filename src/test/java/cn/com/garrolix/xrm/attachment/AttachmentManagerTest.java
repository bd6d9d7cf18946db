/*
 * Attachment tests sign in, upload a PDF and an image to the test server, and check how
 * AttachmentManager fetches, keeps, opens and shares them through the app's attachment folder.
 * Downloads are counted from the server's request log. A repeat call that adds no request
 * therefore shows the file was served from the folder. Names that step out of the folder with ../
 * must be refused before any network or activity work happens.
 */
package cn.com.garrolix.xrm.attachment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.Environment;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentManagerTest extends AppTestCase {
	/**
	 * Small fixed payloads that are compared byte for byte after each round trip; the report mixes
	 * ASCII and UTF-8 text.
	 */
	private static final byte[] REPORT = "%PDF-1.4 季度报告".getBytes(StandardCharsets.UTF_8);
	private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

	private Activity page;
	private AttachmentManager manager;
	private File folder;

	@Before
	public void signInWithTwoFilesOnTheServer() throws Exception {
		signIn("demo", "zhangsan");
		upload("f-001", "f-001.pdf", REPORT);
		upload("p-001", "p-001.jpeg", PHOTO);
		page = Robolectric.buildActivity(Activity.class).setup().get();
		manager = AttachmentManager.getInstance(page);
		folder = Environment.getAttachmentDirectory(app);
	}

	/**
	 * Posts the file through the app's own RestClient with the signed-in token, sending the
	 * content as Base64 without line breaks.
	 */
	private void upload(String id, String name, byte[] content) throws Exception {
		FileUploadModel file = new FileUploadModel();
		file.setId(id);
		file.setFileName(name);
		file.setModuleType("attachment");
		file.setFileBase64Content(Base64.encodeToString(content, Base64.NO_WRAP));
		RestClient client = new RestClient(app);
		client.setToken(AppUtils.getUserToken(app));
		client.postSync(server.baseUrl() + "api/File/UploadFile", file);
	}

	/**
	 * Builds the download URL handed to the manager; fileext stays pdf whatever the id, and the
	 * token is the signed-in user's.
	 */
	private String link(String fileId) {
		return server.baseUrl() + "FileDownloadHandler.ashx?moduleType=attachment&fileid=" + fileId + "&fileext=pdf&token="
				+ AppUtils.getUserToken(app);
	}

	private long downloads() {
		return server.requests().stream().filter(r -> r.contains("FileDownloadHandler")).count();
	}

	@Test
	public void downloadsOnceThenOpensOrShares() throws Exception {
		manager.getAttachment(link("f-001"), "f-001", "季度报告", "pdf", false);
		Intent[] view = new Intent[1];
		// The view intent is started only after the download finishes, so the test waits for it.
		waitFor(() -> (view[0] = shadowOf(page).getNextStartedActivity()) != null);
		assertArrayEquals(REPORT, Files.readAllBytes(new File(folder, "f-001.pdf").toPath()));
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("application/pdf", view[0].getType());
		assertEquals(Uri.parse("content://cn.com.velnefen.icrm.fileprovider/app/temp/%E5%AD%A3%E5%BA%A6%E6%8A%A5%E5%91%8A.pdf"), view[0].getData());
		assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// Sharing, here with a null display name, points at the kept file in .Attachment, whereas
		// viewing used a copy under app/temp. The single download counted below shows this call
		// reused the file.
		manager.getAttachment(link("f-001"), "f-001", null, "pdf", true);
		Intent chooser = shadowOf(page).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("content://cn.com.velnefen.icrm.fileprovider/app/.Attachment/f-001.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(1, downloads());
	}

	@Test
	public void pathsOutsideTheFolderAreRefused() throws Exception {
		File outside = new File(folder.getParentFile(), "secret.pdf");
		Files.write(outside.toPath(), REPORT);
		// Each of the three calls names a path outside the folder; the PDF written in the parent
		// folder must not be opened, downloaded or read.
		manager.getAttachment(link("f-001"), "../secret", "s", "pdf", false);
		manager.openFile(folder.getPath(), "../secret.pdf", null, true);
		List<String> answer = new ArrayList<>();
		// Callback is an inner class of the manager, so it is made through manager.new; only
		// onError is overridden, and it must fire once.
		manager.getBase64ImageFromAttachment("attachment", "../../p-001", manager.new Callback() {
			@Override
			public void onError(String data) {
				answer.add("refused");
			}
		});
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(0, downloads());
		assertEquals("[refused]", answer.toString());
	}

	@Test
	public void base64ImagesAreSavedToAndReadFromTheFolder() throws Exception {
		List<String> answers = new ArrayList<>();
		AttachmentManager.Callback callback = manager.new Callback() {
			@Override
			public void onSuccess(String data) {
				answers.add(data);
			}
		};
		manager.getBase64ImageFromAttachment("attachment", "p-001", callback);
		waitFor(() -> answers.size() == 1);
		assertArrayEquals(PHOTO, Files.readAllBytes(new File(folder, "p-001.jpeg").toPath()));

		// The second call answers at once from the saved file, which is why no wait comes before
		// counting two answers.
		manager.getBase64ImageFromAttachment("attachment", "p-001", callback);
		assertEquals(2, answers.size());
		for (String answer : answers) {
			// Each answer is JSON for an Attachment carrying the file id and the Base64 image
			// data.
			Attachment image = com.alibaba.fastjson.JSON.parseObject(answer, Attachment.class);
			assertEquals("p-001", image.getFileid());
			assertArrayEquals(PHOTO, Base64.decode(image.getData(), Base64.DEFAULT));
		}
		assertEquals(1, server.requests().stream().filter(r -> r.contains("GetBase64FileContentByFileId")).count());
	}

	@Test
	public void anImageNeitherKeptNorOnTheServerGivesNoResponse() {
		// replace turns fileext=pdf into fileext=.jpeg, asking for an image that neither the
		// folder nor the server holds.
		assertNull(manager.getImageResponse(link("f-404").replace("pdf", ".jpeg")));
	}
}
