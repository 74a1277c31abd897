/*
 * Static helpers that talk to a JSON backend over HTTP with okhttp: they send purchase lists for
 * verification, report finished sleep sessions with compressed sample data, report session-start
 * and alarm events, look up and upload recorded sound files keyed by their SHA-1, and batch-upload
 * sessions together with their recordings as multipart forms. Every request carries the device id
 * "aid" in its body and a "token" header read from the default SharedPreferences key
 * "UpgradeHelper_token"; only loadSoundCookie fetches and stores a token when that key is empty,
 * so the other calls send whatever token is already stored. buildSectionJson is shared by
 * pushSectionModelsAuto and uploadSectionsAndSounds. After a successful report,
 * pushSectionModelsAuto also rewrites yearly trend rows and posts a refresh event. Each public
 * network method catches every Throwable and reports failure only through its return value: false,
 * -1, an empty string or an unchanged DialogState.
 */
package com.evdavan.aio.vip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.garsatix.snore.common.utils.LogUtils;
import com.evdavan.aio.HistoryAllFragment;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.bean.YearData;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.mp3.Mp3Helper;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.sleeping.NoteActivity;
import com.evdavan.control.upgrade.UpgradeHelper;
import com.evdavan.model.SampleDbHelper;
import com.evdavan.model.TrendDbHelper;

import app.common.DateUtil;
import app.common.IoUtil;
import app.common.PrefsUtils;
import app.analytics.FirebaseUtil;
import app.context.PackageUtils;
import app.util.device.id.AidUtil;
import app.compress.CompressUtil;
import app.download.HttpClientUtil;
import app.file.FileUtil;
import app.sleep.data.SleepRepositoryFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and reads what it needs from the Context,
 * preferences and the database helpers on each call.
 */
public class ApiHelper {

    // 网络请求工具辅助类
    private static final String TAG = "ApiHelper";

    /**
     * byte[]转16进制
     *
     * @return String
     */
    private static String toHex(byte[] bytes) {

        // Hex text is built two characters per byte, so a 20-byte SHA-1 digest gives a
        // 40-character string.
        StringBuilder sb = new StringBuilder();

        for (byte aByte : bytes) {
            // Masking with 0xff maps the signed byte into 0..255, and adding 256 forces exactly
            // three hex digits with a leading 1, which substring(1) drops. This keeps the zero
            // padding: byte 0x0a gives 266, then "10a", then "0a"; byte -1 gives 255 + 256 = 511,
            // then "1ff", then "ff".
            sb.append(Integer.toString((aByte & 0xff) + 256, 16).substring(1));
        }
        return sb.toString().toLowerCase();
    }

    // purchase to json array.
    private static JSONArray purchasesToJson(List<?> purchases) {

        // The array is created before the loop, so the method never returns null; if a put throws
        // JSONException, it returns whatever entries were added before the failure.
        JSONArray purchase = null;

        try {

            purchase = new JSONArray();
            // A null list gives an empty array. Elements that are neither Purchase nor
            // PurchaseHistoryRecord are skipped silently, so the array can be shorter than the
            // list.
            for (int i = 0; purchases != null && i < purchases.size(); i++) {
                // Both billing types map to the same two keys, productId and purchaseToken, so the
                // server receives one shape whether the data came from current purchases or from
                // purchase history.
                if (purchases.get(i) instanceof Purchase) {
                    Purchase temp = (Purchase) purchases.get(i);
                    JSONObject object = new JSONObject();
                    object.put("productId", temp.getSku());
                    object.put("purchaseToken", temp.getPurchaseToken());
                    purchase.put(object);
                }
                else if (purchases.get(i) instanceof PurchaseHistoryRecord) {
                    PurchaseHistoryRecord temp = (PurchaseHistoryRecord) purchases.get(i);
                    JSONObject object = new JSONObject();
                    object.put("productId", temp.getSku());
                    object.put("purchaseToken", temp.getPurchaseToken());
                    purchase.put(object);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return purchase;
    }

    /**
     * cursor 转 json
     */
    public static String cursorToJson(Cursor cursor) {

        // The JSON text is assembled by hand, one object per row with every column written as a
        // quoted string read through getString, inside a top-level "result" array. An empty cursor
        // gives {"result": []}.
        StringBuilder sb = new StringBuilder();
        boolean hasData = false;

        try {

            sb.append("{\"result\": [");
            // moveToNext starts from the cursor's current position, so rows before that position
            // are not included.
            while (cursor.moveToNext()) {
                hasData = true;
                int columnsLen = cursor.getColumnCount();
                sb.append("{");
                for (int i = 0; i < columnsLen; i++) {
                    String name = cursor.getColumnName(i);
                    String value = cursor.getString(i);
                    sb.append(String.format("\"%s\": \"%s\"", name, value));
                    sb.append(",");
                }
                // Removes the comma left after the last column of the row before the closing brace
                // is added.
                sb.deleteCharAt(sb.length() - 1);
                sb.append("},");
            }
            // The trailing comma after the last row object is removed only when at least one row
            // was written; without the hasData check the opening "[" would be deleted instead.
            if (hasData) sb.deleteCharAt(sb.length() - 1);
            sb.append("]}");

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed here on every path, so the caller must not use it after this
            // call.
            IoUtil.closeQuietly(cursor);
        }

        return sb.toString();
    }

    // calculate sha1
    public static String fileSha1(String filePath) {

        // Returns the lowercase hex SHA-1 of the file's bytes, or null when the file can't be
        // opened or read or the digest is unavailable. The callers use this value as the sound's
        // "fid".
        String sha1;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            int len;
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The file is streamed in 1024-byte chunks, so large recordings are hashed without
            // being loaded into memory; only the len bytes actually read are fed to the digest.
            while ((len = fileInputStream.read(buffer)) != -1) {
                if (len > 0) {
                    digest.update(buffer, 0, len);
                }
            }
            sha1 = toHex(digest.digest());

        } catch (Exception e) {
            sha1 = null;
        } finally {
            IoUtil.closeQuietly(fileInputStream);
        }

        return sha1;
    }

    // 将section转为JSONObject
    private static JSONObject buildSectionJson(Context context, RecordFragment.RecordData record, long mp3Count, long mp3TotalDur) throws JSONException, IOException {

        // Builds the full per-session report. JSONException and IOException are passed to the
        // caller instead of being caught here, so a failure anywhere in this method aborts the
        // whole report in the caller.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("aid", AidUtil.getAid(context));
        // pro is sent as 1 or 0 according to VipActivity.isBillingAvailable at the moment of
        // sending, not at the time the session was recorded.
        jsonObject.put("pro", VipActivity.isBillingAvailable(context) ? 1 : 0);
        jsonObject.put("_id", record.sectionStartId);
        jsonObject.put("app_vcode", record.appCode);
        // The schema version is a fixed constant; it is not read from the database.
        jsonObject.put("section_db_ver", 18);
        jsonObject.put("section_start_date", record.startTime);
        jsonObject.put("section_end_date", record.endTime);
        jsonObject.put("_sample_start_id", record.sampleStartId);
        jsonObject.put("_sample_end_id", record.sampleEndId);
        jsonObject.put("section_factors", record.factors);
        jsonObject.put("section_custom_factors", record.customFactors);

        jsonObject.put("section_ratings", record.ratings);
        jsonObject.put("section_score", record.score);
        jsonObject.put("dur_goal", record.durGoal);
        jsonObject.put("dur_fall_sleep", record.fallAsleepDuration);

        // mp3_count is the number of recordings the caller counted; in uploadSectionsAndSounds
        // that count includes only files still present on disk.
        jsonObject.put("mp3_count", mp3Count);
        try {
            // mp3_total_size carries the caller's value only while the preference
            // SleepingActivity_create_count is 0 or 1. Otherwise it carries the negated count
            // instead, for example a count of 3 sends -3. If the preference can't be read, the
            // caller's value is used.
            int checkCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("SleepingActivity_create_count", 0);
            if (checkCount <= 1) {
                jsonObject.put("mp3_total_size", mp3TotalDur);
            } else {
                jsonObject.put("mp3_total_size", -checkCount);
            }
        } catch (Throwable e) {
            jsonObject.put("mp3_total_size", mp3TotalDur);
            e.printStackTrace();
        }

        jsonObject.put("timezone", PrefsUtils.getTimeZone()); // 时区

        // Last, add note to json.
        NoteDbHelper noteDbHelper = NoteDbHelper.getInstance(context);
        // The action counts for the session are fetched once into a map and then looked up for
        // each id.
        Map<Long, Long> nodeMap = noteDbHelper.getActionCounts(record.sectionStartId);
        JSONArray noteArray = new JSONArray();
        // One entry is written for every id in NoteActivity.noteIds, including ids with no
        // actions, so the array always has the same length and order as that list.
        for (int id : NoteActivity.noteIds) {
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("cnt", NoteDbHelper.readNoteActionCount(nodeMap, id));
            noteArray.put(item);
        }
        jsonObject.put("note", noteArray);
        jsonObject.put("note_other", noteDbHelper.getText(record.sectionStartId));

        // build
        long sStartId = record.sampleStartId;
        long sEndId = record.sampleEndId;
        // The sample rows between the session's first and last sample ids are serialized to JSON
        // and compressed. Only the compressed string goes into "content", so the receiver must
        // decompress it with the matching scheme.
        String string = SampleDbHelper.getInstance(context).querySamplesJson(sStartId, sEndId);
        Log.i(TAG, "pushSectionModels, json=" + string.length() + ", " + string);
        String content = CompressUtil.compressString(string);
        Log.i(TAG, "pushSectionModels, compress=" + content.length() + ", " + content);
        jsonObject.put("content", content);

        return jsonObject;
    }

    /**
     * 请求JSON数据解析
     *
     * @param fileUrl fileUrl
     * @return data
     */
    public static String loadSoundCookie(Context context, String fileUrl) {

        try {

            // Returns the "data" string from the server reply, or an empty string on any HTTP
            // status other than 200, any body code other than 200, or any exception.
            Log.d(TAG, "DOWN::loadSoundCookie, fileUrl = " + fileUrl);
            final String path = "http://api.example/sound/sullabies";
            Log.d(TAG, "DOWN::loadSoundCookie, api = " + path);

            // JSONObject
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            Log.d(TAG, "DOWN::loadSoundCookie, post = " + jsonObject);

            // Header
            String token = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("UpgradeHelper_token", "");
            // The token is requested lazily. When the stored value is empty, one is fetched and
            // saved under UpgradeHelper_token, so later calls, including the other methods here
            // that only read that key, reuse it.
            if (TextUtils.isEmpty(token)) {
                token = UpgradeHelper.requestToken(context, "https://api.example/basis/init");
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putString("UpgradeHelper_token", token).apply();
            }
            String[] headers = {"token", token};

            // 发送请求.
            Response response = HttpClientUtil.postString(path, headers, jsonObject.toString());
            LogUtils.d(response.toString());

            // Success needs two checks: the HTTP status must be 200 and the JSON body's own "code"
            // field must also be 200.
            if (response.code() == 200) {
                final String body = response.body().string().trim();
                Log.d(TAG, "DOWN::loadSoundCookie, body = " + body);
                JSONObject bodyJson = new JSONObject(body);
                int code = bodyJson.getInt("code");
                if (code == 200) {
                    return new JSONObject(body).getString("data");
                }
            }
            response.close();

        } catch (Throwable e) {
            e.printStackTrace();
            Log.d(BillingManager.TAG, "loadSoundCookie, Throwable = " + e);
        }

        return "";
    }

    // post purchase to service.
    public static DialogState postPurchases(Context context, List<?> purchases) {
        // Converts the raw billing objects with purchasesToJson and forwards them, so any list
        // element that is not a billing type is dropped before sending.
        return postPurchaseToServer(context, purchasesToJson(purchases));
    }

    public static DialogState postPurchaseToServer(Context context, JSONArray purchase) {

        // The DialogState starts with its default field values, and the caller receives it
        // unchanged when the HTTP status is not 200 or an exception occurs before the fields are
        // set.
        DialogState state = new DialogState();
        try {

            String path = "http://api.example/trade/verify";

            // post
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            jsonObject.put("ver_code", PackageUtils.getVersionCode(context));
            jsonObject.put("purchase", purchase);

            // header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", "")};

            // Send
            Response response = HttpClientUtil.postString(path, headers, jsonObject.toString());
            if (response.code() == 200) {
                final String body = response.body().string().trim();
                Log.i(BillingManager.TAG, "postPurchaseToServer, body = " + body);
                // rating holds the body's "code". The remaining fields are filled only when that
                // code is 200.
                state.rating = new JSONObject(body).getInt("code");

                // ok.
                if (state.rating == 200) {
                    // Response.
                    JSONObject bodyJson = new JSONObject(body);

                    // The fields are set in order. If "type" or "sku" is missing, get throws and
                    // the catch returns a state with stage already set while the later fields and
                    // the preference flag are left untouched.
                    state.stage = bodyJson.getInt("status");
                    state.index = -1;
                    // index stays -1 unless "type" is a JSON integer, and message stays empty
                    // unless "sku" is a JSON string. Any other type, such as null, keeps these
                    // defaults.
                    if (bodyJson.get("type") instanceof Integer) {
                        state.index = bodyJson.getInt("type");
                    }
                    state.message = "";
                    if (bodyJson.get("sku") instanceof String) {
                        state.message = bodyJson.getString("sku");
                    }
                    Log.i(BillingManager.TAG, "postPurchaseToServer, status, type, sku = " + state.stage + ", " + state.index + ", " + state.message);
                    // This flag is written only after the body code is 200 and all three fields
                    // were read; it is never reset to false here.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("api_purchase_response_ok", true).apply();
                }
            }
            response.close();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return state;
    }

    /**
     * Same request as postPurchaseCodeWithMusic, but with an empty music value.
     */
    public static int postPurchaseCode(Context context, List<?> purchases) {
        return postPurchaseCodeJson(context, purchasesToJson(purchases), "");
    }

    public static int postPurchaseCodeWithMusic(Context context, List<?> purchases, String music) {
        return postPurchaseCodeJson(context, purchasesToJson(purchases), music);
    }

    public static int postPurchaseCodeJson(Context context, JSONArray purchase, String music) {

        // The result is only the HTTP status of the reply; the body is never read. It is -1 when
        // building or sending the request throws.
        int code = -1;
        try {

            String path = "http://api.example/trade/verify";

            // post
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            jsonObject.put("ver_code", PackageUtils.getVersionCode(context));
            jsonObject.put("purchase", purchase);
            jsonObject.put("music", music);

            // header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", "")};

            // Send
            Response response = HttpClientUtil.postString(path, headers, jsonObject.toString());
            code = response.code();
            response.close();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return code;
    }

    /**
     * api/basis/sleep_report_ex
     *
     * @param context
     * @param record
     * @param e
     */
    private static void pushSectionEx(Context context, RecordFragment.RecordData record, Throwable e) {

        // Sends an error report for a session, with the exception's toString text next to the
        // section id and its start and end times. It is called from both catch blocks of
        // pushSectionModelsAuto. Its own failures are only logged, so reporting an error can't
        // throw back into the caller.
        try {

            final String path = "http://api.example/basis/sleep_report_ex";
            Log.i(SyncHelper.TAG, "pushSectionEx, api = " + path);

            // Header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", "")};
            Log.i(SyncHelper.TAG, "pushSectionEx, header = " + headers[0]);

            // JSONObject
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            jsonObject.put("_id", record.sectionStartId);
            jsonObject.put("start_date", record.startTime);
            jsonObject.put("end_date", record.endTime);
            jsonObject.put("ex_str", e.toString());
            Log.i(SyncHelper.TAG, "pushSectionEx, post = " + jsonObject);

            // Send
            Response response = HttpClientUtil.postString(path, headers, jsonObject.toString());
            Log.i(SyncHelper.TAG, "pushSectionEx, resp = " + response);

            // Response
            if (response.code() == 200) {
                final String body = response.body().string().trim();
                Log.i(SyncHelper.TAG, "pushSectionEx, body = " + body);
                JSONObject bodyJson = new JSONObject(body);
                int code = bodyJson.getInt("code");
            }
            response.close();

        } catch (Throwable e2) {
            e2.printStackTrace();
            Log.d(SyncHelper.TAG, "pushSectionEx, Throwable = " + e2);
        }
    }

    // sleeping record report.
    public static boolean pushSectionModels(Context context, RecordFragment.RecordData record, long mp3Count, long mp3TotalDur) {
        // auto = 0 makes pushSectionModelsAuto also update the yearly trend table and refresh the
        // history screen after a successful upload.
        return pushSectionModelsAuto(context, record, mp3Count, mp3TotalDur, 0);
    }

    public static boolean pushSectionModelsAuto(Context context, RecordFragment.RecordData record, long mp3Count, long mp3TotalDur,
                                                int auto) {

        // res becomes true only when the HTTP status and the body "code" are both 200. It stays
        // true even if the trend update that follows fails.
        boolean res = false;
        try {

            final String path = "http://api.example/basis/sleep_report";
            Log.i(SyncHelper.TAG, "YEAR::pushSectionModels, api = " + path);

            // Header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", "")};
            Log.i(SyncHelper.TAG, "pushSectionModels, header = " + headers[0]);

            // Any JSONException or IOException from building the report, including the sample
            // query or compression, reaches the outer catch, which sends the error through
            // pushSectionEx and returns false.
            JSONObject jsonObject = buildSectionJson(context, record, mp3Count, mp3TotalDur);
            jsonObject.put("auto", auto);
            Log.i(SyncHelper.TAG, "pushSectionModels, post = " + jsonObject);

            // Send
            FirebaseUtil.logEvent(context, "Upload_Server_Sent");
            Response response = HttpClientUtil.postString(path, headers, jsonObject.toString());
            Log.i(SyncHelper.TAG, "pushSectionModels, resp = " + response);
            if (response.code() == 200) {

                final String body = response.body().string().trim();
                Log.i(SyncHelper.TAG, "pushSectionModels, body = " + body);
                JSONObject bodyJson = new JSONObject(body);
                int code = bodyJson.getInt("code");
                Log.i(TAG, "YEAR::pushSectionModels, code, bodyJson = " + code + ", " + bodyJson);
                if (code == 200) {

                    FirebaseUtil.logEvent(context, "Upload_Server_Success");

                    // 上传已成功，更新年度数据出错时结果仍为成功
                    res = true;
                    try {
                        Log.i(TAG, "YEAR::pushSectionModels, auto = " + auto);
                        if (auto == 0) {
                            ArrayList<YearData> adds = new ArrayList<>();

                            // The reply's "tread" object holds the month summary. An empty
                            // section_end, or a local trend table with no last section (-1), ends
                            // the method here with true and no trend change.
                            JSONObject jsonObject1 = bodyJson.getJSONObject("tread");
                            boolean isEmpty = TextUtils.isEmpty(jsonObject1.getString("section_end"));
                            Log.i(TAG, "YEAR::pushSectionModels, isEmpty = " + isEmpty);
                            if (isEmpty) return res = true;

                            // The server's month string is parsed to millis with the same month
                            // pattern used to write the dates back, so the comparison below is
                            // between month values.
                            long timeMillis = DateUtil.parseMillis(jsonObject1.getString("date"), DateUtil.MONTH_PATTERN);
                            long lastSectionAllTime = TrendDbHelper.getInstance(context).queryLastSectionAllTime();
                            Log.i(TAG, "YEAR::pushSectionModels, lastSectionAllTime = " + lastSectionAllTime);
                            if (lastSectionAllTime == -1) return res = true;

                            // If the server month is later than the last stored month, new rows
                            // are added for the gap. Otherwise the stored row for that month is
                            // replaced with the server's figures.
                            boolean isBig = timeMillis > lastSectionAllTime;
                            Log.i(TAG, "YEAR::pushSectionModels, isBig = " + isBig);

                            if (isBig) {    // 旧数据没有
                                Calendar calendar = Calendar.getInstance();
                                int months = DateUtil.monthsBetween(lastSectionAllTime, timeMillis);
                                // At most 12 rows are added, however many months have passed. If
                                // months is 0 or less, the loop does not run and an empty list is
                                // passed to updateYearData.
                                for (int i = Math.min(months, 12); i > 0; --i) {
                                    // Each pass starts from the month produced by the previous
                                    // pass, sets the day to 1 and, after the first pass, steps
                                    // back one day into the previous month. With months = 3 and a
                                    // server month M, the rows are M with the server's figures,
                                    // then M-1 and M-2 with only a date.
                                    calendar.setTimeInMillis(timeMillis);
                                    calendar.set(Calendar.DATE, 1);     // 所有数据被限定为月初
                                    YearData yearData;
                                    // Only the first pass, with the largest i, carries the
                                    // server's figures. The earlier months inside the gap get
                                    // empty YearData objects holding just their date.
                                    if (i == Math.min(months, 12)) {
                                        yearData = new YearData(
                                                jsonObject1.getString("date"),
                                                jsonObject1.getLong("duration"),
                                                jsonObject1.getString("section_start"),
                                                jsonObject1.getString("section_end"),
                                                jsonObject1.getLong("dur_goal"),
                                                jsonObject1.getInt("useBathroom"),
                                                jsonObject1.getInt("drinkWater"),
                                                jsonObject1.getInt("love"),
                                                jsonObject1.getInt("dream"),
                                                jsonObject1.getInt("babyCare"),
                                                (float)jsonObject1.getDouble("section_score")); // double to float

                                    } else {
                                        calendar.add(Calendar.DATE, -1);
                                        // timeMillis is overwritten here, so the next pass counts
                                        // back from this earlier month and not from the server's
                                        // month.
                                        timeMillis = calendar.getTimeInMillis();
                                        String datetime = DateUtil.normalizeString(timeMillis, DateUtil.MONTH_PATTERN);
                                        yearData = new YearData();
                                        yearData.setDate(datetime);
                                    }
                                    adds.add(yearData);
                                }

                            } else {    // 更新最后一组旧数据
                                YearData yearData = new YearData(
                                        jsonObject1.getString("date"),
                                        jsonObject1.getLong("duration"),
                                        jsonObject1.getString("section_start"),
                                        jsonObject1.getString("section_end"),
                                        jsonObject1.getLong("dur_goal"),
                                        jsonObject1.getInt("useBathroom"),
                                        jsonObject1.getInt("drinkWater"),
                                        jsonObject1.getInt("love"),
                                        jsonObject1.getInt("dream"),
                                        jsonObject1.getInt("babyCare"),
                                        (float)jsonObject1.getDouble("section_score")); // double to float
                                adds.add(yearData);
                            }

                            // Rows are written newest first, in the order they were added.
                            TrendDbHelper.getInstance(context).updateYearData(adds);

                            // 刷新主页
                            Log.i(TAG, "YEAR::pushSectionModels, HistoryAllFragment.UpdateEvent");
                            // Screens that subscribe to HistoryAllFragment.UpdateEvent reload
                            // after the trend table changes. This event is posted only when auto
                            // is 0 and the update finished without throwing.
                            EventBus.getDefault().post(new HistoryAllFragment.UpdateEvent());
                        }
                    } catch (Throwable e) {
                        // A failure in the trend update is reported to the server and logged, but
                        // res stays true because the session itself was already accepted.
                        Log.d(SyncHelper.TAG, "pushSectionModels, Throwable = " + e);
                        pushSectionEx(context, record, e);
                        e.printStackTrace();
                    }
                }
            }
            response.close();

        } catch (Throwable e) {
            Log.d(SyncHelper.TAG, "pushSectionModels, Throwable = " + e);
            pushSectionEx(context, record, e);
            e.printStackTrace();
        }

        Log.i(SyncHelper.TAG, "pushSectionModels, res = " + res);
        return res;
    }

    // 开始睡觉
    public static boolean pushSectionStart(Context context, long sectionId, long date, long status) {

        // Returns true only when the HTTP status is 200 and the body's "code" is 200. Any other
        // reply or any exception gives false.
        boolean res = false;
        try {

            final String path = "http://api.example/event/report";
            Log.i(TAG, "pushSectionStart, api = " + path);

            // POST 参数
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            jsonObject.put("_id", sectionId);
            jsonObject.put("status", status);
            jsonObject.put("section_start_date", date);
            Log.i(TAG, "pushSectionStart, post = " + jsonObject);

            // Header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", "")};
            Log.i(TAG, "pushSectionStart, header = " + headers[0]);

            // Send
            Response response = HttpClientUtil.postString(path, headers, jsonObject.toString());
            Log.i(TAG, "pushSectionStart, resp = " + response);
            // The HTTP status is checked first, so the body is read and parsed only for 200
            // replies.
            if (response.code() != 200) {
                response.close();
                return false;
            }

            final String body = response.body().string().trim();
            Log.i(TAG, "pushSectionStart, body = " + body);
            JSONObject bodyJson = new JSONObject(body);

            int code = bodyJson.getInt("code");
            if (code != 200) {
                return false;
            }

            res = true;

        } catch (Throwable e) {
            e.printStackTrace();
            Log.d(TAG, "pushSectionStart, Throwable = " + e);
        }
        return res;
    }

    /**
     * api/event/clock
     *
     * @param context
     * @param setTime
     * @param weeks   weeks
     * @param status  status
     * @return
     */
    public static boolean pushSetAlarmEvent(Context context, long setTime, long weeks, long status) {

        // Sends a request to set an alarm with the device time zone, and checks only the HTTP
        // status; the body is never read. The alarm-trigger call uses the same endpoint, and the
        // two are told apart by their fields: set_time, weeks and status here, trig_time there.
        boolean res = false;
        try {

            final String path = "http://api.example/event/clock";
            Log.i(TAG, "pushSetAlarmEvent, api = " + path);

            // POST 参数
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            jsonObject.put("set_time", setTime);
            jsonObject.put("timezone", PrefsUtils.getTimeZone()); // 时区
            jsonObject.put("weeks", weeks);
            jsonObject.put("status", status);
            Log.i(TAG, "pushSetAlarmEvent, post = " + jsonObject);

            // Header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", "")};
            Log.i(TAG, "pushSetAlarmEvent, header = " + headers[0]);

            // Send
            Response response = HttpClientUtil.postString(path, headers, jsonObject.toString());
            Log.i(TAG, "pushSetAlarmEvent, resp = " + response);
            if (response.code() != 200) {
                response.close();
                return false;
            }

            res = true;

        } catch (Throwable e) {
            e.printStackTrace();
            Log.d(TAG, "pushSetAlarmEvent, Throwable = " + e);
        }
        return res;
    }

    /**
     * api/event/clock
     *
     * @param trigTime 闹钟触发时间戳
     * @return
     */
    public static boolean pushTrigAlarmEvent(Context context, long trigTime) {

        // Sends the time an alarm fired together with the device time zone. Only the HTTP status
        // decides the result, so a 200 with any body counts as true.
        boolean res = false;
        try {

            final String path = "http://api.example/event/clock";
            Log.i(TAG, "pushTrigAlarmEvent, api = " + path);

            // POST 参数
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            jsonObject.put("trig_time", trigTime);
            jsonObject.put("timezone", PrefsUtils.getTimeZone());   // 时区
            Log.i(TAG, "pushTrigAlarmEvent, post = " + jsonObject);

            // Header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", "")};
            Log.i(TAG, "pushTrigAlarmEvent, header = " + headers[0]);

            // Send
            Response response = HttpClientUtil.postString(path, headers, jsonObject.toString());
            Log.i(TAG, "pushTrigAlarmEvent, resp = " + response);
            if (response.code() != 200) {
                response.close();
                return false;
            }

            res = true;

        } catch (Throwable e) {
            e.printStackTrace();
            Log.d(TAG, "pushTrigAlarmEvent, Throwable = " + e);
        }
        return res;
    }

    /**
     * 根据文件sha1，获取唯一fid. <br>
     * url-api/sound/query <br>
     * fid查询成功，文件上传成功. <br>
     * return fid，否则返回空字符串.
     *
     * @param file
     * @return fid
     */
    public static String querySoundByFile(Context context, File file) {

        // The file's SHA-1 serves as the sound id. It is sent as a one-element array, and the
        // result is the server's fid for it, or an empty string when the server does not know it
        // or the call fails.
        String fid = ApiHelper.fileSha1(file.getAbsolutePath());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(fid);

        String string = ApiHelper.querySounds(context, jsonArray);
        return string;
    }

    public static String querySounds(Context context, JSONArray sounds) {

        // fid starts empty and stays empty unless a 200 reply with body code "200" lists at least
        // one entry.
        String fid = "";
        try {

            final String path = "http://api.example/sound/query";
            Log.i(TAG, "querySounds, api = " + path);

            // JSONObject
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", AidUtil.getAid(context));
            jsonObject.put("sounds", sounds);
            Log.i(TAG, "querySounds，post = " + jsonObject);

            // Header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", "")};

            // Request
            Request.Builder builder = new Request.Builder();
            builder.addHeader(headers[0], headers[1]);
            // The request is built here instead of through HttpClientUtil.postString so it can run
            // on a client made with a 5-second timeout, keeping this lookup short.
            RequestBody jsonBody = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, jsonObject.toString());
            builder.post(jsonBody);
            builder.url(path);
            Request request = builder.build();

            // Call
            Response response = HttpClientUtil.buildClient(5, TimeUnit.SECONDS).newCall(request).execute();

            Log.i(TAG, "querySounds，response = " + response);
            if (response.code() == 200) {

                final String body = response.body().string().trim();
                Log.i(TAG, "querySounds，body = " + body);

                JSONObject bodyJson = new JSONObject(body);
                // The code is read as a string and compared with "200". org.json's getString
                // coerces a numeric 200 to "200", so both forms pass.
                String code = bodyJson.getString("code");
                if (code.equals("200")) {

                    JSONArray data = bodyJson.getJSONArray("data");
                    // When several entries are returned, each one overwrites fid, so only the last
                    // entry's fid is returned.
                    for (int i = 0; i < data.length(); ++i) {
                        JSONObject temp = (JSONObject) data.get(i);
                        fid = temp.getString("fid");
                    }
                }
            }
            response.close();

            // ok
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "querySounds，Throwable = " + e);
        }

        Log.i(TAG, "querySounds，res = " + fid);
        return fid;
    }

    /**
     * /basis/sync_report 上传睡眠记录和录音文件
     *
     * @param cxt  cxt
     * @param list list
     * @return int[]: 已上传过的记录数和上传失败数
     */
    public static int[] uploadSectionsAndSounds(Context cxt, List<RecordFragment.RecordData> list) {

        // Returns {pushedCount, articleErr}: records skipped because they were already marked as
        // uploaded, and uploads that got a non-200 HTTP status or threw. A 200 reply whose body
        // code is not 200 adds to neither count.
        int pushedCount = 0, articleErr = 0;
        try {

            final String url = "https://api.example/basis/sync_report";
            Log.i(TAG, "uploadSectionsAndSounds, api = " + url);

            // header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(cxt).getString("UpgradeHelper_token", "")};

            // builder, noiseJson and files are created once outside the loop, so every part added
            // for one record, including its audio files, stays in the form sent for each later
            // record.
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("aid", AidUtil.getAid(cxt));

            // A null list returns {0, 0} without sending anything.
            if (list == null) {
                return new int[]{pushedCount, articleErr};
            }

            Mp3DbHelper mp3DbHelper = Mp3DbHelper.get(cxt);

            // noise.json
            JSONObject noiseJson = new JSONObject();
            JSONArray files = new JSONArray();

            // 遍历article
            for (RecordFragment.RecordData record: list) {

                // 存储断点，先查本地是否记录已上传服务器成功.
                long sectionEndId = record.sectionEndId;
                // The value read for the section's end id acts as the upload checkpoint: 2 means
                // done, 1 takes the short report path and 0 takes the full report path. Any other
                // value collects the record's files without sending a request.
                long pushed = SleepRepositoryFactory.getInstance().countSamples(sectionEndId);
                Log.i(TAG, "uploadSectionsAndSounds, sectionEndId / pushed = " + sectionEndId + " / " + pushed);
                if (pushed == 2) {  // ok, over.
                    ++pushedCount;
                    continue;
                }

                // 收集 sound 文件
                long mp3Count = 0, mp3TotalDur = 0;
                // Recordings whose files are no longer on disk are skipped, so mp3Count counts
                // only existing files and mp3TotalDur adds up their file_size values.
                List<ContentValues> mp3List = mp3DbHelper.queryMp3Contents(record.sectionStartId, true);
                for (ContentValues temp: mp3List) {

                    // => JSON
                    JSONObject item = new JSONObject();

                    // Check file is exist ?
                    String fileName = temp.getAsString("file_name");
                    // The file path is the recording directory joined directly with the stored
                    // file name.
                    if (!FileUtil.fileExists(Mp3Helper.getMp3Path(cxt) + fileName)) continue;

                    Long mp3Size = temp.getAsLong("file_size");
                    item.put("file_name", fileName);
                    item.put("create_date", temp.getAsLong("create_date"));
                    item.put("total_dur", temp.getAsLong("total_dur"));      // 音频总时长
                    item.put("avg_db", temp.getAsLong("avg_db"));            // 平均分贝
                    item.put("file_size", mp3Size);
                    files.put(item);

                    mp3Count += 1;
                    mp3TotalDur += mp3Size;

                    // 样本文件
                    RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), new File(Mp3Helper.getMp3Path(cxt) + fileName));
                    // Every recording is attached under the same form name "file_content", with
                    // its own file name as the part's filename.
                    builder.addFormDataPart("file_content", fileName, fileBody);
                }

                if (pushed == 1) {

                    // 没有录音文件上传
                    if (mp3List.isEmpty()) {
                        // With no recordings, the record is marked done (2) without any request.
                        SleepRepositoryFactory.getInstance().updateRatings(sectionEndId, 2);

                        // 有录音，上传睡眠记录和录音文件
                    } else {

                        // row ok
                        JSONObject row = new JSONObject();
                        // This path sends only the section's start and end dates instead of the
                        // full report built by buildSectionJson.
                        row.put("section_start_date", record.startTime);
                        row.put("section_end_date", record.endTime);

                        builder.addFormDataPart("report", row.toString());
                        Log.i(TAG, "uploadSectionsAndSounds, report = " + row);

                        // noise ok
                        noiseJson.put("noise", files);
                        builder.addFormDataPart("noise", noiseJson.toString());
                        Log.i(TAG, "uploadSectionsAndSounds, noise = " + noiseJson);

                        // 上传article
                        try {
                            RequestBody requestBody = builder.build();
                            Log.i(TAG, "uploadSectionsAndSounds, requestBody = " + requestBody.contentType());

                            // Each record gets its own POST with a 30-second timeout. Its errors
                            // are caught here, so one failed upload does not stop the loop.
                            Response response = HttpClientUtil.postBody(url, headers, requestBody, 30);  // 30s
                            Log.i(TAG, "uploadSectionsAndSounds, resp = " + response);

                            // 保存
                            if (response.code() == 200) {
                                final String body = response.body().string().trim();
                                JSONObject bodyJson = new JSONObject(body);

                                int code = bodyJson.getInt("code");
                                if (code == 200) {
                                    // Marking the record 2 only after the body code is 200 means a
                                    // failed or rejected upload is retried on the next call.
                                    SleepRepositoryFactory.getInstance().updateRatings(sectionEndId, 2);
                                }

                            } else {
                                ++articleErr;
                            }
                            response.close();
                        } catch (Throwable e) {
                            ++articleErr;
                            e.printStackTrace();
                            Log.i(TAG, "uploadSectionsAndSounds, Throwable = " + e);
                        }
                    }

                } else if (pushed == 0) {

                    // row ok
                    JSONObject row = buildSectionJson(cxt, record, mp3Count, mp3TotalDur);

                    builder.addFormDataPart("report", row.toString());
                    Log.i(TAG, "uploadSectionsAndSounds, report = " + row);

                    // noise ok
                    noiseJson.put("noise", files);
                    builder.addFormDataPart("noise", noiseJson.toString());
                    Log.i(TAG, "uploadSectionsAndSounds, noise = " + noiseJson);

                    // 上传article
                    try {
                        RequestBody requestBody = builder.build();
                        Log.i(TAG, "uploadSectionsAndSounds, requestBody = " + requestBody.contentType());

                        // Same request and result handling as the short-report path; only the
                        // report part differs.
                        Response response = HttpClientUtil.postBody(url, headers, requestBody, 30);  // 30s
                        Log.i(TAG, "uploadSectionsAndSounds, resp = " + response);

                        // 保存
                        if (response.code() == 200) {
                            final String body = response.body().string().trim();
                            JSONObject bodyJson = new JSONObject(body);

                            int code = bodyJson.getInt("code");
                            if (code == 200) {
                                SleepRepositoryFactory.getInstance().updateRatings(sectionEndId, 2);
                            }

                        } else {
                            ++articleErr;
                        }
                        response.close();
                    } catch (Throwable e) {
                        ++articleErr;
                        e.printStackTrace();
                        Log.i(TAG, "uploadSectionsAndSounds, Throwable = " + e);
                    }
                }
            }

            // ok
        } catch (Throwable e) {
            // Reaching this catch stops processing of the list, and the counts collected so far
            // are returned.
            e.printStackTrace();
            Log.i(TAG, "uploadSectionsAndSounds, Throwable = " + e);
        }

        return new int[]{pushedCount, articleErr};
    }

    /**
     * 根据声音文件，上传到服务器
     *
     * @param cxt cxt
     * @return fid
     */
    public static String uploadSounds(Context cxt, File file) {

        // Returns the fid from the reply body on any HTTP 200, without checking a body code;
        // otherwise it returns an empty string.
        String fid = "";
        try {

            final String url = "https://api.example/sound/upload";
            Log.i(TAG, "uploadSounds, api = " + url);

            // header
            String[] headers = {"token", PreferenceManager.getDefaultSharedPreferences(cxt).getString("UpgradeHelper_token", "")};

            // The locally computed SHA-1 is sent as "fid" next to the file, so the server can
            // match the upload to a later querySounds lookup.
            String sha1 = ApiHelper.fileSha1(file.getAbsolutePath());
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            Log.i(TAG, "uploadSounds, fid = " + sha1);

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("aid", AidUtil.getAid(cxt));
            builder.addFormDataPart("fid", sha1);
            builder.addFormDataPart("file_content", file.getName(), fileBody);

            RequestBody requestBody = builder.build();
            Log.i(TAG, "uploadSounds, requestBody = " + requestBody.contentType());

            // Uses a 15-second timeout, shorter than the 30 seconds for section uploads and longer
            // than the 5-second lookup.
            Response response = HttpClientUtil.postBody(url, headers, requestBody, 15);  // 15s
            Log.i(TAG, "uploadSounds, resp = " + response);

            if (response.code() == 200) {
                final String body = response.body().string().trim();
                Log.i(TAG, "uploadSounds, body = " + body);

                JSONObject bodyJson = new JSONObject(body);
                // getString throws if "fid" is missing. The catch then leaves fid empty and
                // response.close below is skipped.
                fid = bodyJson.getString("fid");
            }
            response.close();

            // ok
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i(TAG, "uploadSounds, Throwable = " + e);
        }

        return fid;
    }
}
