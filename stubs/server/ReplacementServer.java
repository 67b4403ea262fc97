/*
 * Serves HTTP on loopback: handle merges query, form or multipart fields into one map and uploaded
 * files into another, then answer, run under a lock on the server, routes by path. A null answer
 * gives 404, bytes go out as an APK for /app or PNG otherwise, a String as HTML, other objects as
 * JSON, and an exception while answering gives 500. All state lives in memory; users, blogs (kept
 * newest id first), comments and news take ids from one shared counter. Paths past the public ones
 * need the "s" session from /login, and start must run first because every URL is built from base.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the app's backend, which cannot be had: every address of MaoerduoConstants, as
 * the app's code reads it, on the JDK's HTTP server. All state is kept in memory and built only
 * from requests; what an operator sets (frames, broadcast message, latest version, about pages)
 * comes from data.json beside this file. Run alone with: main [port] [data file].
 */
public class ReplacementServer implements HttpHandler {
	private static final Pattern TAG = Pattern.compile("#([^\\s#@]+)");
	private static final Pattern MENTION = Pattern.compile("@([^\\s#@]+)");
	private static final int PAGE = 9;

	private final JSONObject data;
	private final File dataDir;
	private HttpServer http;
	private String base;

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final TreeMap<Integer, Blog> blogs = new TreeMap<Integer, Blog>(Collections.reverseOrder());
	private final List<News> news = new ArrayList<News>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private int nextId = 1;

	private class User {
		int uid = nextId++;
		String name, type, thirdUid, token, intro = "", vInfo = "";
		int v;
		Set<Integer> follows = new LinkedHashSet<Integer>();
		boolean notice;
	}

	private class Blog {
		int id = nextId++;
		User author;
		String title, pic, ctime = now();
		List<User> likes = new ArrayList<User>();
		List<Comment> comments = new ArrayList<Comment>();
		Set<String> tags = new LinkedHashSet<String>();
	}

	private class Comment {
		int id = nextId++;
		Blog blog;
		User author;
		String text, ctime = now();
	}

	private class News {
		int id = nextId++;
		User to, actor;
		String message, detail = "";
		Blog blog;
		int commentId;
	}

	public ReplacementServer(File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
		dataDir = dataFile.getParentFile();
	}

	/** Starts on the loopback port given (0: any free one) and returns the base address. */
	public String start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		base = "http://localhost:" + http.getAddress().getPort();
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ReplacementServer server = new ReplacementServer(new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
		System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = read(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		parseForm(exchange.getRequestURI().getRawQuery(), p);
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
		} else {
			parseForm(new String(body, "UTF-8"), p);
		}
		try {
			Object answer;
			synchronized (this) {
				answer = answer(path, p, files);
			}
			if (answer == null) {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			} else if (answer instanceof byte[]) {
				send(exchange, 200, path.startsWith("/app") ? "application/vnd.android.package-archive" : "image/png",
						(byte[]) answer);
			} else {
				send(exchange, 200, answer instanceof String ? "text/html; charset=utf-8"
						: "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private Object answer(String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
		if (path.startsWith("/pic/")) {
			return pictures.get(path.substring(5));
		} else if (path.startsWith("/frame/") || path.equals("/avatar.png")) {
			File file = new File(dataDir, path.substring(path.lastIndexOf('/') + 1));
			return file.exists() ? Files.readAllBytes(file.toPath()) : null;
		} else if (path.equals("/app")) {
			File file = new File(dataDir, data.getJSONObject("version").getString("file"));
			return file.exists() ? Files.readAllBytes(file.toPath()) : null;
		} else if (path.equals("/about")) {
			return data.getJSONObject("about").optString(p.get("tag"), null);
		} else if (path.equals("/version")) {
			JSONObject version = data.getJSONObject("version");
			return ok().put("data", new JSONObject().put("version_code", version.getInt("code") + "")
					.put("version_name", version.getString("name")).put("info", version.getString("info"))
					.put("url", base + "/app"));
		} else if (path.equals("/frame_list")) {
			JSONArray list = new JSONArray();
			JSONArray frames = data.getJSONArray("frames");
			for (int i = 0; i < frames.length(); i++) {
				JSONObject frame = frames.getJSONObject(i);
				list.put(new JSONObject().put("id", frame.getInt("id")).put("name", frame.getString("name"))
						.put("url", base + "/frame/" + frame.getString("file")));
			}
			return ok().put("list", list);
		} else if (path.equals("/login")) {
			return login(p);
		} else if (path.equals("/weibo_users")) {
			return new JSONObject().put("screen_name", "微博用户" + p.get("uid")).put("description", "")
					.put("avatar_large", base + "/avatar.png").put("gender", "m");
		} else if (path.equals("/blog_list") || path.equals("/like_blog_list") || path.equals("/tag_blog")) {
			return blogList(path, p);
		}
		User me = sessions.get(p.get("s"));
		if (me == null) {
			return err("1006");
		}
		Blog blog = p.containsKey("blog_id") ? blogs.get(parse(p.get("blog_id"))) : null;
		User user = p.containsKey("uid") ? users.get(parse(p.get("uid"))) : null;
		if (path.equals("/timeline")) {
			return timeline(me, p);
		} else if (path.equals("/new_message")) {
			JSONObject answer = ok();
			if (data.has("message")) {
				JSONObject message = data.getJSONObject("message");
				answer.put("message", new JSONObject().put("id", message.getInt("id") + "")
						.put("content", message.getString("content")));
			}
			return answer;
		} else if (path.equals("/new_news")) {
			return ok().put("notice", me.notice ? "1" : "0");
		} else if (path.equals("/news_list")) {
			me.notice = false;
			JSONArray list = new JSONArray();
			for (int i = news.size() - 1; i >= 0; i--) {
				News item = news.get(i);
				if (item.to == me) {
					JSONObject obj = new JSONObject().put("news_id", item.id + "").put("uid", item.actor.uid + "")
							.put("name", item.actor.name).put("avatar_small", avatar()).put("act_message", item.message)
							.put("detail", item.detail).put("comment_id", item.commentId + "");
					if (item.blog != null) {
						obj.put("blog_id", item.blog.id + "").put("pic_small", item.blog.pic);
					}
					list.put(obj);
				}
			}
			return ok().put("list", list);
		} else if (path.equals("/create_blog")) {
			if (!files.containsKey("pic")) {
				return err("1005");
			}
			Blog created = new Blog();
			created.author = me;
			created.title = p.containsKey("title") ? p.get("title") : "";
			pictures.put(created.id + ".jpg", files.get("pic"));
			created.pic = base + "/pic/" + created.id + ".jpg";
			Matcher tags = TAG.matcher(created.title);
			while (tags.find()) {
				created.tags.add(tags.group(1));
			}
			blogs.put(created.id, created);
			mention(me, created.title, created, 0);
			return ok().put("data", new JSONObject().put("blog_id", created.id + ""));
		} else if (path.equals("/search_user")) {
			JSONArray list = new JSONArray();
			for (User found : users.values()) {
				if (found.name.contains(p.get("wd"))) {
					list.put(user(found, me));
				}
			}
			return list.length() == 0 ? ok() : ok().put("list", list);
		} else if (path.equals("/search_tag") || path.equals("/recommend_tag")) {
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (Blog each : blogs.values()) {
				for (String tag : each.tags) {
					if (path.equals("/recommend_tag") || tag.contains(p.get("wd"))) {
						counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
					}
				}
			}
			final Map<String, Integer> c = counts;
			List<String> tags = new ArrayList<String>(counts.keySet());
			Collections.sort(tags, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return c.get(b) - c.get(a);
				}
			});
			JSONArray list = new JSONArray();
			for (String tag : tags.subList(0, Math.min(tags.size(), PAGE))) {
				list.put(new JSONObject().put("tag", tag).put("num", counts.get(tag) + ""));
			}
			return list.length() == 0 && path.equals("/search_tag") ? ok() : ok().put("list", list);
		} else if (path.equals("/recommend")) {
			List<Blog> liked = new ArrayList<Blog>(blogs.values());
			Collections.sort(liked, new Comparator<Blog>() {
				@Override
				public int compare(Blog a, Blog b) {
					return b.likes.size() - a.likes.size();
				}
			});
			JSONArray list = new JSONArray();
			for (Blog each : liked.subList(0, Math.min(liked.size(), 2 * PAGE))) {
				list.put(blog(each, me));
			}
			return ok().put("list", list);
		} else if (path.equals("/change_info")) {
			String name = p.get("name");
			User other = byName(name);
			if (name == null || name.length() == 0 || name.length() > 30 || (other != null && other != me)) {
				return err("1005");
			}
			me.name = name;
			me.intro = p.containsKey("intro") ? p.get("intro") : "";
			return ok();
		} else if (path.equals("/user_info")) {
			user = user != null ? user : byName(p.get("name"));
			if (user == null) {
				return err("1005");
			}
			int blogNum = 0, likeNum = 0, fans = 0;
			for (Blog each : blogs.values()) {
				blogNum += each.author == user ? 1 : 0;
				likeNum += each.likes.contains(user) ? 1 : 0;
			}
			for (User each : users.values()) {
				fans += each.follows.contains(user.uid) ? 1 : 0;
			}
			return ok().put("data", user(user, me).put("avatar_big", avatar()).put("fans_num", fans + "")
					.put("follow_num", user.follows.size() + "").put("v_info", user.vInfo).put("blog_num", blogNum)
					.put("like_num", likeNum));
		} else if (path.equals("/fans") || path.equals("/follow") || path.equals("/third_user")) {
			List<User> found = new ArrayList<User>();
			if (path.equals("/third_user")) {
				String token = p.get("token");
				String platform = p.get("type");
				if (token == null || token.length() == 0 || !token.equals(me.token) || !platform.equals(me.type)) {
					return err("1009");
				}
				for (User each : users.values()) {
					if (each != me && platform.equals(each.type)) {
						found.add(each);
					}
				}
			} else if (user == null) {
				return err("1005");
			} else {
				for (User each : users.values()) {
					if (path.equals("/fans") ? each.follows.contains(user.uid) : user.follows.contains(each.uid)) {
						found.add(each);
					}
				}
			}
			JSONArray list = new JSONArray();
			for (User each : found) {
				list.put(user(each, me));
			}
			return ok().put("list", list);
		} else if (path.equals("/add_follow") || path.equals("/del_follow")) {
			if (user == null || user == me) {
				return err("1005");
			}
			if (path.equals("/del_follow")) {
				me.follows.remove(user.uid);
			} else if (me.follows.add(user.uid)) {
				addNews(user, me, "关注了你", null, "", 0);
			}
			return ok();
		}
		if (blog == null && !path.equals("/del_comment")) {
			return err("1005");
		}
		if (path.equals("/detail")) {
			return ok().put("data", blog(blog, me));
		} else if (path.equals("/like")) {
			if (!blog.likes.contains(me)) {
				blog.likes.add(0, me);
				addNews(blog.author, me, "赞了你的帖子", blog, blog.title, 0);
			}
			return ok();
		} else if (path.equals("/del_like")) {
			blog.likes.remove(me);
			return ok();
		} else if (path.equals("/del_blog")) {
			if (blog.author != me) {
				return err("1005");
			}
			blogs.remove(blog.id);
			return ok();
		} else if (path.equals("/like_user_list")) {
			JSONArray list = new JSONArray();
			for (User each : blog.likes) {
				list.put(user(each, me));
			}
			return ok().put("list", list);
		} else if (path.equals("/comment_list")) {
			JSONArray list = new JSONArray();
			for (Comment comment : blog.comments) {
				list.put(comment(comment));
			}
			return ok().put("total", blog.comments.size()).put("list", list);
		} else if (path.equals("/comment")) {
			String text = p.get("comment");
			if (text == null || text.length() == 0 || text.length() > 140) {
				return err("1005");
			}
			Comment comment = new Comment();
			comment.blog = blog;
			comment.author = me;
			comment.text = text;
			blog.comments.add(0, comment);
			addNews(blog.author, me, "评论了你的帖子", blog, text, comment.id);
			mention(me, text, blog, comment.id);
			return ok().put("comment", comment(comment));
		} else if (path.equals("/del_comment")) {
			for (Blog each : blogs.values()) {
				for (Comment comment : each.comments) {
					if (comment.id == parse(p.get("comment_id")) && (comment.author == me || each.author == me)) {
						each.comments.remove(comment);
						return ok();
					}
				}
			}
			return err("1005");
		}
		return null;
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		String type = p.get("type");
		String thirdUid = p.get("third_uid");
		String name = p.get("name");
		if (thirdUid == null || thirdUid.length() == 0 || name == null || name.length() == 0) {
			return err("1005");
		}
		User user = null;
		for (User each : users.values()) {
			if (type.equals(each.type) && thirdUid.equals(each.thirdUid)) {
				user = each;
			}
		}
		if (user == null) {
			user = new User();
			user.type = type;
			user.thirdUid = thirdUid;
			user.name = byName(name) == null ? name : name + user.uid;
			users.put(user.uid, user);
		}
		user.token = p.get("access_token");
		String s = UUID.randomUUID().toString();
		sessions.put(s, user);
		return ok().put("data", new JSONObject().put("uid", user.uid + "").put("name", user.name)
				.put("avatar_small", avatar()).put("avatar_big", avatar()).put("v", user.v + "").put("v_info", user.vInfo)
				.put("s", s));
	}

	private JSONObject timeline(User me, Map<String, String> p) throws JSONException {
		boolean newer = "1".equals(p.get("new"));
		int cursor = p.containsKey("blog_id") ? parse(p.get("blog_id")) : 0;
		JSONArray list = new JSONArray();
		for (Blog blog : blogs.values()) {
			boolean mine = blog.author == me || me.follows.contains(blog.author.uid);
			boolean inRange = cursor == 0 || (newer ? blog.id > cursor : blog.id < cursor);
			if (mine && inRange && (list.length() < PAGE || (newer && cursor != 0))) {
				list.put(blog(blog, me));
			}
		}
		return newer || list.length() > 0 ? ok().put("list", list) : ok();
	}

	/** The blog lists that carry no session: a user's blogs, the blogs a user liked, a tag's blogs. */
	private JSONObject blogList(String path, Map<String, String> p) throws JSONException {
		User user = users.get(parse(p.get("uid")));
		int cursor = parse(p.get("blog_id"));
		int page = parse(p.get("page"));
		List<Blog> found = new ArrayList<Blog>();
		for (Blog blog : blogs.values()) {
			if (path.equals("/tag_blog") ? blog.tags.contains(p.get("tag"))
					: (path.equals("/blog_list") ? blog.author == user : blog.likes.contains(user))
							&& (cursor == 0 || blog.id < cursor)) {
				found.add(blog);
			}
		}
		int from = path.equals("/tag_blog") ? Math.max(page - 1, 0) * PAGE : 0;
		JSONArray list = new JSONArray();
		for (Blog blog : found.subList(Math.min(from, found.size()), Math.min(from + PAGE, found.size()))) {
			list.put(blog(blog, null));
		}
		return ok().put("list", list);
	}

	private JSONObject blog(Blog blog, User me) throws JSONException {
		JSONArray likes = new JSONArray();
		for (User user : blog.likes.subList(0, Math.min(3, blog.likes.size()))) {
			likes.put(new JSONObject().put("uid", user.uid + "").put("name", user.name));
		}
		JSONArray comments = new JSONArray();
		for (Comment comment : blog.comments.subList(0, Math.min(3, blog.comments.size()))) {
			comments.put(comment(comment));
		}
		return new JSONObject().put("blog_id", blog.id + "").put("uid", blog.author.uid + "").put("pic_small", blog.pic)
				.put("pic_big", blog.pic).put("title", blog.title).put("ctime", blog.ctime)
				.put("like_total", blog.likes.size() + "").put("comment_total", blog.comments.size() + "")
				.put("name", blog.author.name).put("avatar_small", avatar()).put("v", blog.author.v + "")
				.put("is_like", blog.likes.contains(me) ? 1 : 0).put("like_user", likes).put("latest_comments", comments);
	}

	private JSONObject comment(Comment comment) throws JSONException {
		return new JSONObject().put("comment_id", comment.id + "").put("blog_id", comment.blog.id + "")
				.put("comment", comment.text).put("ctime", comment.ctime).put("uid", comment.author.uid + "")
				.put("name", comment.author.name).put("v", comment.author.v + "").put("avatar_small", avatar());
	}

	private JSONObject user(User user, User me) throws JSONException {
		return new JSONObject().put("uid", user.uid + "").put("name", user.name).put("avatar_small", avatar())
				.put("v", user.v + "").put("intro", user.intro).put("followed", me.follows.contains(user.uid) ? 1 : 0);
	}

	private void mention(User actor, String text, Blog blog, int commentId) {
		Matcher mentions = MENTION.matcher(text);
		while (mentions.find()) {
			User user = byName(mentions.group(1));
			if (user != null) {
				addNews(user, actor, "提到了你", blog, text, commentId);
			}
		}
	}

	private void addNews(User to, User actor, String message, Blog blog, String detail, int commentId) {
		if (to != actor) {
			News item = new News();
			item.to = to;
			item.actor = actor;
			item.message = message;
			item.blog = blog;
			item.detail = detail;
			item.commentId = commentId;
			news.add(item);
			to.notice = true;
		}
	}

	private User byName(String name) {
		for (User user : users.values()) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	private String avatar() {
		return base + "/avatar.png";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject ok() throws JSONException {
		return err("1000");
	}

	private static JSONObject err(String code) throws JSONException {
		return new JSONObject().put("err_no", code);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void parseForm(String form, Map<String, String> p) throws IOException {
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files)
			throws IOException {
		String text = new String(body, "ISO-8859-1");
		String delimiter = "--" + boundary;
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int headerEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + delimiter, headerEnd);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = text.substring(start, headerEnd);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
				if (headers.contains("filename=")) {
					files.put(name.group(1), content);
				} else {
					p.put(name.group(1), new String(content, "UTF-8"));
				}
			}
			start = next + 2;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
