package com.talvirio.guard.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in (stubs/): the game center's side of the server stand-in, registered by StubServer.start(). Sign-in and
 * billing are plain stand-ins: an account is made by /easygame/user/register and keeps the first password it
 * logs in with, and its points are those the store holds for it; pay answers a zero balance and leaves recharges
 * unpaid (a test sets a balance with its own api() call); a purchase over the balance is refused, one within it
 * recorded. /easygame/ads, the ad layout the store's address names, has an ad for each of the store's games.
 * When the game store stand-in's file (setting easyplay.store) is missing, a sample store is written there, its
 * games served under /files/.
 */
class GameStubApis {
	static final String[][] GAMES = { { "1", "com.example.blockpuzzle", "Block Puzzle", "0", "5" },
			{ "2", "com.example.starracer", "Star Racer", "6", "5" }, { "3", "com.example.wordquest", "Word Quest", "0", "1" } };

	static void register(StubServer s) {
		final Map<String, String> users = new ConcurrentHashMap<String, String>();
		final Map<String, List<Integer>> bought = new ConcurrentHashMap<String, List<Integer>>();
		final List<JsonObject> recharges = Collections.synchronizedList(new ArrayList<JsonObject>());
		s.api("/easygame/stat/install", p -> "ok");
		s.api("/easygame/user/register", p -> {
			users.putIfAbsent(p.get("name"), "");
			return "ok";
		});
		s.api("/easygame/user/login", p -> {
			String pass = users.get(p.get("name"));
			if (pass != null && pass.isEmpty()) {
				users.put(p.get("name"), pass = p.get("pass"));
			}
			return pass != null && pass.equals(p.get("pass")) ? "ok" : "fail";
		});
		s.api("/easygame/user/info", p -> {
			JsonObject points = store().getAsJsonObject("points");
			String point = points != null && points.has(p.get("name")) ? points.get(p.get("name")).getAsString() : "0";
			return users.containsKey(p.get("name"))
					? "{\"nick\":\"" + p.get("name") + "\",\"head\":\"0\",\"point\":\"" + point + "\"}" : "404:No such user";
		});
		s.api("/easygame/pay/balance", p -> "0");
		s.api("/easygame/pay/buy", p -> {
			if (Double.parseDouble(p.get("price")) > Double.parseDouble(s.apis.get("/easygame/pay/balance").answer(p))) {
				return "302:Balance too low";
			}
			bought.computeIfAbsent(p.get("name"), k -> new ArrayList<Integer>()).add(Integer.valueOf(p.get("gameid")));
			return "100";
		});
		s.api("/easygame/pay/buylist", p -> new Gson().toJson(bought.getOrDefault(p.get("name"), new ArrayList<Integer>())));
		s.api("/easygame/pay/recharge", p -> {
			JsonObject r = new JsonObject();
			r.addProperty("name", p.get("name"));
			r.addProperty("change_desc", 1);
			r.addProperty("change_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
			r.addProperty("user_money", p.get("money"));
			recharges.add(r);
			return "100";
		});
		s.api("/easygame/pay/rechargelog", p -> {
			JsonArray list = new JsonArray();
			for (JsonObject r : recharges.toArray(new JsonObject[0])) {
				if (r.get("name").getAsString().equals(p.get("name"))) {
					list.add(r);
				}
			}
			return list.size() == 0 ? "303:No recharge records" : list.toString();
		});
		JsonArray games = new JsonArray();
		for (String[] g : GAMES) {
			JsonObject game = new JsonObject();
			game.addProperty("id", Integer.valueOf(g[0]));
			game.addProperty("packageName", g[1]);
			game.addProperty("name", g[2]);
			game.addProperty("versionCode", 1);
			game.addProperty("downloadUrl", "/files/" + g[1] + ".apk");
			game.addProperty("size", "64 KB");
			game.addProperty("price", Double.valueOf(g[3]));
			game.addProperty("mode", Integer.valueOf(g[4]));
			games.add(game);
			byte[] apk = new byte[65536];
			java.util.Arrays.fill(apk, (byte) g[1].length());
			s.files.put(g[1] + ".apk", apk);
		}
		// one ad a row for each game of the store
		s.api("/easygame/ads", p -> {
			JsonArray ads = new JsonArray();
			JsonArray stored = store().getAsJsonArray("games");
			for (JsonElement e : stored != null ? stored : new JsonArray()) {
				JsonObject game = e.getAsJsonObject();
				JsonObject ad = new JsonObject();
				ad.add("id", game.get("id"));
				ad.add("name", game.get("name"));
				ad.add("url", game.get("downloadUrl"));
				ad.add("size", game.get("size"));
				ad.add("pkname", game.get("packageName"));
				ad.add("price", game.get("price"));
				JsonArray row = new JsonArray();
				row.add(ad);
				ads.add(row);
			}
			return ads.toString();
		});
		File store = storeFile();
		if (!store.exists()) {
			store.getAbsoluteFile().getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(store)) {
				out.write(("{\"layoutAddress\":\"/easygame/ads\",\"games\":" + games + ",\"rewards\":{\"1\":5},"
						+ "\"notifications\":[{\"id\":1,\"title\":\"Welcome\",\"content\":\"New games every week\"}]}")
						.getBytes("UTF-8"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The game store stand-in's file (setting easyplay.store). */
	private static File storeFile() {
		return new File(System.getProperty("easyplay.store", "target/easyplay/store.json"));
	}

	/** The store as it is now (empty when there is none). */
	private static JsonObject store() {
		try (Reader in = new InputStreamReader(new FileInputStream(storeFile()), "UTF-8")) {
			return JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			return new JsonObject();
		}
	}
}
