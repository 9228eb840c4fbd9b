/*
 * Checks the server list the game gets as JSON from getServers, once after launching against the
 * plain version XML and once against the maintenance case, and the Servers.ini that AutoUpdate
 * writes from the same data. The first test ties the JSON's upload port to the ini's UploadPort.
 */
package com.alterio.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.UpdateCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Phone;

/** The server list the game reads from the version XML, and the Servers.ini written from it. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

	@Test
	public void theGameGetsTheServersOfTheXmlAndItsPortsInServersIni() throws Exception {
		UpdateCase c = new UpdateCase("version.xml").launch(3000);
		Phone phone = c.phone;
		JSONObject list = new JSONObject(((BaseActivity) phone.top()).getServers());
		// The second server's whole object is compared as a string, so the key order id, name, ip,
		// state, str, section is part of the check.
		assertEquals("{\"id\":\"2\",\"name\":\"Máy chủ 2\",\"ip\":\"127.0.0.1\",\"state\":\"2\",\"str\":\"Đông\","
				+ "\"section\":\"0\"}", list.getJSONArray("servers").getJSONObject(1).toString());
		assertEquals("7751", list.getJSONArray("upload").getJSONObject(0).getString("port"));
		assertEquals("1.0", list.getString("versioncode"));

		// Writes config/Servers.ini under the case's resource folder; only its first seven lines,
		// the Server and Upload sections, are compared.
		assertTrue(AutoUpdate.SaveLocalServerIni());
		List<String> ini = Files.readAllLines(new File(c.dir, "config/Servers.ini").toPath());
		assertEquals(List.of("[Server]", "serverIp=127.0.0.1", "serverport=7750", "", "[Upload]",
				"UploadIp=127.0.0.1", "UploadPort=7751"), ini.subList(0, 7));
	}

	@Test
	public void maintenanceMarksEveryServerWithItsText() throws Exception {
		Phone phone = new UpdateCase("cases/maintain.xml").launch(3000).phone;

		JSONArray servers = new JSONObject(((BaseActivity) phone.top()).getServers()).getJSONArray("servers");
		assertEquals(2, servers.length());
		// Both servers must be marked, not just the first: state 1 and the maintenance text.
		for (int i = 0; i < 2; i++) {
			assertEquals("1", servers.getJSONObject(i).getString("state"));
			assertEquals("Máy chủ đang bảo trì, vui lòng quay lại sau.", servers.getJSONObject(i).getString("str"));
		}
	}
}
