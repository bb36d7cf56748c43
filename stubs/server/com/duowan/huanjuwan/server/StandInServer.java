// Stand-in for the app's server (all its host names) and the BS2 storage, for tests and the start:
// one JDK HTTP server on 127.0.0.1 that answers the routes the app calls from state kept in memory,
// seeded from seed.json beside this file. Every host name resolves here, so it routes by path
// (and by Host only for the storage host, whose paths are free-form).
package com.duowan.huanjuwan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {
	static final String SEED_FILE = "stubs/server/com/duowan/huanjuwan/server/seed.json";
	static final int PORT = 80;

	public static class User {
		public String id, uuid, nickName, icon;
	}

	public static class Comment {
		public String uid, content, reply;
		public long ts;
	}

	public static class Video {
		public int id, tikuId, shown;
		public String uid, words, url, cover, thumb;
		public long uploadTime;
		public boolean isPublic = true;
		public Set<String> likes = new LinkedHashSet<String>();
		public Set<String> favors = new LinkedHashSet<String>();
		/** Newest first. */
		public List<Comment> comments = new ArrayList<Comment>();
	}

	public static class Bet {
		public int id, type, punishtype, maxplayer;
		public String creatorid, name, punish, options, answer;
		public long deadline, uptime;
		public List<String> proof = new ArrayList<String>();
		/** Voter ids per option, in option order. */
		public List<List<String>> votes = new ArrayList<List<String>>();
		/** Punishment photo URLs per user id, joined by ';'. */
		public Map<String, String> punishPhotos = new LinkedHashMap<String, String>();
	}

	static class Stored {
		byte[] data;
		String type;

		Stored(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	static class Part {
		String name;
		byte[] data;
	}

	private static StandInServer shared;

	private HttpServer server;

	private Map<String, Object> seed;
	private Map<String, User> users;
	private List<Video> videos;
	private List<Bet> bets;
	private List<String> crashReports;
	private List<String[]> feedbacks;
	private Map<String, Stored> files;
	private Map<String, TreeMap<Integer, byte[]>> uploads;
	private Map<String, String> uploadKeys;
	private int nextUserId, nextVideoId, nextBetId, nextUploadId;
	private long lastTick;

	private StandInServer() {
		reset();
	}

	/**
	 * Starts the one instance of this class loader on port 80, once. Robolectric loads this class
	 * once per sandbox (e.g. per graphics mode), so the instance of another sandbox in this JVM is
	 * stopped first; its tests start theirs again when they come back.
	 */
	public static synchronized StandInServer startOnce() {
		if (shared == null) {
			shared = new StandInServer();
		}
		if (shared.server == null) {
			// The instance is published in the system properties, which every class loader in the
			// JVM sees, so one sandbox finds what another started; it is stopped by reflection
			// because its class comes from another loader and cannot be cast to this one.
			Object other = System.getProperties().get(StandInServer.class.getName());
			if (other != null && other != shared) {
				try {
					other.getClass().getMethod("stop").invoke(other);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			shared.start();
			System.getProperties().put(StandInServer.class.getName(), shared);
		}
		return shared;
	}

	private synchronized void start() {
		try {
			server = HttpServer.create(new InetSocketAddress(System.getProperty("standin.addr", "127.0.0.1"), PORT), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on port " + PORT, e);
		}
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			}
		}));
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			((ExecutorService) server.getExecutor()).shutdown();
			server = null;
		}
	}

	// ---- state for tests

	/** Drops everything kept and loads the seed again. */
	@SuppressWarnings("unchecked")
	public synchronized void reset() {
		seed = (Map<String, Object>) Json.parse(readSeed());
		down = false;
		users = new LinkedHashMap<String, User>();
		videos = new ArrayList<Video>();
		bets = new ArrayList<Bet>();
		crashReports = new ArrayList<String>();
		feedbacks = new ArrayList<String[]>();
		files = new LinkedHashMap<String, Stored>();
		uploads = new LinkedHashMap<String, TreeMap<Integer, byte[]>>();
		uploadKeys = new LinkedHashMap<String, String>();
		nextUserId = 10001;
		nextVideoId = 1;
		nextBetId = 1;
		nextUploadId = 1;
		for (Map<String, Object> m : list("users")) {
			User u = new User();
			u.id = (String) m.get("id");
			u.nickName = (String) m.get("nickName");
			u.icon = (String) m.get("icon");
			users.put(u.id, u);
			// Keeps new user ids above the seeded ones: with seeded ids 10001 and 10007, user/add
			// hands out 10008 next.
			nextUserId = Math.max(nextUserId, Integer.parseInt(u.id) + 1);
		}
		for (Map<String, Object> m : list("videos")) {
			Video v = newVideo(((Number) m.get("id")).intValue(), (String) m.get("uid"));
			v.tikuId = ((Number) m.get("tikuId")).intValue();
			v.words = (String) m.get("words");
			v.uploadTime = ((Number) m.get("uploadTime")).longValue();
			v.shown = ((Number) m.get("shown")).intValue();
			v.isPublic = ((Number) m.get("public")).intValue() == 1;
			v.likes.addAll((List<String>) m.get("likes"));
			v.favors.addAll((List<String>) m.get("favors"));
			for (Map<String, Object> c : (List<Map<String, Object>>) m.get("comments")) {
				Comment cm = new Comment();
				cm.uid = (String) c.get("uid");
				cm.content = (String) c.get("content");
				cm.ts = ((Number) c.get("ts")).longValue();
				cm.reply = (String) c.get("reply");
				// Inserting at the front reverses the seed order, so the comment listed last in
				// the seed comes first in the list.
				v.comments.add(0, cm);
			}
			nextVideoId = Math.max(nextVideoId, v.id + 1);
		}
	}

	/** While true every request gets a bare 500, as from a server that is down. */
	public volatile boolean down;

	/** Replaces one seed entry (e.g. "switch", "banners") until the next reset. */
	public synchronized void seed(String key, Object value) {
		seed.put(key, value);
	}

	public synchronized List<String> crashReports() {
		return new ArrayList<String>(crashReports);
	}

	/** Each entry is {uuid, content}. */
	public synchronized List<String[]> feedbacks() {
		return new ArrayList<String[]>(feedbacks);
	}

	/** Bets in creation order. */
	public synchronized List<Bet> bets() {
		return new ArrayList<Bet>(bets);
	}

	public synchronized List<Video> videos() {
		return new ArrayList<Video>(videos);
	}

	public synchronized User user(String id) {
		return users.get(id);
	}

	/** A kept upload (proof, punish photo, cover, storage object) by URL path, or null. */
	public synchronized byte[] file(String path) {
		Stored s = files.get(path);
		return s == null ? null : s.data;
	}

	/** What the shared web page does when someone picks an option: uid votes once per bet. */
	public synchronized void addVote(int betId, String uid, int option, String name) {
		Bet b = bet(betId);
		if (!users.containsKey(uid)) {
			User u = new User();
			u.id = uid;
			u.nickName = name != null && name.length() > 0 ? name : "玩家" + uid;
			u.icon = "http://img.example/avatar/" + uid + ".png";
			users.put(uid, u);
		}
		// Removing uid from every option first makes a second vote move it rather than count
		// twice; an option index outside the list throws, which handle answers with a 500.
		for (List<String> voters : b.votes) {
			voters.remove(uid);
		}
		b.votes.get(option).add(uid);
		b.uptime = tick();
	}

	// ---- HTTP

	public void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			if (down) {
				send(ex, 500, "text/plain", new byte[0]);
				return;
			}
			// Routes run under the instance lock, the same one reset and the test accessors take,
			// so a request never sees half-reset state.
			synchronized (this) {
				route(r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(Req r) throws IOException {
		String p = r.path;
		// The storage host is tested before any path, because its object paths could equal an app
		// route.
		if (r.host.startsWith("bs2.")) {
			storage(r);
		} else if (p.equals("/other/switch")) {
			ok(r, seed.get("switch"));
		} else if (p.equals("/question/initTopics")) {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> t : list("topics")) {
				out.add(Json.obj("id", t.get("id"), "uptime", t.get("uptime")));
			}
			ok(r, out);
		} else if (p.equals("/question/sync")) {
			sync(r);
		} else if (p.equals("/question/games")) {
			ok(r, seed.get("games"));
		} else if (p.equals("/question/scene/normal")) {
			ok(r, seed.get("scenes"));
		} else if (p.equals("/question/scene/banner/v2")) {
			ok(r, seed.get("banners"));
		} else if (p.matches("/client/hjw/[^/]+/update\\.info")) {
			json(r, 200, seed.get("update"));
		} else if (p.equals("/bet/topic")) {
			ok(r, r.has("offset") ? page(list("betTopics"), r) : seed.get("betTopics"));
		} else if (p.equals("/bet/punish")) {
			ok(r, seed.get("punishes"));
		} else if (p.equals("/standin/bet/vote")) {
			// what the shared web page does when someone picks an option
			addVote(r.num("betid", -1), r.get("uid"), r.num("option", 0), r.get("name"));
			ok(r, playerCount(bet(r.num("betid", -1))));
		} else if (p.startsWith("/bet/")) {
			bet(r);
		} else if (p.startsWith("/video/")) {
			video(r);
		} else if (p.equals("/gamecenter/user/add")) {
			// uuid is the sign-in's openid: the user made for it before, or a new one
			User u = byUuid(r.get("uuid"));
			if (u == null) {
				u = new User();
				u.id = String.valueOf(nextUserId++);
				u.uuid = r.get("uuid");
				u.nickName = "玩家" + u.id;
				u.icon = "http://img.example/avatar/" + u.id + ".png";
				users.put(u.id, u);
			}
			ok(r, Json.obj("id", num(u.id)));
		} else if (p.equals("/gamecenter/user/get")) {
			// here uuid carries the user id that add gave
			User u = users.get(r.get("uuid", ""));
			if (u == null) {
				json(r, 200, Json.obj("status", 404, "data", null));
			} else {
				ok(r, Json.obj("id", num(u.id), "nickName", u.nickName, "icon", u.icon));
			}
		} else if (p.equals("/gamecenter/user/post_wishlist")) {
			feedbacks.add(new String[] { r.get("uuid"), r.get("wishlistContent") });
			ok(r, Boolean.TRUE);
		} else if (p.equals("/report.php")) {
			crashReports.add(new String(r.body, StandardCharsets.UTF_8));
			send(r.ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} else {
			fileOrImage(r);
		}
	}

	/** Rows of one topic newer than the uptime asked; the topic row too when it is newer. */
	@SuppressWarnings("unchecked")
	private void sync(Req r) {
		int id = r.num("topicid", -1);
		long since = Long.parseLong(r.get("uptime", "0"));
		for (Map<String, Object> t : list("topics")) {
			if (((Number) t.get("id")).intValue() != id) {
				continue;
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			long up = ((Number) t.get("uptime")).longValue();
			if (up > since) {
				data.put("topic", Json.obj("id", id, "uid", 0, "enable", 1, "name", t.get("name"),
						"description", t.get("description"), "uptime", up));
			}
			List<Object> qs = new ArrayList<Object>();
			List<Object> tqs = new ArrayList<Object>();
			for (Map<String, Object> q : (List<Map<String, Object>>) t.get("questions")) {
				if (up > since) {
					qs.add(Json.obj("id", q.get("id"), "uid", 0, "enable", 1, "name", q.get("name"), "type", q.get("type"), "uptime", up));
					tqs.add(Json.obj("id", q.get("id"), "topicid", id, "questionid", q.get("id"), "enable", 1, "uptime", up));
				}
			}
			data.put("questions", qs);
			data.put("topicQuestions", tqs);
			ok(r, data);
			return;
		}
		json(r, 200, Json.obj("status", 404, "data", null));
	}

	// ---- bets

	private void bet(Req r) throws IOException {
		String p = r.path;
		if (p.equals("/bet/create")) {
			Bet b = new Bet();
			b.id = nextBetId++;
			b.creatorid = r.get("creatorid");
			b.name = r.get("name");
			b.punish = r.get("punish");
			b.options = r.get("options", "");
			b.deadline = Long.parseLong(r.get("deadline", "0"));
			b.punishtype = r.num("punishtype", 0);
			b.type = r.num("questiontype", 0);
			b.maxplayer = r.num("maxplayer", 0);
			// the app sends no options: the shared page offers two
			for (int i = 0; i < 2; i++) {
				b.votes.add(new ArrayList<String>());
			}
			b.uptime = tick();
			bets.add(b);
			ok(r, "http://share.example/bet/v2/" + b.id);
		} else if (p.equals("/bet/allmybets")) {
			String uid = r.get("userid");
			List<Object> mine = new ArrayList<Object>();
			for (int i = bets.size() - 1; i >= 0; i--) {
				Bet b = bets.get(i);
				if (b.creatorid.equals(uid) || voted(b, uid)) {
					mine.add(betJson(bets.get(i)));
				}
			}
			ok(r, page(mine, r));
		} else if (p.equals("/bet/unfinished")) {
			List<Object> out = new ArrayList<Object>();
			for (Bet b : bets) {
				if (b.creatorid.equals(r.get("uid")) && b.answer == null) {
					out.add(Json.obj("id", b.id, "deadline", b.deadline));
				}
			}
			ok(r, out);
		} else {
			Matcher m = Pattern.compile("/bet/(detail|options|commitproof|commitpunish)/?(\\d*)").matcher(p);
			// The bet id comes from the path when it has digits, else from betid: /bet/detail/3
			// gives 3, /bet/detail?betid=5 gives 5.
			Bet b = m.matches() ? bet(m.group(2).length() > 0 ? Integer.parseInt(m.group(2)) : r.num("betid", -1)) : null;
			if (b == null) {
				json(r, 404, Json.obj("status", 404, "data", null));
			} else if (m.group(1).equals("detail")) {
				ok(r, betJson(b));
			} else if (m.group(1).equals("options")) {
				ok(r, optionsJson(b));
			} else {
				boolean proof = m.group(1).equals("commitproof");
				String uid = r.get("uid");
				List<String> urls = new ArrayList<String>();
				for (Part f : r.files) {
					String path = "/photo/bet/" + b.id + "/" + (proof ? "proof" : "punish_" + uid) + "_" + (nextUploadId++) + ".jpg";
					files.put(path, new Stored(f.data, "image/jpeg"));
					urls.add("http://img.example" + path);
				}
				if (proof) {
					b.answer = r.get("answer");
					b.proof.addAll(urls);
				} else if (!urls.isEmpty()) {
					String had = b.punishPhotos.get(uid);
					b.punishPhotos.put(uid, (had != null ? had + ";" : "") + String.join(";", urls));
				}
				b.uptime = tick();
				ok(r, String.join(";", urls));
			}
		}
	}

	private Bet bet(int id) {
		for (Bet b : bets) {
			if (b.id == id) {
				return b;
			}
		}
		return null;
	}

	private boolean voted(Bet b, String uid) {
		for (List<String> voters : b.votes) {
			if (voters.contains(uid)) {
				return true;
			}
		}
		return false;
	}

	private int playerCount(Bet b) {
		int n = 0;
		for (List<String> voters : b.votes) {
			n += voters.size();
		}
		return n;
	}

	private Map<String, Object> betJson(Bet b) {
		User u = users.get(b.creatorid);
		return Json.obj("id", b.id, "creatorid", b.creatorid, "deadline", b.deadline, "name", b.name, "type", b.type,
				"punishtype", b.punishtype, "punish", b.punish, "answer", b.answer, "options", b.options,
				"playercount", playerCount(b), "nickName", u != null ? u.nickName : "", "icon", u != null ? u.icon : "",
				"maxplayer", b.maxplayer, "uptime", b.uptime, "proof", b.proof);
	}

	/**
	 * One entry per option: its voters (null when none) and the punishment photos of those voters;
	 * the creator's photos go in the first entry that has voters only, as the result screen adds
	 * them once per entry that holds them.
	 */
	private List<Object> optionsJson(Bet b) {
		List<Object> out = new ArrayList<Object>();
		boolean creatorDone = false;
		for (List<String> voters : b.votes) {
			Map<String, Object> punish = new LinkedHashMap<String, Object>();
			List<Object> vs = null;
			if (!voters.isEmpty()) {
				vs = new ArrayList<Object>();
				for (String uid : voters) {
					User u = users.get(uid);
					vs.add(Json.obj("id", num(uid), "nickName", u.nickName, "icon", u.icon));
					if (b.punishPhotos.containsKey(uid)) {
						punish.put(uid, b.punishPhotos.get(uid));
					}
				}
				if (!creatorDone && b.punishPhotos.containsKey(b.creatorid)) {
					punish.put(b.creatorid, b.punishPhotos.get(b.creatorid));
				}
				creatorDone = true;
			}
			out.add(Json.obj("voteUsers", vs, "punish", punish));
		}
		return out;
	}

	// ---- videos

	private void video(Req r) throws IOException {
		String p = r.path;
		if (p.equals("/video/list")) {
			final String uid = r.get("uid", "");
			int type = r.num("type", 3);
			List<Video> l = new ArrayList<Video>();
			for (Video v : videos) {
				// Type 1 is all of uid's videos, 4 uid's favorites, 2 and 3 all public videos, 5
				// uid's public ones; any other type matches nothing.
				if ((type == 1 && v.uid.equals(uid)) || (type == 4 && v.favors.contains(uid))
						|| (v.isPublic && (type == 2 || type == 3 || (type == 5 && v.uid.equals(uid))))) {
					l.add(v);
				}
			}
			Collections.sort(l, new Comparator<Video>() {
				public int compare(Video a, Video b) {
					return Long.compare(b.uploadTime, a.uploadTime);
				}
			});
			if (type == 2) {
				// popular: most liked first, then most played
				Collections.sort(l, new Comparator<Video>() {
					public int compare(Video a, Video b) {
						int c = Integer.compare(b.likes.size(), a.likes.size());
						return c != 0 ? c : Integer.compare(b.shown, a.shown);
					}
				});
			}
			List<Object> out = new ArrayList<Object>();
			for (Video v : l) {
				out.add(videoJson(v));
			}
			ok(r, page(out, r));
		} else if (p.equals("/video/upload")) {
			Video v = newVideo(nextVideoId++, r.get("uid"));
			v.tikuId = r.num("tikuId", 0);
			v.words = r.get("words", "");
			v.isPublic = !"0".equals(r.get("public"));
			v.uploadTime = System.currentTimeMillis();
			if (r.has("url")) {
				v.url = r.get("url");
			}
			for (Part f : r.files) {
				if (f.name.equals("img")) {
					files.put("/photo/video/" + v.id + ".jpg", new Stored(f.data, "image/jpeg"));
					files.put("/photo/video/" + v.id + "_320.jpg", new Stored(scaled(f.data, 320), "image/jpeg"));
				}
			}
			ok(r, Json.obj("id", v.id, "page", "http://share.example/video/" + v.id));
		} else {
			Video v = video(r.num(p.equals("/video/play") ? "videoId" : "id", -1));
			String uid = r.get("uid", "");
			if (v == null) {
				json(r, 404, Json.obj("status", 404, "data", null));
			} else if (p.equals("/video/play")) {
				ok(r, ++v.shown);
			} else if (p.equals("/video/detail")) {
				User u = users.get(v.uid);
				ok(r, Json.obj("likeCount", v.likes.size(), "liked", v.likes.contains(uid), "favorCount", v.favors.size(),
						"favored", v.favors.contains(uid), "commentCount", v.comments.size(),
						"page", "http://share.example/video/" + v.id, "videoCount", videoCount(v.uid),
						"icon", u != null ? u.icon : "", "nickName", u != null ? u.nickName : ""));
			} else if (p.equals("/video/like") || p.equals("/video/favor")) {
				Set<String> set = p.equals("/video/like") ? v.likes : v.favors;
				// Set.add returns false when uid is already in, so a second call takes the like or
				// favor back; the answer is the new count.
				if (!set.add(uid)) {
					set.remove(uid);
				}
				ok(r, set.size());
			} else if (p.equals("/video/comments")) {
				List<Object> out = new ArrayList<Object>();
				for (Comment c : v.comments) {
					out.add(commentJson(c));
				}
				ok(r, page(out, r));
			} else if (p.equals("/video/postComment")) {
				Comment c = new Comment();
				c.uid = uid;
				c.content = r.get("content", "");
				c.reply = r.get("reply", "");
				c.ts = System.currentTimeMillis();
				v.comments.add(0, c);
				ok(r, commentJson(c));
			} else {
				json(r, 404, Json.obj("status", 404, "data", null));
			}
		}
	}

	private Video newVideo(int id, String uid) {
		Video v = new Video();
		v.id = id;
		v.uid = uid;
		v.words = "";
		v.url = "http://video.example/v/" + id + ".mp4";
		v.cover = "http://img.example/photo/video/" + id + ".jpg";
		v.thumb = "http://img.example/photo/video/" + id + "_320.jpg";
		videos.add(v);
		return v;
	}

	private Video video(int id) {
		for (Video v : videos) {
			if (v.id == id) {
				return v;
			}
		}
		return null;
	}

	private int videoCount(String uid) {
		int n = 0;
		for (Video v : videos) {
			n += v.uid.equals(uid) ? 1 : 0;
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> videoJson(Video v) {
		User u = users.get(v.uid);
		String timu = "";
		for (Map<String, Object> t : list("topics")) {
			for (Map<String, Object> q : (List<Map<String, Object>>) t.get("questions")) {
				if (((Number) q.get("id")).intValue() == v.tikuId) {
					timu = (String) q.get("name");
				}
			}
		}
		return Json.obj("id", v.id, "nickName", u != null ? u.nickName : "", "tikuId", v.tikuId, "timu", timu,
				"words", v.words, "uid", num(v.uid), "icon", u != null ? u.icon : "", "videoCount", videoCount(v.uid),
				"uploadTime", v.uploadTime, "url", v.url, "coverW320H320", v.thumb, "cover", v.cover, "shown", v.shown,
				"commentCount", v.comments.size(), "likeCount", v.likes.size(), "favorCount", v.favors.size());
	}

	private Map<String, Object> commentJson(Comment c) {
		User u = users.get(c.uid);
		User to = c.reply == null || c.reply.length() == 0 ? null : users.get(c.reply);
		return Json.obj("hjwId", num(c.uid), "content", c.content, "icon", u != null ? u.icon : "",
				"nickName", u != null ? u.nickName : "", "ts", c.ts, "replyTo", to != null ? to.nickName : null);
	}

	// ---- storage: start upload, parts, complete, delete, download

	private void storage(Req r) throws IOException {
		String bucket = r.get("bucket");
		if (r.method.equals("POST") && r.has("uploads")) {
			String id = "u" + (nextUploadId++);
			uploads.put(id, new TreeMap<Integer, byte[]>());
			uploadKeys.put(id, "/" + bucket + r.path);
			json(r, 200, Json.obj("zone", "bs2.example", "uploadid", id));
		} else if (r.method.equals("PUT") && uploads.containsKey(r.get("uploadid"))) {
			uploads.get(r.get("uploadid")).put(r.num("partnumber", 0), r.body);
			json(r, 200, Json.obj("partnumber", r.num("partnumber", 0)));
		} else if (r.method.equals("POST") && r.has("uploadscomplete") && uploads.containsKey(r.get("uploadid"))) {
			Matcher m = Pattern.compile("<partcount>(\\d+)</partcount>").matcher(new String(r.body, StandardCharsets.UTF_8));
			TreeMap<Integer, byte[]> parts = uploads.get(r.get("uploadid"));
			int count = m.find() ? Integer.parseInt(m.group(1)) : -1;
			// Part numbers must run from 0: with partcount 3 there must be three parts with last
			// key 2, such as 0, 1, 2; a missing partcount gives -1, which never equals a part
			// count.
			if (count != parts.size() || (count > 0 && parts.lastKey() != count - 1)) {
				json(r, 400, Json.obj("error", "parts missing"));
				return;
			}
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] b : parts.values()) {
				all.write(b);
			}
			files.put(uploadKeys.remove(r.get("uploadid")), new Stored(all.toByteArray(), r.get("mime", "application/octet-stream")));
			uploads.remove(r.get("uploadid"));
			json(r, 200, Json.obj("size", all.size()));
		} else if (r.method.equals("DELETE")) {
			json(r, files.remove(r.path) != null ? 200 : 404, Json.obj());
		} else if (r.method.equals("GET")) {
			fileOrImage(r);
		} else {
			json(r, 404, Json.obj("error", "no such upload"));
		}
	}

	// ---- files and images

	private void fileOrImage(Req r) throws IOException {
		Stored s = files.get(r.path);
		// An image path with nothing stored gets a generated placeholder, which is kept so later
		// requests for it return the same bytes.
		if (s == null && r.method.equals("GET") && r.path.matches("(?i).*\\.(png|jpe?g|gif|webp)")) {
			s = new Stored(placeholder(r.path), "image/png");
			files.put(r.path, s);
		}
		if (s == null) {
			json(r, 404, Json.obj("status", 404, "data", null));
		} else {
			send(r.ex, 200, s.type, s.data);
		}
	}

	/** The image scaled to size x size, as a JPEG. */
	static byte[] scaled(byte[] image, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(ImageIO.read(new ByteArrayInputStream(image)), 0, 0, size, size, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** A small PNG whose colour comes from the path. */
	static byte[] placeholder(String path) throws IOException {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The low 24 bits of the path's hash give the RGB colour, so each path keeps one colour
		// across runs.
		Color c = new Color(path.hashCode() & 0xFFFFFF);
		g.setColor(c);
		g.fillRect(0, 0, 64, 64);
		g.setColor(c.brighter());
		g.fillOval(16, 16, 32, 32);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- helpers

	private String readSeed() {
		try {
			return new String(Files.readAllBytes(new File(SEED_FILE).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("seed not found: " + SEED_FILE, e);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(String key) {
		return (List<Map<String, Object>>) seed.get(key);
	}

	private User byUuid(String uuid) {
		for (User u : users.values()) {
			if (u.uuid != null && u.uuid.equals(uuid)) {
				return u;
			}
		}
		return null;
	}

	/** Ids are numeric strings; the app reads them back as ints. */
	private static Object num(String id) {
		try {
			return Long.valueOf(id);
		} catch (NumberFormatException e) {
			return id;
		}
	}

	private long tick() {
		// Strictly increasing even within one millisecond: with lastTick 1000 and the clock at
		// 1000 it returns 1001.
		lastTick = Math.max(lastTick + 1, System.currentTimeMillis());
		return lastTick;
	}

	private static <T> List<T> page(List<T> all, Req r) {
		// Offset and size are clamped into the list: offset 30, size 20 on 25 items gives an empty
		// page, and offset -5 starts at 0.
		int from = Math.min(Math.max(r.num("offset", 0), 0), all.size());
		int to = Math.min(all.size(), from + Math.max(r.num("size", 20), 0));
		return new ArrayList<T>(all.subList(from, to));
	}

	private static void ok(Req r, Object data) {
		json(r, 200, Json.obj("status", 200, "data", data));
	}

	private static void json(Req r, int status, Object body) {
		try {
			send(r.ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// With the JDK server a length of -1 means no body, whereas 0 would mean a chunked body of
		// unknown length.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** One request: query and form or multipart fields in one map, file parts aside. */
	static class Req {
		final HttpExchange ex;
		final String method, host, path;
		final byte[] body;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final List<Part> files = new ArrayList<Part>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
			path = ex.getRequestURI().getPath();
			body = ex.getRequestBody().readAllBytes();
			form(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.ISO_8859_1));
			} else if (type != null && type.startsWith("multipart/")) {
				multipart(type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			}
		}

		private void form(String q) {
			if (q == null) {
				return;
			}
			for (String kv : q.split("&")) {
				int eq = kv.indexOf('=');
				String k = eq < 0 ? kv : kv.substring(0, eq);
				String v = eq < 0 ? "" : kv.substring(eq + 1);
				// The first value of a key wins, and the query is read before the body, so a query
				// field beats a form field of the same name.
				if (k.length() > 0 && !params.containsKey(k)) {
					params.put(decode(k), decode(v));
				}
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (IllegalArgumentException | IOException e) {
				return s;
			}
		}

		private void multipart(String boundary) {
			// ISO-8859-1 maps each byte to one char and back, so file parts keep their exact bytes
			// through the string search.
			String all = new String(body, StandardCharsets.ISO_8859_1);
			String delim = "--" + boundary;
			int at = all.indexOf(delim);
			while (at >= 0) {
				int start = at + delim.length();
				if (all.startsWith("--", start)) {
					break;
				}
				int headEnd = all.indexOf("\r\n\r\n", start);
				int next = all.indexOf("\r\n" + delim, headEnd);
				if (headEnd < 0 || next < 0) {
					break;
				}
				String head = all.substring(start, headEnd);
				Part part = new Part();
				Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				part.name = n.find() ? n.group(1) : "";
				part.data = all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
				if (head.contains("filename=")) {
					files.add(part);
				} else if (!params.containsKey(part.name)) {
					params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
				}
				at = next + 2;
			}
		}

		boolean has(String k) {
			return params.containsKey(k);
		}

		String get(String k) {
			return params.get(k);
		}

		String get(String k, String def) {
			String v = params.get(k);
			return v != null ? v : def;
		}

		int num(String k, int def) {
			try {
				// A missing key (null) or a non-number falls to def, as both throw
				// RuntimeExceptions.
				return Integer.parseInt(params.get(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}
	}
}
