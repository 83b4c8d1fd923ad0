/*
 * Wraps each call to a remote JSON API in a static method that builds the URL or form fields,
 * sends it through getJson and turns the reply into a Response. getJson does the HTTP work: it
 * sends a GET or a form POST, adds Basic authorization headers when a credential is given, and
 * hands back the status code and the raw body text through setErrorCode and setError. Each caller
 * then checks for status 200. On success it parses the body into an entity, a list or an id and
 * stores that back through setError; otherwise it reads error_code from the body and swaps in that
 * code and its message from ResponseMsgDict. No state is shared between calls apart from the
 * HttpClient the caller passes in.
 */
package com.midetia.server;

import android.util.Log;

import com.midetia.entity.Comment;
import com.midetia.entity.MovieClip;
import com.midetia.entity.Profile;
import com.midetia.entity.Response;
import com.midetia.entity.Show;
import com.midetia.utils.Help;
import com.midetia.utils.ResponseMsgDict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and keep no instance.
 */
public class WebService {
	/**
	 * Log tag, the simple class name "WebService".
	 */
	private final static String tag = WebService.class.getSimpleName();

	/**
	 * A requestType of "get" sends a GET; any other value sends a POST whose form fields come from
	 * extData, which the GET path never reads, so GET callers pass null. An empty auth skips all
	 * the extra headers; a non-empty one is appended after "Basic " unchanged, so it must already
	 * be encoded. The result carries the HTTP status as its error code and the raw body in its
	 * error slot.
	 */
	public static Response getJson(HttpClient httpClient, String url, String requestType, Map<String, String> extData, String auth) {
		Response rc = new Response();
		// These are the defaults returned whenever no reply body arrives: status 400 and a JSON
		// body whose error_code is "-1", which every caller's error branch turns into code -1.
		rc.setErrorCode(HttpStatus.SC_BAD_REQUEST);
		String errorDesc = "{\"error_code\":\"-1\", \"error\":\"empty\"}";
		rc.setError(errorDesc);
		try {
			HttpResponse response = null;
			if (requestType.equals("get")) {
				HttpGet get = new HttpGet(url);
				// A null auth throws here and is caught below, so the caller gets the 400 default.
				if (! auth.equals("")) {
		            // Headers for Basic authorization; Host is the server's host without the scheme
		            get.setHeader("Host","http://www.api-server.example".substring(7, "http://www.api-server.example".length()));
		            get.setHeader("User-Agent","Mozilla/5.0(windows; U; windows NT 6.1; zh-CN; rv:1.9.2.15) Gecko/20110303 Firefox/3.6.15");  
		            get.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8,application/json");    
		            get.setHeader("Accept-Language","zh-cn,zh;q=0.5");    
		            get.setHeader("Accept-Encoding","gzip,deflate");    
		            get.setHeader("Accept-Charset","GB2312,utf-8;q=0.7,*;q=0.7");    
		            get.setHeader("Keep-Alive","115");    
		            get.setHeader("Connection","keep-alive");
					get.setHeader("Authorization", "Basic " + auth);
				}
				// Help.request performs the send; both request types pass it the same two 10000
				// values.
				response = Help.request(httpClient, get, 10000, 10000);
			} else {
				HttpPost request = new HttpPost(url);
				// pre post
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				Set<Entry<String,String>> set = extData.entrySet();
				Iterator<Entry<String,String>> it = set.iterator();
				while(it.hasNext()){
					Map.Entry<String, String> mapentry = it.next();
					// A null map value makes toString throw, which lands in the catch and leaves
					// the 400 default.
					nvps.add(new BasicNameValuePair(mapentry.getKey(), mapentry.getValue().toString()));
					// Every field is logged at debug level, but the value of a key exactly equal
					// to "password" prints as ***; for register, email and name are logged while
					// the password is hidden.
					Log.d(tag, mapentry.getKey() + ":" + ("password".equals(mapentry.getKey()) ? "***" : mapentry.getValue()));
				}
				if (! auth.equals("")) {
		            // Headers for Basic authorization; Host is the server's host without the scheme
					request.setHeader("Host","http://www.api-server.example".substring(7, "http://www.api-server.example".length()));
		            request.setHeader("User-Agent","Mozilla/5.0(windows; U; windows NT 6.1; zh-CN; rv:1.9.2.15) Gecko/20110303 Firefox/3.6.15");  
		            request.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8,application/json");    
		            request.setHeader("Accept-Language","zh-cn,zh;q=0.5");    
		            request.setHeader("Accept-Encoding","gzip,deflate");    
		            request.setHeader("Accept-Charset","GB2312,utf-8;q=0.7,*;q=0.7");    
		            request.setHeader("Keep-Alive","115");    
		            request.setHeader("Connection","keep-alive");
					request.setHeader("Authorization", "Basic " + auth);
				}
				// got post entity
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				response = Help.request(httpClient, request, 10000, 10000);
			}
			// Reads the whole body; UTF-8 is used only when the entity declares no charset of its
			// own.
			String rcString = EntityUtils.toString(response.getEntity(),HTTP.UTF_8);
			// An empty body leaves the 400 default in place even when the server answered 200, so
			// callers treat it as a failure.
			if (!rcString.equals("")) {
				rc.setErrorCode(response.getStatusLine().getStatusCode());	//errorCode
				rc.setError(rcString);	//content
			}
		} catch (Exception e) {
			// Any failure, such as a network error, is only printed, and the caller receives the
			// 400 default instead of an exception.
			e.printStackTrace();
		}
		return rc;
	}
	/**
	 * Returns a value in [0, 1) from a fresh Random. Callers append it as the ran query parameter,
	 * so repeated requests for the same resource use different URLs.
	 */
	private static float getRandomNumber() {
		Random generator = new Random();
		return generator.nextFloat();
	}

	/**
	 * An id of 0 selects the signed-in user over HTTPS with auth. Any other id fetches that user's
	 * public info over HTTP with no credential, and auth is ignored. On success the error slot
	 * holds a Profile; on failure the code becomes the server's error_code.
	 */
	public static Response getUserProfile(HttpClient httpClient, int id, String auth) {
		Response rcTemp;
		String url;
		if (id != 0) {	// Get specified user's info
			url = "http://www.api-server.example/api/user/info/"+id+".json?v=1.0&ran="+getRandomNumber();
			rcTemp = getJson(httpClient, url, "get", null, "");
		} else {	// Get current user's profile
			// Unlike login's request to the same path, this URL carries no ran parameter.
			url = "https://www.api-server.example/api/user/profile.json?v=1.0";
			rcTemp = getJson(httpClient, url, "get", null, auth);
		}
		// This is the raw body text from getJson, parsed below either as data or as an error
		// object.
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				Profile p = new Profile();
				p.setId(jsonObject.getInt("id"));
				p.setName(jsonObject.getString("name"));
				p.setRegisterTime(jsonObject.getString("reg_time"));
				p.setPhotoS(jsonObject.getString("photo_s"));
				p.setPhotoM(jsonObject.getString("photo_m"));
				p.setPhotoL(jsonObject.getString("photo_l"));
				p.setMbFansCount(jsonObject.getInt("mb_fans_count"));
				p.setMbFollowCount(jsonObject.getInt("mb_follow_count"));
				p.setMbMsgCount(jsonObject.getInt("mb_msg_count"));
				// The Profile replaces the body text in the error slot, and the 200 code is kept,
				// which is what callers test.
				rcTemp.setError(p);
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing key or a non-JSON body on a 200 reply is downgraded to 400 with the
				// message for code -1.
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				// On a server error reply, the body's error_code replaces the HTTP status. For
				// getJson's default body, getInt reads the quoted "-1" as -1 because it converts
				// numeric strings.
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				// Here the HTTP status is kept and only the message is set, unlike the success
				// branch, which forces 400.
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}

	/**
	 * Posts email, password and name without a credential. On success the error slot holds the new
	 * account's id as a number.
	 */
	public static Response register(HttpClient httpClient, String email, String passwd, String name) {
		String url = "https://www.api-server.example/api/user/register.json?v=1.0&ran="+getRandomNumber();
		Map<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("email", email);
		userInfo.put("password", passwd);
		userInfo.put("name", name);
		Response rcTemp = getJson(httpClient, url, "post", userInfo, "");
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				// Only id is read from the reply; any other fields are ignored.
				rcTemp.setError(jsonObject.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}
	
	/**
	 * Checks the Basic credential by fetching the signed-in user's profile, so a 200 reply means
	 * the credential was accepted. Unlike getUserProfile with id 0, it also reads email, address,
	 * phone, zipcode and realname. Every one of these keys must be present, or the whole result
	 * becomes 400.
	 */
	public static Response login(HttpClient httpClient, String auth) {
		String url;
		Response rcTemp;
		Profile p = new Profile();
		url = "https://www.api-server.example/api/user/profile.json?v=1.0&ran="+getRandomNumber();
		rcTemp = getJson(httpClient, url, "get", null, auth);
		
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				p.setId(jsonObject.getInt("id"));
				p.setEmail(jsonObject.getString("email"));
				p.setName(jsonObject.getString("name"));
				p.setRegisterTime(jsonObject.getString("reg_time"));
				p.setPhotoS(jsonObject.getString("photo_s"));
				p.setPhotoM(jsonObject.getString("photo_m"));
				p.setPhotoL(jsonObject.getString("photo_l"));
				p.setAddress(jsonObject.getString("address"));
				p.setPhone(jsonObject.getString("phone"));
				p.setZipCode(jsonObject.getString("zipcode"));
				p.setRealName(jsonObject.getString("realname"));
				p.setMbFansCount(jsonObject.getInt("mb_fans_count"));
				p.setMbFollowCount(jsonObject.getInt("mb_follow_count"));
				p.setMbMsgCount(jsonObject.getInt("mb_msg_count"));
				rcTemp.setError(p);
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}
	
	/**
	 * Posts the new name with the credential. On success the error slot holds the id from the
	 * reply.
	 */
	public static Response updateNick(HttpClient httpClient, String nick, String auth) {
		String url;
		Response rcTemp;
		url = "https://www.api-server.example/api/user/rename.json?v=1.0&ran="+getRandomNumber();
		Map<String, String> userInfo = new HashMap<String, String>();
		userInfo.put("name", nick);
		rcTemp = getJson(httpClient, url, "post", userInfo, auth);
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setError(jsonObject.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}
	
	/**
	 * count and cursor go straight into the query string for paging. The reply must be a JSON
	 * array, or the success branch falls to 400.
	 */
	public static Response getMovieClipList(HttpClient httpClient, int count, int cursor) {
		String url;
		Response rcTemp;
		ArrayList<MovieClip> mcList = new ArrayList<MovieClip>();
		url = "http://www.api-server.example/api/movieclip/list.json?count="+count+"&cursor="+cursor+"&v=1.0&ran="+getRandomNumber();
		Log.d(tag, "url:" + url);
		rcTemp = getJson(httpClient, url, "get", null, "");
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				// An empty array yields an empty list with status 200.
				JSONArray ja = new JSONArray(json);
				for (int i = 0; i < ja.length(); i++) {
					MovieClip mc = new MovieClip();
					JSONObject jsonObject = ja.getJSONObject(i);
					mc.setId(jsonObject.getInt("id"));
					mc.setName(jsonObject.getString("name"));
					mc.setLength(jsonObject.getString("length"));
					mc.setMovieId(jsonObject.getInt("movie_id"));
					mc.setMovie_name(jsonObject.getString("movie_name"));
					// Each element needs a nested thumbnail object. If any element lacks it or any
					// other key, the whole page is discarded through the catch below.
					mc.setThumbnail128x80wJpg(jsonObject.getJSONObject("thumbnail").getString("128x80_jpg"));
					mcList.add(mc);
				}
				rcTemp.setError(mcList);
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}

	/**
	 * Fetches one clip along with the detail fields that the list call leaves out: both dialog
	 * texts, the two video URLs and ref_count.
	 */
	public static Response getMovieClipById(HttpClient httpClient, int movieClipId) {
		MovieClip mc = new MovieClip();
		String url;
		Response rcTemp;
		url = "http://www.api-server.example/api/movieclip/show/"+movieClipId+".json?v=1.0&ran="+getRandomNumber();
		rcTemp = getJson(httpClient, url, "get", null, "");
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				mc.setId(jsonObject.getInt("id"));
				mc.setName(jsonObject.getString("name"));
				mc.setLength(jsonObject.getString("length"));
				mc.setMovieId(jsonObject.getInt("movie_id"));
				mc.setDialog_cn(jsonObject.getString("dialog_cn"));
				mc.setDialog_en(jsonObject.getString("dialog_en"));
				mc.setMovie_name(jsonObject.getString("movie_name"));
				mc.setThumbnail128x80wJpg(jsonObject.getJSONObject("thumbnail").getString("128x80_jpg"));
				// The value under the 320w_f4v key is stored through setVideo320wFlv.
				mc.setVideo320wFlv(jsonObject.getJSONObject("video").getString("320w_f4v"));
				mc.setVideo320wMp4(jsonObject.getJSONObject("video").getString("320w_mp4"));
				mc.setRefCount(jsonObject.getInt("ref_count"));
				rcTemp.setError(mc);
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}

	/**
	 * Sends the score as a GET query parameter together with the credential. On success the error
	 * slot holds the score from the reply.
	 */
	public static Response rating(HttpClient httpClient, int midetiaShowId, float rate, String auth) {
		String url;
		Response rcTemp;
		// The (int) cast truncates toward zero, so a rate of 4.7 is sent as score=4 and 0.9 as
		// score=0.
		url = "https://www.api-server.example/api/mofunshow/rating/"+midetiaShowId+".json?score="+(int)rate+"&v=1.0&ran="+getRandomNumber();
		rcTemp = getJson(httpClient, url, "get", null, auth);
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setError(jsonObject.getInt("score"));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}

	/**
	 * Posts a show built from an audio URL and length, a clip id and a message text. Numbers are
	 * sent as decimal strings, so an audioLength of 30 becomes "30", and client is always
	 * android_mobile. On success the error slot holds the new id.
	 */
	public static Response publish(HttpClient httpClient, String audioUrl, int audioLength, int movieClipId, String msgContent, String auth) {
		String url;
		Response rcTemp;
		url = "https://www.api-server.example/api/mofunshow/create.json?v=1.0&ran="+getRandomNumber();
		Map<String, String> mofunshow = new HashMap<String, String>();
		mofunshow.put("audio_url", audioUrl);
		mofunshow.put("audio_length", "" + audioLength);
		mofunshow.put("movie_clip_id", "" + movieClipId);
		mofunshow.put("msg_content", msgContent);
		mofunshow.put("client", "android_mobile");
		rcTemp = getJson(httpClient, url, "post", mofunshow, auth);
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setError(jsonObject.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}

	/**
	 * userId picks the endpoint. A value of -1 lists shows for movieClipId, 0 lists top shows and
	 * ignores movieClipId, and any other value lists that user's shows for movieClipId.
	 */
	public static Response getMidetiaShowList(HttpClient httpClient, int movieClipId, int userId, int count, int cursor) {
		ArrayList<Show> showList = new ArrayList<Show>();
		String url;
		if (userId == -1) {	// Movie Clip Reference
			url = "http://www.api-server.example/api/mofunshow/list.json?movie_clip_id="+movieClipId+"&count="+count+"&cursor="+cursor+"&v=1.0&ran="+getRandomNumber();
		} else if (userId == 0) {	// Top shows of the last 7 days
			// Unlike the other two URLs, this one carries no v parameter.
			url = "http://www.api-server.example/api/mofunshow_top/list.json?days=7&count="+count+"&cursor="+cursor+"&ran="+getRandomNumber();
		} else {	// Shows of the given user
			url = "http://www.api-server.example/api/mofunshow/list.json?movie_clip_id="+movieClipId+"&count="+count+"&cursor="+cursor+"&user_id="+userId+"&v=1.0&ran="+getRandomNumber();
		}
		Response rc = getJson(httpClient, url, "get", null, "");
		String json = rc.getError().toString();
		if (rc.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONArray ja = new JSONArray(json);
				for (int i = 0; i < ja.length(); i++) {
					Show show = new Show();
					JSONObject jsonObject = ja.getJSONObject(i);
					show.setMsgId(jsonObject.getInt("msg_id"));
					show.setUserId(jsonObject.getInt("user_id"));
					show.setUserName(jsonObject.getString("user_name"));
					show.setUserPhoto(jsonObject.getString("user_photo"));
					show.setContent(jsonObject.getString("content"));
					show.setCommentNum(jsonObject.getInt("comment_num"));
					show.setFwNum(jsonObject.getInt("fw_num"));
					show.setClient(jsonObject.getString("client"));
					show.setTime(jsonObject.getString("time"));
					show.setScore(jsonObject.getInt("score"));
					show.setMovieClipId(jsonObject.getInt("movie_clip_id"));
					// attachment must contain a sound object with url and length and a text object
					// with content; the nested objects are looked up again for each field.
					show.setAttachmentMofunshowAudio(jsonObject.getJSONObject("attachment").getJSONObject("sound").getString("url"));
					show.setAttachmentMofunshowLength(jsonObject.getJSONObject("attachment").getJSONObject("sound").getString("length"));
					show.setTextPreview(jsonObject.getJSONObject("attachment").getJSONObject("text").getString("content"));
					showList.add(show);
				}
				rc.setError(showList);
			} catch (JSONException e) {
				e.printStackTrace();
				rc.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rc.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rc.setErrorCode(jsonObject.getInt("error_code"));
				rc.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rc.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rc;
	}

	/**
	 * Applies the same field mapping as one element of getMidetiaShowList, but to a reply holding
	 * a single object.
	 */
	public static Response getMidetiaShowById(HttpClient httpClient, int midetiaShowId) {
		Show show = new Show();
		String url;
		Response rcTemp;
		url = "http://www.api-server.example/api/mofunshow/show/"+midetiaShowId+".json?v=1.0&ran="+getRandomNumber();
		rcTemp = getJson(httpClient, url, "get", null, "");
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				show.setMsgId(jsonObject.getInt("msg_id"));
				show.setUserId(jsonObject.getInt("user_id"));
				show.setUserName(jsonObject.getString("user_name"));
				show.setUserPhoto(jsonObject.getString("user_photo"));
				show.setContent(jsonObject.getString("content"));
				show.setCommentNum(jsonObject.getInt("comment_num"));
				show.setFwNum(jsonObject.getInt("fw_num"));
				show.setClient(jsonObject.getString("client"));
				show.setTime(jsonObject.getString("time"));
				show.setScore(jsonObject.getInt("score"));
				show.setMovieClipId(jsonObject.getInt("movie_clip_id"));
				show.setAttachmentMofunshowAudio(jsonObject.getJSONObject("attachment").getJSONObject("sound").getString("url"));
				show.setAttachmentMofunshowLength(jsonObject.getJSONObject("attachment").getJSONObject("sound").getString("length"));
				show.setTextPreview(jsonObject.getJSONObject("attachment").getJSONObject("text").getString("content"));
				rcTemp.setError(show);
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}

	/**
	 * targetId is sent as msg_id. Paging by count and cursor works as in the other list calls, and
	 * each array element becomes one Comment.
	 */
	public static Response getCommentList(HttpClient httpClient, int targetId, int count, int cursor) {
		ArrayList<Comment> commentList = new ArrayList<Comment>();
		Response rc;
		String url;
		url = "http://www.api-server.example/api/mblog_comment/list.json?msg_id="+targetId+"&&count="+count+"&cursor="+cursor+"&v=1.0&ran="+getRandomNumber();
		rc = getJson(httpClient, url, "get", null, "");
		String json = rc.getError().toString();
		if (rc.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONArray ja = new JSONArray(json);
				for (int i = 0; i < ja.length(); i++) {
					Comment comment = new Comment();
					JSONObject jsonObject = ja.getJSONObject(i);
					comment.setId(jsonObject.getInt("id"));
					comment.setMsgId(jsonObject.getInt("msg_id"));
					comment.setUserId(jsonObject.getInt("user_id"));
					comment.setUsername(jsonObject.getString("user_name"));
					comment.setUserPhoto(jsonObject.getString("user_photo"));
					comment.setTime(jsonObject.getString("time"));
					// The reply's content field is stored as the comment text.
					comment.setComment(jsonObject.getString("content"));
					commentList.add(comment);
				}
				rc.setError(commentList);
			} catch (JSONException e) {
				e.printStackTrace();
				rc.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rc.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rc.setErrorCode(jsonObject.getInt("error_code"));
				rc.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rc.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rc;
	}

	/**
	 * Posts target_id, target_type and content with the credential, sending both ids unchanged as
	 * decimal strings. On success the error slot holds the new comment's id.
	 */
	public static Response setComment(HttpClient httpClient, int targetId, int targetType, String commentStr, String auth) {
		String url;
		Response rcTemp;
		url = "https://www.api-server.example/api/mblog_comment/create.json?v=1.0&ran="+getRandomNumber();
		Map<String, String> comment = new HashMap<String, String>();
		comment.put("target_id", "" + targetId);
		comment.put("target_type", "" + targetType);
		comment.put("content", commentStr);
		rcTemp = getJson(httpClient, url, "post", comment, auth);
		String json = rcTemp.getError().toString();
		if (rcTemp.getErrorCode() == HttpStatus.SC_OK) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setError(jsonObject.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setErrorCode(HttpStatus.SC_BAD_REQUEST);
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		} else {
			// {"error_code":"3", "error":"msg",}
			try {
				JSONObject jsonObject = new JSONObject(json);
				rcTemp.setErrorCode(jsonObject.getInt("error_code"));
				rcTemp.setError(ResponseMsgDict.getResponseMsg(jsonObject.getInt("error_code")));
			} catch (JSONException e) {
				e.printStackTrace();
				rcTemp.setError(ResponseMsgDict.getResponseMsg(-1));
			}
		}
		return rcTemp;
	}
}
