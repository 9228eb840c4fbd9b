/*
 * Tests the SplayHelper.Companion parsers that read a data array into news, events, banners,
 * rankings and servers. Small builders make each entry. The assertions pin which entries are kept,
 * in what order, and how missing fields read back.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;

import com.valraren.gamesdk.models.BXH;
import com.valraren.gamesdk.models.BXHBangHoi;
import com.valraren.gamesdk.models.Banner;
import com.valraren.gamesdk.models.Server;
import com.valraren.gamesdk.models.Tintuc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplayHelperTest {

	/**
	 * Each parser reads its items from a top-level "data" array, so every feed is wrapped the same
	 * way.
	 */
	private static JSONObject data(JSONArray items) throws Exception {
		return new JSONObject().put("data", items);
	}

	/**
	 * publishDateInt adds the id, so each entry gets its own value: id 0 gives 1797465600, id 3
	 * gives 1797465603.
	 */
	private static JSONObject news(int id, boolean isEvent) throws Exception {
		return new JSONObject().put("id", id).put("isEvent", isEvent).put("title", "Tin " + id)
				.put("publishDate", "17/12/2026").put("imageUrl", "https://img.example/" + id + ".png")
				.put("publishDateInt", 1797465600L + id).put("eventEndTimeInt", 1798070400L);
	}

	private static List<Integer> ids(List<Tintuc> items) {
		List<Integer> ids = new ArrayList<>();
		for (Tintuc t : items) {
			ids.add(t.getMId());
		}
		return ids;
	}

	@Test
	public void newsAndEventsSplitOneFeedOfAtMostFifteenEntries() throws Exception {
		JSONArray feed = new JSONArray();
		// Seventeen entries with odd ids as events. News is expected to be ids 0 to 14 and events
		// ids 1 to 13, so ids 15 and 16 are dropped: only the first fifteen entries are split.
		for (int id = 0; id < 17; id++) {
			feed.put(news(id, id % 2 == 1));
		}

		List<Tintuc> tinTuc = SplayHelper.Companion.parseJsonObjectTinTuc(data(feed));
		assertEquals(List.of(0, 2, 4, 6, 8, 10, 12, 14), ids(tinTuc));
		assertEquals(List.of(1, 3, 5, 7, 9, 11, 13), ids(SplayHelper.Companion.parseJsonObjectSukien(data(feed))));
		Tintuc first = tinTuc.get(0);
		assertEquals("Tin 0", first.getMName());
		assertEquals("17/12/2026", first.getMPublishDate());
		assertEquals("https://img.example/0.png", first.getMUrlImage());
		assertEquals(1797465600L, first.getPublishDateInt());
		assertEquals(1798070400L, first.getMEventEndDateInt());

		// An entry missing a field ends the list there.
		JSONObject untitled = news(2, false);
		// With title removed, the second entry fails, and only id 1 is expected, so id 3 after it
		// is lost too.
		untitled.remove("title");
		JSONArray broken = new JSONArray().put(news(1, false)).put(untitled).put(news(3, false));
		assertEquals(List.of(1), ids(SplayHelper.Companion.parseJsonObjectTinTuc(data(broken))));
	}

	@Test
	public void bannersAreChosenByTheirPlace() throws Exception {
		// Notices are expected from locus 1 and 3, and the login banners from locus 4 when that
		// place is asked for. Only the first banner has dates.
		JSONArray items = new JSONArray()
				.put(new JSONObject("{'id':1,'locus':1,'imageUrl':'https://img.example/1.png','linkUrl':'12',"
						+ "'startDateInt':1797465600,'endDateInt':1798070400}"))
				.put(new JSONObject("{'id':2,'locus':4,'imageUrl':'https://img.example/2.png','linkUrl':'https://a.example'}"))
				.put(new JSONObject("{'id':3,'locus':3,'imageUrl':'https://img.example/3.png','linkUrl':'https://b.example'}"));

		List<Banner> notices = SplayHelper.Companion.parseJsonObjectListUrlThongBao(data(items));
		assertEquals(2, notices.size());
		assertEquals(1, notices.get(0).getId());
		assertEquals("https://img.example/1.png", notices.get(0).getUrl());
		assertEquals("12", notices.get(0).getLink());
		assertEquals(1797465600L, notices.get(0).getStartDateInt());
		assertEquals(1798070400L, notices.get(0).getEndDateInt());
		assertEquals(3, notices.get(1).getId());
		// A banner without date fields reads both dates as 0.
		assertEquals(0L, notices.get(1).getStartDateInt());
		assertEquals(0L, notices.get(1).getEndDateInt());

		List<Banner> atLogin = SplayHelper.Companion.parseJsonObjectListUrlShowImage(4, data(items));
		assertEquals(1, atLogin.size());
		assertEquals("https://a.example", atLogin.get(0).getLink());
	}

	@Test
	public void rankingsKeepTheFirstTenInServerOrder() throws Exception {
		JSONArray roles = new JSONArray();
		JSONArray groups = new JSONArray();
		for (int i = 0; i < 11; i++) {
			// Positions run from 11 down to 1, so keeping the first ten in feed order leaves role0
			// first with position 11. The power of 5000000000 is above the int range and needs a
			// long.
			roles.put(new JSONObject().put("position", 11 - i).put("serverName", "S1").put("roleName", "role" + i)
					.put("power", 5000000000L - i).put("level", 90 - i).put("vip", 3));
			groups.put(new JSONObject().put("position", i + 1).put("serverName", "S2").put("name", "group" + i)
					.put("power", 700 - i).put("level", 10).put("ceo", "chief" + i));
		}

		List<BXH> bxh = SplayHelper.Companion.parseJsonObjectBXH(data(roles));
		assertEquals(10, bxh.size());
		assertEquals(11, bxh.get(0).getPosition());
		assertEquals("role0", bxh.get(0).getRoleName());
		assertEquals(5000000000L, bxh.get(0).getPower());
		assertEquals(90, bxh.get(0).getLevel());
		assertEquals("role9", bxh.get(9).getRoleName());

		List<BXHBangHoi> bangHoi = SplayHelper.Companion.parseJsonObjectBXHBangHoi(data(groups));
		assertEquals(10, bangHoi.size());
		assertEquals("group0", bangHoi.get(0).getName());
		assertEquals("chief0", bangHoi.get(0).getCeo());
		assertEquals("S2", bangHoi.get(0).getServerName());

		List<Server> servers = SplayHelper.Companion.parseJsonObjectBXHServer(
				new JSONObject("{'data':[{'serverId':3,'serverName':'Sao Băng'}]}"));
		// One server in the feed gives two entries: an entry with id 0 comes before the parsed
		// one.
		assertEquals(2, servers.size());
		assertEquals(0, servers.get(0).getServerId());
		assertEquals(3, servers.get(1).getServerId());
		assertEquals("Sao Băng", servers.get(1).getServerName());
	}
}
