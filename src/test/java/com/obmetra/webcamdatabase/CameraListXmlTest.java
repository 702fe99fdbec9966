/*
 * Round-trips one camera through XML export and import on a Robolectric database and checks that
 * the login comes back as it was, while the exported text never holds the password verbatim.
 */
package com.obmetra.webcamdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.robolectric.RuntimeEnvironment;

import com.obmetra.common.Ptr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraListXmlTest {
	@Test
	public void exportedLoginsImportBackUnchanged() throws Exception {
		WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication());
		db.open();
		CameraRow row = new CameraRow();
		row.name = "Front door";
		row.type = "Generic URL";
		row.url = "http://127.0.0.1:8080/image.jpg";
		// A non-ASCII user name and a password with XML markup characters and +, / and = test
		// escaping in both directions.
		row.username = "admin é";
		row.password = "p<a&s\"s'w+/=";
		row.camInstance = "1";
		row.enabled = "true";
		db.createRow(row);

		String xml = WebCamCamerasDbUtils.exportCamerasToXml(db, null);
		assertFalse(xml.contains(row.password));
		// Emptied first, so the one row read back can only come from the import.
		db.deleteAll();
		WebCamCamerasDbUtils.importXml(db, 100, new Ptr<Boolean>(false), new ByteArrayInputStream(xml.getBytes("UTF-8")), new Ptr<Integer>());

		List<CameraRow> rows = db.fetchAllRows(false);
		db.close();
		assertEquals(1, rows.size());
		assertEquals(row.username, rows.get(0).username);
		assertEquals(row.password, rows.get(0).password);
	}
}
