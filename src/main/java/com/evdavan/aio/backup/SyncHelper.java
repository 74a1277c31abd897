/*
 * Keeps locally recorded sleep sections in step with a remote service through blocking JSON POST
 * requests sent with okhttp, each carrying the device aid in the body and a token header. sync
 * drives a full pass: it reports local deletions, pushes unsent sections, reloads trend data and
 * calendar dates, then asks the server for its digests and, through merge, loadSections and
 * insertSections, pulls and stores every section the device lacks. Results reach the screens only
 * as EventBus events. A static volatile flag turns away a second sync while one is running. Each
 * method here that builds a request catches every Throwable and returns false, -1 or an empty or
 * partly filled list instead of throwing.
 */
package com.evdavan.aio.backup;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.sleep.data.SleepRepositoryFactory;
import app.sleep.util.SnowflakeIdWorker;

import app.common.DateUtil;
import app.compress.CompressUtil;
import app.download.HttpClientUtil;
import app.util.device.id.AidUtil;
import app.log.LogUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.garsatix.snore.common.utils.LogUtils;
import com.evdavan.aio.HistoryAllFragment;
import com.evdavan.aio.RecordsHistoryFragment;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.bean.YearData;
import com.evdavan.aio.bean.YearData2;
import com.evdavan.aio.mp3.Mp3DbHelper;
import com.evdavan.aio.note.NoteDbHelper;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.result.Mp3Record;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.control.upgrade.UpgradeHelper;
import com.evdavan.model.SampleDbHelper;
import com.evdavan.model.TrendDbHelper;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncHelper {
    public static String TAG = "SyncHelper";
    /**
     * True only while sync is running. sync sets it before its try block and clears it in finally,
     * so an exception in any step cannot leave later syncs blocked.
     */
    private static volatile boolean sIsSyncing;

    /**
     * Asks the server to delete one noise recording, identified by the aid and the record's
     * fileName. It returns true only when the HTTP status is 200 and the JSON body's own code
     * field is also 200. A null record returns false without sending anything, and any exception
     * is logged and also returns false.
     */
    public static boolean deleteMp3Model(Context context, Mp3Record record) {
        Log.i(TAG, "deleteMp3Model");
        boolean result = false;
        try{
            if (record != null) {
                // A missing token is read as null and passed on to addHeader; any exception this
                // leads to is caught below and the method returns false.
                String token = PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", null);
                String api = "https://api.example/basis/delete_noises";
                Log.i(TAG, "deleteMp3Model, api = " + api);
                JSONObject json = new JSONObject();
                json.put("aid", AidUtil.getAid(context));
                json.put("filename", record.fileName);
                Log.i(TAG, "deleteMp3Model，post = " + json);

                Request.Builder request = new Request.Builder();
                // token
                request.addHeader("token", token);
                RequestBody body = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, json.toString());
                request.post(body);
                request.url(api);

                Request build = request.build();
                // Passes 15 seconds to buildClient, where every other request in this class passes
                // 5. execute() blocks the calling thread until the call finishes or fails.
                Response response = HttpClientUtil.buildClient(15, TimeUnit.SECONDS).newCall(build).execute();
                Log.i(TAG, "deleteMp3Model，response = " + response);
                // Two separate checks: the transport status, then the application code inside the
                // body. getInt throws if code is missing or not numeric, and the catch below turns
                // that into false.
                if (response.code() == 200) {
                    // string() reads and consumes the whole body, so it can be read only once; the
                    // trimmed text is parsed as a JSON object.
                    String responseBody = response.body().string().trim();
                    Log.i(TAG, "deleteMp3Model，body = " + responseBody);
                    JSONObject jsonObject = new JSONObject(responseBody);
                    if (jsonObject.getInt("code") == 200) {
                        result = true;
                    }
                }
                response.close();
            }
        }catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "deleteMp3Model，Throwable = " + e);
        }
        return result;
    }

    /**
     * 删除sections
     * @param context
     * @param digests
     */
    public static boolean deleteSections(Context context, List<Digest> digests, int manual) {
        // Works in two phases. The network phase returns false for a null or empty list, a non-200
        // status, a body code other than 200, or any exception. The local phase runs only when
        // manual is 0: it rewrites one trend row from the server's tread object. Once the server
        // has confirmed the deletion, the method returns true even if that local phase fails.
        Log.i(TAG, "YEAR::deleteSections");
        if (digests == null) {
            return false;
        }
        JSONObject jsonObject;
        try{
            if (digests.size() <= 0) {
                return false;
            }
            String token = PreferenceManager.getDefaultSharedPreferences(context).getString("UpgradeHelper_token", null);
            String api = "https://api.example/basis/delete_sections";
            Log.i(TAG, "YEAR::deleteSections, api = " + api);
            JSONArray jsonArray = new JSONArray();
            // Null entries are skipped, so the array can be shorter than the list. Each entry
            // sends sectionEndId as section_id together with the version code and both dates.
            for (int i = 0; digests != null && i < digests.size(); i++) {
                Digest digest = digests.get(i);
                if (digest != null) {
                    JSONObject item = new JSONObject();
                    item.put("section_id", digest.sectionEndId);
                    item.put("app_vcode", digest.appVersionCode);
                    item.put("section_start_date", digest.sectionStartDate);
                    item.put("section_end_date", digest.sectionEndDate);
                    jsonArray.put(item);
                }
            }
            Log.i(TAG, "YEAR::deleteSections, jsonArray = " + jsonArray);
            JSONObject json = new JSONObject();
            json.put("aid", AidUtil.getAid(context));
            // 自动同步过来 manual = 1, 手动同步过来 manual = 0.
            json.put("auto", manual);
            json.put("sections", jsonArray);

            Log.i(TAG, "YEAR::deleteSections，post = " + json);

            Request.Builder request = new Request.Builder();
            // token
            request.addHeader("token", token);
            RequestBody body = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, json.toString());
            request.post(body);
            request.url(api);

            Request build = request.build();
            // Uses a shorter wait than deleteMp3Model. Any network failure here ends up in the
            // catch below and returns false.
            Response response = HttpClientUtil.buildClient(5, TimeUnit.SECONDS).newCall(build).execute();
            Log.i(TAG, "YEAR::deleteSections，response = " + response);
            if (response.code() != 200) {
                response.close();
                return false;
            }
            String responseBody = response.body().string().trim();
            Log.i(TAG, "deleteSections，body = " + responseBody);
            // jsonObject is kept outside the try block because the second phase reads its tread
            // object after the network phase has succeeded.
            jsonObject = new JSONObject(responseBody);
            if (jsonObject.getInt("code") != 200) {
                return false;
            }
        }catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "YEAR::deleteSections，Throwable = " + e);
            return false;
        }
        try {
            Log.i(TAG, "YEAR::deleteSections, auto = "+manual);
            // sync passes 1, so when this method is called from sync it returns true right after
            // the server confirms, without touching the trend table.
            if (manual == 0) {
                // 只保留的干净（部分未删），才需要更新tread
                boolean sectionAllDigestCount = TrendDbHelper.getInstance(context).queryDigestCount() <= 0;
                Log.i(TAG, "YEAR::deleteSections, sectionAllDigestCount = "+sectionAllDigestCount);
                if (sectionAllDigestCount) {// 如果已经删除完了，不要回调报错
                    return true;
                }
                JSONObject tread = jsonObject.getJSONObject("tread");
                Log.i(TAG, "YEAR::deleteSections, tread = "+tread);
                ArrayList<YearData> list = new ArrayList<>();
                YearData data = null;
                // An empty section_end means the day has no section left: only the date is set, so
                // the row is cleared for that day. Otherwise all eleven fields are read. Any
                // missing key throws, and the catch still returns true.
                if (TextUtils.isEmpty(tread.getString("section_end"))) {
                    data = new YearData();
                    data.setDate(tread.getString("date"));
                } else {
                    data = new YearData(tread.getString("date"), tread.getLong("duration"), tread.getString("section_start"), tread.getString("section_end"), tread.getLong("dur_goal"), tread.getInt("useBathroom"), tread.getInt("drinkWater"), tread.getInt("love"), tread.getInt("dream"), tread.getInt("babyCare"), (float)tread.getDouble("section_score"));
                }
                list.add(data);
                // The one-element list replaces that day's trend row. UpdateEvent is posted after
                // the write so the history screen reloads the new value.
                TrendDbHelper.getInstance(context).updateYearData(list);
                EventBus.getDefault().post(new HistoryAllFragment.UpdateEvent());
            }
            return true;
        }catch (Throwable e) {
            // 服务器已确认删除，本地更新失败时仍返回 true
            e.printStackTrace();
            Log.w(TAG, "YEAR::deleteSections，Throwable = " + e);
            return true;
        }
    }

    /**
     * 插入sections
     * @param context
     * @param sectionModels
     * @return
     */
    public static List<Long> insertSections(Context context, List<ContentValues> sectionModels) {
        // Turns each ContentValues built by loadSections or loadSectionsForCalendar into local
        // rows. It decompresses content_file into samples, inserts each sample, then the section
        // row, its notes and its noise records, and returns the ids of the sections that got all
        // the way through. A failure is reported to Crashlytics and skips the rest of that
        // section, but rows already written stay. The maps passed in are changed: sample ids and
        // base_db are added and content_file is removed.
        List<Long> sectionList = new ArrayList<Long>();
        // One generator is shared by the whole batch, so all replacement ids in this call come
        // from the same sequence.
        SnowflakeIdWorker idWorker = new SnowflakeIdWorker(0L, 0L);
        for (int i = 0; sectionModels != null && i < sectionModels.size(); i++) {
            try {
                ContentValues sectionModelValues = sectionModels.get(i);
                String contentFile = sectionModelValues.getAsString("content_file");
                contentFile = CompressUtil.decompressString(contentFile);
                JSONObject json = new JSONObject(contentFile);
                JSONArray sampleValues = (JSONArray)json.get("result");
                Log.i(TAG, "insertSections，sampleValues = " + sampleValues);
                SampleDbHelper sampleDb = SampleDbHelper.getInstance(context);
                Mp3DbHelper mp3Db = Mp3DbHelper.get(context);

                // A missing or unreadable app_vcode gives -1, which is below the threshold, so
                // sections with no version also get a new id. For example, app_vcode 20200101 or
                // -1 makes nextId() replace the server's section_id. For such sections the local
                // id then differs from the server's id, while the dates stay the same.
                long vcode = safeGetAppVcode(sectionModelValues, -1L);
                // getAsLong returns null when the key is absent, and unboxing that into long
                // throws. The outer catch then skips this section.
                long sectionID = sectionModelValues.getAsLong("section_id");
                if (vcode<20201028L) {// 若为低版本，需要修改ID
                    sectionID = idWorker.nextId();
                }
                for (int j = 0; j < sampleValues.length(); j++) {
                    JSONObject sample = (JSONObject)sampleValues.get(j);
                    float min = (float)sample.getDouble("min");
                    float max = (float)sample.getDouble("max");
                    float avg = (float)sample.getDouble("avg");
                    long count = sample.getLong("count");
                    long date = sample.getLong("date");
                    long duration = sample.getLong("duration");
                    int channel = (int)sample.getLong("channel");
                    float baseDb = (float)sample.getDouble("base_db");

                    // The three acc_max fields are optional in the payload. An absent field is
                    // stored as -1f instead of failing the sample.
                    float accMaxDx = sample.has("acc_max_dx") ? (float)sample.getDouble("acc_max_dx") : -1f;
                    float accMaxDy = sample.has("acc_max_dy") ? (float)sample.getDouble("acc_max_dy") : -1f;
                    float accMaxDz = sample.has("acc_max_dz") ? (float)sample.getDouble("acc_max_dz") : -1f;
                    long sampleID = sampleDb.insertSample(sectionID, min, max, avg, count, date, duration, channel, baseDb, accMaxDx, accMaxDy, accMaxDz);
                    // A sample whose insert returns -1 is left out. If that sample is the first or
                    // last one, its start or end id is never put. The getAsLong unboxing below
                    // then throws, so the section is skipped while its other samples are already
                    // stored. The same happens when result is an empty array.
                    if(sampleID == -1){
                        continue;
                    }
                    if(j == 0){
                        sectionModelValues.put("sample_start_id", sampleID);
                    }
                    // Only the last sample sets the end id and base_db. Removing content_file here
                    // drops the compressed payload from the map once it has been used.
                    if(j == sampleValues.length() - 1) {
                        sectionModelValues.put("sample_end_id", sampleID);
                        sectionModelValues.put("base_db", baseDb);
                        sectionModelValues.remove("content_file");
                    }
                }
                long sectionStartTime = sectionModelValues.getAsLong("section_start_date");
                long sampleStartID = sectionModelValues.getAsLong("sample_start_id");
                String factors = null;
                if (sectionModelValues.containsKey("section_factors")) {
                    factors = sectionModelValues.getAsString("section_factors");
                }
                String factorsCustom = null;
                if (sectionModelValues.containsKey("section_custom_factors")) {
                    factorsCustom = sectionModelValues.getAsString("section_custom_factors");
                }
                Log.i(TAG, "insertSections, customFactors = " + factorsCustom);
                // loadSections stores section_ratings as a String. getAsLong parses a numeric
                // string and returns null for anything else, and unboxing null throws.
                long ratings = sectionModelValues.getAsLong("section_ratings");
                // A missing, unparsable, zero or negative dur_goal becomes 60*60*1000*8 =
                // 28,800,000.
                long goal = safeGetData(sectionModelValues, "dur_goal", 60 * 60 * 1000 * 8);
                long durFallSleep;
                // loadSections has already filled this key with -1 when absent. The try covers
                // maps where the key is missing altogether, since unboxing null then throws and
                // the value falls back to -1.
                try {
                    durFallSleep = sectionModelValues.getAsLong("dur_fall_sleep");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "dur_fall_sleep: " + e);
                    durFallSleep = -1;
                }
                Log.e(TAG, "dur_fall_sleep: " + durFallSleep);

                long sectionEndTime = sectionModelValues.getAsLong("section_end_date");
                long sampleEndID = sectionModelValues.getAsLong("sample_end_id");
                float baseDb = sectionModelValues.getAsFloat("base_db");

                // section_score holds a Double, which is -1.0 when the server sent none. It is
                // narrowed to float for the insert.
                float newScore = sectionModelValues.getAsDouble("section_score").floatValue();
                Log.i(TAG, "insertSections, newScore / appVcode / = " + newScore + " / " + vcode);
                int sectionSource = 2;
                // The section row is written only after the sample loop, because it needs the
                // first and last sample ids. The rows must share sectionID so samples, notes and
                // recordings stay linked to it.
                sampleDb.insertSectionFull(sectionID, sampleStartID, sampleEndID, sectionStartTime, sectionEndTime, -1, factors, factorsCustom, ratings, -1, newScore, vcode, goal, durFallSleep, sectionSource);
                insertSectionNotes(context, sectionModelValues, sectionID);

                // noise holds the JSON array text stored by the loaders. A missing field in any
                // entry throws, which stops the remaining recordings and keeps this section out of
                // the returned list, although its section row is already stored.
                JSONArray noise = new JSONArray(sectionModelValues.getAsString("noise"));
                for (int j = 0; j < noise.length(); j++) {
                    JSONObject noiseModel = (JSONObject)noise.get(j);
                    String fileName = noiseModel.getString("file_name");
                    long createTime = noiseModel.getLong("create_date");
                    long duration = noiseModel.getLong("total_dur");
                    long avgDb = noiseModel.getLong("avg_db");
                    long fileSize = noiseModel.getLong("file_size");
                    String filtUrl = noiseModel.getString("file_url");

                    mp3Db.insertMp3(sectionID, fileName, fileSize, createTime, duration, avgDb, filtUrl, -1L, false);
                }
                // Reached only when every step above succeeded for this map.
                sectionList.add(sectionID);
            } catch (Throwable throwable) {
                Log.d(TAG, "insertSections, Throwable = " + throwable);
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        }
        return sectionList;
    }

    /**
     * Fetches the dates that have server data for the calendar. Each date string in data is parsed
     * with DateUtil.DATE_PATTERN into milliseconds. Any failure returns what was collected so far,
     * so an error halfway through the array yields a partial list, and a failed request yields an
     * empty one.
     */
    public static List<Long> loadCalendarDigest(Context context, String token) {
        List<Long> res = new ArrayList<>();
        try {
            String api = "https://api.example/basis/calendar_digest";
            Log.i(TAG, "loadCalendarDigest, api = " + api);
            JSONObject json = new JSONObject();
            json.put("aid", AidUtil.getAid(context));
            Log.i(TAG, "loadCalendarDigest，post = " + json);

            Request.Builder request = new Request.Builder();
            // token
            request.addHeader("token", token);
            RequestBody body = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, json.toString());
            request.post(body);
            request.url(api);

            Request build = request.build();
            Response response = HttpClientUtil.buildClient(5, TimeUnit.SECONDS).newCall(build).execute();
            Log.i(TAG, "loadCalendarDigest，response = " + response);
            if (response.code() == 200) {
                String responseBody = response.body().string().trim();
                Log.i(TAG, "loadCalendarDigest，body = " + responseBody);
                JSONObject jsonObject = new JSONObject(responseBody);
                // The code is compared as text. org.json's getString turns a numeric 200 into
                // "200", so numeric and string codes both match.
                String code = jsonObject.getString("code");
                if (code.equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int idx = 0; idx < jsonArray.length(); idx++) {
                        JSONObject item = (JSONObject)jsonArray.get(idx);
                        String dateString = item.getString("date");
                        long date = DateUtil.parseMillis(dateString, DateUtil.DATE_PATTERN);
                        res.add(date);
                    }
                }
            }
            response.close();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "loadCalendarDigest，Throwable = " + e);
        }
        Log.i(TAG, "loadCalendarDigest，res = " + res);
        return res;
    }

    /**
     * 获取所有digest
     *
     * @param context
     * @return
     */
    public static List<Digest> loadDigest(Context context, String token) {
        // Fetches the server's digest list: one Digest per data entry, with section_id stored in
        // sectionEndId and both dates copied. appVersionCode is not set here and stays 0. A
        // missing field in one entry throws, which ends the loop and returns the digests built
        // before it.
        List<Digest> digests = new ArrayList<>();
        try {
            String api = "https://api.example/basis/digest";
            Log.i(TAG, "loadDigest, api = " + api);
            JSONObject json = new JSONObject();
            json.put("aid", AidUtil.getAid(context));
            Log.i(TAG, "loadDigest，post = " + json);

            Request.Builder request = new Request.Builder();
            // token
            request.addHeader("token", token);
            RequestBody body = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, json.toString());
            request.post(body);
            request.url(api);

            Request build = request.build();
            Response response = HttpClientUtil.buildClient(5, TimeUnit.SECONDS).newCall(build).execute();
            Log.i(TAG, "loadDigest，response = " + response);
            if (response.code() == 200) {
                String responseBody = response.body().string().trim();
                Log.i(TAG, "loadDigest，body = " + responseBody);
                JSONObject jsonObject = new JSONObject(responseBody);
                String code = jsonObject.getString("code");
                if (code.equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = (JSONObject)jsonArray.get(i);
                        Digest digest = new Digest();
                        digest.sectionEndId = (item.getLong("section_id"));
                        digest.sectionStartDate = (item.getLong("section_start_date"));
                        digest.sectionEndDate = (item.getLong("section_end_date"));
                        digests.add(digest);
                    }
                }
            }
            response.close();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "loadDigest，Throwable = " + e);
        }
        Log.i(TAG, "loadDigest，res = " + digests);
        return digests;
    }

    /**
     * 加载sections
     *
     * @param context
     * @return
     */
    public static List<ContentValues> loadSections(Context context, String token, JSONArray digestArray) {
        // Fetches the full sections named in digestArray. A null or empty array returns an empty
        // list without any request. Each entry is flattened into a ContentValues under the keys
        // insertSections reads, with defaults for the optional fields. content_file is kept
        // compressed and noise is kept as JSON text. Errors go to Crashlytics, and entries built
        // before the failure are kept.
        List<ContentValues> res = new ArrayList<>();
        try {
            if (digestArray != null && digestArray.length() > 0) {
                String api = "https://api.example/basis/fetch_sections";
                Log.i(TAG, "loadSections, api = " + api);
                JSONObject json = new JSONObject();
                json.put("aid", AidUtil.getAid(context));
                json.put("sections", digestArray);
                Log.i(TAG, "loadSections，post = " + json);

                Request.Builder request = new Request.Builder();
                // token
                request.addHeader("token", token);
                RequestBody body = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, json.toString());
                request.post(body);
                request.url(api);

                Request build = request.build();
                Response response = HttpClientUtil.buildClient(5, TimeUnit.SECONDS).newCall(build).execute();
                Log.i(TAG, "loadSections，response = " + response);
                if (response.code() == 200) {
                    String responseBody = response.body().string().trim();
                    Log.i(TAG, "loadSections，body = " + responseBody);
                    JSONObject jsonObject = new JSONObject(responseBody);
                    String code = jsonObject.getString("code");
                    if (code.equals("200")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        Log.i(TAG, "loadSections，jsonArray length = " + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = (JSONObject)jsonArray.get(i);
                            Log.i(TAG, "loadSections，jsonObject = " + item);
                            ContentValues sectionModel = new ContentValues();
                            sectionModel.put("section_id", item.getLong("section_id"));
                            sectionModel.put("section_start_date", item.getLong("section_start_date"));
                            sectionModel.put("section_end_date", item.getLong("section_end_date"));
                            sectionModel.put("section_factors", item.getString("section_factors"));
                            Log.i(TAG, "loadSections, has section_custom_factors = " + item.has("section_custom_factors"));
                            // section_custom_factors is put only when present, which is why
                            // insertSections checks containsKey before reading it.
                            if (item.has("section_custom_factors")) {
                                sectionModel.put("section_custom_factors", item.getString("section_custom_factors"));
                            }
                            // Stored as a string. insertSections later reads it through getAsLong,
                            // which parses it back.
                            sectionModel.put("section_ratings", item.getString("section_ratings"));
                            sectionModel.put("section_db_ver", item.getLong("section_db_ver"));
                            // A missing score is stored as -1.0, and a missing app_vcode as -1,
                            // which sends the section down the new-id path in insertSections.
                            sectionModel.put("section_score", safeGetSectionScore(item, -1.0));
                            sectionModel.put("app_vcode", safeGetAppVcode(item, -1L));
                            putSectionNotes(item, sectionModel);
                            // Zero or negative values count as missing: dur_goal falls back to
                            // 28,800,000 and dur_fall_sleep to -1.
                            sectionModel.put("dur_goal", safeGetData(item, "dur_goal", 60 * 60 * 1000 * 8));
                            sectionModel.put("dur_fall_sleep", safeGetData(item, "dur_fall_sleep", -1L));
                            sectionModel.put("content_file", item.getString("content_file"));
                            JSONArray jsonArray1 = item.getJSONArray("noise");
                            sectionModel.put("noise", jsonArray1.toString());
                            res.add(sectionModel);
                        }
                    }
                }
                response.close();
            }
        } catch (Throwable e) {
            Log.w(TAG, "loadSections，Throwable = " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Log.i(TAG, "loadSections，res = " + res);
        return res;
    }

    /**
     * 服务端加载日历sections
     *
     * @param context
     * @return
     */
    public static List<ContentValues> loadSectionsForCalendar(Context context, String token, long date) {
        // Fetches all sections recorded on the day that contains the given milliseconds, formatted
        // with DateUtil.DATE_PATTERN. The mapping is the same as in loadSections. Nothing is
        // written locally here; the caller decides whether to pass the result to insertSections.
        // Failures return an empty or partial list.
        List<ContentValues> res = new ArrayList<>();
        try {
            String api = "https://api.example//basis/calendar_data";
            Log.i(TAG, "loadSectionsForCalendar, api = " + api);
            JSONObject json = new JSONObject();
            json.put("aid", AidUtil.getAid(context));
            json.put("date", DateUtil.format2(new Date(date), DateUtil.DATE_PATTERN));
            Log.i(TAG, "loadSectionsForCalendar，post = " + json);

            Request.Builder request = new Request.Builder();
            // token
            request.addHeader("token", token);
            RequestBody body = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, json.toString());
            request.post(body);
            request.url(api);

            Request build = request.build();
            Response response = HttpClientUtil.buildClient(5, TimeUnit.SECONDS).newCall(build).execute();
            Log.i(TAG, "loadSectionsForCalendar，response = " + response);
            if (response.code() == 200) {
                String responseBody = response.body().string().trim();
                Log.i(TAG, "loadSectionsForCalendar，body = " + responseBody);
                JSONObject jsonObject = new JSONObject(responseBody);
                String code = jsonObject.getString("code");
                if (code.equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = (JSONObject)jsonArray.get(i);
                        ContentValues sectionModel = new ContentValues();
                        sectionModel.put("section_id", item.getLong("section_id"));
                        sectionModel.put("section_start_date", item.getLong("section_start_date"));
                        sectionModel.put("section_end_date", item.getLong("section_end_date"));
                        sectionModel.put("section_factors", item.getString("section_factors"));
                        if (item.has("section_custom_factors")) {
                            sectionModel.put("section_custom_factors", item.getString("section_custom_factors"));
                        }
                        sectionModel.put("section_ratings", item.getString("section_ratings"));
                        sectionModel.put("section_db_ver", item.getLong("section_db_ver"));
                        sectionModel.put("section_score", safeGetSectionScore(item, -1.0));
                        sectionModel.put("app_vcode", safeGetAppVcode(item, -1L));
                        putSectionNotes(item, sectionModel);
                        sectionModel.put("dur_goal", safeGetData(item, "dur_goal", 60 * 60 * 1000 * 8));
                        sectionModel.put("dur_fall_sleep", safeGetData(item, "dur_fall_sleep", -1L));
                        sectionModel.put("content_file", item.getString("content_file"));
                        JSONArray jsonArray1 = item.getJSONArray("noise");
                        sectionModel.put("noise", jsonArray1.toString());
                        res.add(sectionModel);
                    }
                }
            }
            response.close();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "loadSectionsForCalendar，Throwable = " + e);
        }
        Log.i(TAG, "loadSectionsForCalendar，res = " + res);
        return res;
    }

    /**
     * 加载所有的yeardata的数据
     * @param context
     * @param token
     * @return 失败时为 -1
     */
    private static long loadTrendAllData(Context context, String token) {
        // Reloads the whole trend table from the server. The body is parsed with Gson into
        // YearData2. The old rows are cleared only after the response has a 200 code and non-null
        // data, so a failed request leaves the existing rows in place. It returns the id from
        // insertYearData, or -1 when nothing was loaded or anything threw.
        long sectionId =-1;
        try {
            String api = "https://api.example/basis/year_tread";
            Log.i(TAG, "YEAR::loadTrendAllData, api = " + api);
            JSONObject json = new JSONObject();
            json.put("aid", AidUtil.getAid(context));
            Log.i(TAG, "YEAR::loadTrendAllData, post = " + json);

            Request.Builder request = new Request.Builder();
            // token
            request.addHeader("token", token);
            RequestBody body = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, json.toString());
            request.post(body);
            request.url(api);

            Request build = request.build();
            Response response = HttpClientUtil.buildClient(5, TimeUnit.SECONDS).newCall(build).execute();
            Log.i(TAG, "YEAR::loadTrendAllData, response = " + response);
            if (response.code() == 200) {
                String responseBody = response.body().string().trim();
                Log.i(TAG, "YEAR::loadTrendAllData, body = " + responseBody);
                YearData2 tread = new Gson().fromJson(responseBody, YearData2.class);

                if (tread != null && tread.getCode() == 200 && tread.getData() != null) {
                    // 清空之前的数据
                    TrendDbHelper.getInstance(context).clearSectionAll();
                    sectionId = TrendDbHelper.getInstance(context).insertYearData(tread.getData());
                }
            }
            response.close();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "YEAR::loadTrendAllData，Throwable = " + e);
        }
        return sectionId;
    }

    /**
     * 合并
     *
     * @param context
     * @param digestsNet
     */
    public static boolean merge(Context context, String token, List<Digest> digestsNet, List<Digest> digestsLocal) {
        // Works out which server sections are missing locally, fetches them and stores them.
        // digestsNet is changed in place: it is cut to at most 30 entries and every entry that
        // matches a local digest is removed. It returns true when the server sent back at least
        // one section, whatever insertSections manages to store. When nothing is left to fetch,
        // loadSections sends no request and the result is false.
        Log.i(TAG, "merge，digests = " + digestsNet);
        Log.i(TAG, "merge，sections = " + digestsLocal);
        boolean res = false;
        if (digestsNet != null) {
            try {
                // 最多保留30个
                while (digestsNet.size() > 30) {
                    digestsNet.remove(0);
                }

                Log.i(TAG, "merge，digests.size = " + digestsNet.size());

                // 删除已有的
                for (int i = digestsNet.size() - 1; i >= 0; i--) {
                    Digest digest = digestsNet.get(i);
                    for (int j = digestsLocal.size() - 1; j >= 0; j--) {
                        Digest section = digestsLocal.get(j);
                        if (digest.sectionStartDate == section.sectionStartDate && digest.sectionEndDate == section.sectionEndDate) {
                            // 已有的
                            digestsNet.remove(digest);
                            break;
                        }
                    }
                }
                Log.i(TAG, "merge，digests = " + digestsNet);
            } catch (Throwable e) {
                Log.i(TAG, "merge，Throwable = " + e);
                e.printStackTrace();
            }
            JSONArray jsonArray = new JSONArray();
            try {
                // section_id，section_start_date，section_end_date
                for (int i = digestsNet.size() - 1; i >= 0; i--) {
                    try {
                        Digest digest = digestsNet.get(i);
                        JSONObject item = new JSONObject();
                        item.put("section_id", digest.sectionEndId);
                        item.put("section_start_date", digest.sectionStartDate);
                        item.put("section_end_date", digest.sectionEndDate);
                        jsonArray.put(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "merge，jsonArray = " + jsonArray);
            } catch (Throwable e) {
                Log.i(TAG, "merge，Throwable = " + e);
                e.printStackTrace();
            }

            Log.e("SYNC_SECTION", "merge 合并摘要 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            // 从服务器加载
            List<ContentValues> list = loadSections(context, token, jsonArray);

            Log.e("SYNC_SECTION", "merge 从服务器拉取数据 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            // An empty result, whether nothing was missing or the request failed, leaves res false
            // and sync posts no completion events.
            if (list != null && list.size() > 0) {
                // 插入数据库
                insertSections(context, list);
                Log.e("SYNC_SECTION", "merge 将数据插入本地数据库 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());
                res = true;
            }
        }
        Log.i(TAG, "merge，res = " + res);
        return res;
    }

    /**
     * 按id上传未上传过服务器的sections到服务器
     *
     * @param context
     * @param sectionIdList
     */
    private static void pushSections(Context context, List<Digest> sectionIdList) {
        // Uploads local sections not yet sent, looking each one up by sectionEndId. A section
        // found locally and pushed is then marked through updateRatings with 1, and a failed mark
        // is reported to Crashlytics. Digests with no local record are skipped. Nothing here
        // catches exceptions, so one thrown by these calls ends the loop and propagates to sync.
        for (int i = 0; sectionIdList != null && i < sectionIdList.size(); i++) {
            Digest digest = sectionIdList.get(i);
            Log.i(TAG, "SCORE::pushSections, digest = " + digest.sectionEndId);
            RecordFragment.RecordData SectionModel = SampleDbHelper.getInstance(context).querySection(digest.sectionEndId);
            if (SectionModel != null) {
                boolean pushed = ApiHelper.pushSectionModelsAuto(context, SectionModel, -1L, -1L, 1);
                if (pushed) {
                    Log.i(TAG, "pushSections, pushed = " + pushed);
                    boolean updatePushed = SleepRepositoryFactory.getInstance().updateRatings(digest.sectionEndId, 1);
                    if (!updatePushed) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("SyncDbHelper updatePushed result is " + updatePushed));
                    }
                }
            }
        }
    }

    /**
     * getAsLong returns null for an absent or unparsable value, and unboxing it throws. That case
     * is logged and returns defaultValue.
     */
    private static long safeGetAppVcode(ContentValues sectionModelValues, long defaultValue) {
        long vcode = defaultValue;
        try {
            vcode = sectionModelValues.getAsLong("app_vcode");
        } catch (Throwable throwable) {
            LogUtil.logInfo(TAG, "safeGetAppVcode, Throwable = " + throwable);
        }
        return vcode;
    }

    /**
     * 安全的获取app版本号
     *
     * @param item
     * @return
     */
    private static long safeGetAppVcode(JSONObject item, long defaultValue) {
        // Returns defaultValue when app_vcode is absent or cannot be read as a long.
        long res = defaultValue;
        try {
            res = item.getLong("app_vcode");
        } catch (Throwable throwable) {
            LogUtil.logInfo(TAG, "safeGetAppVcode, Throwable = " + throwable);
        }
        return res;
    }

    /**
     * Only a positive value counts. Absent, unparsable, zero or negative values all give
     * defaultValue. For example, dur_goal = 0 with a default of 28,800,000 returns 28,800,000.
     */
    private static long safeGetData(ContentValues sectionModelValues, String key, long defaultValue) {
        try {
            long value = sectionModelValues.getAsLong(key);
            if (value > 0) {
                return value;
            }
        } catch (Throwable throwable) {
            LogUtil.logInfo(TAG, "safeGetData, Throwable = " + throwable);
        }
        return defaultValue;
    }

    /**
     * Same rule for JSON input: only a positive long is returned, and absent, non-numeric, zero or
     * negative values give defaultValue.
     */
    public static long safeGetData(JSONObject item, String key, long defaultValue) {
        try {
            long value = item.getLong(key);
            if (value > 0) {
                return value;
            }
        } catch (Throwable throwable) {
            LogUtil.logInfo(TAG, "safeGetData, Throwable = " + throwable);
        }
        return defaultValue;
    }

    // section_score
    private static double safeGetSectionScore(JSONObject item, double defaultValue) {
        // Unlike safeGetData, any readable number is accepted here, including 0 and negatives.
        // Only a missing or non-numeric score gives defaultValue.
        double res = defaultValue;
        try {
            res = item.getDouble("section_score");
        } catch (Throwable throwable) {
            LogUtil.logInfo(TAG, "safeGetSectionScore, Throwable = " + throwable);
        }
        return res;
    }

    /**
     * Saves the section's notes under its local id: note_other as plain text, and note as a JSON
     * array of id/cnt pairs, each stored as an action count. Any failure stops the remaining notes
     * silently, keeps whatever was already saved, and does not affect the section insert.
     */
    private static void insertSectionNotes(Context context, ContentValues sectionModelValues, long sectionId) {
        try {
            if (sectionModelValues.containsKey("note_other")) {
                String noteOther = sectionModelValues.getAsString("note_other");
                NoteDbHelper.getInstance(context).saveText(sectionId, noteOther);
            }
            if (sectionModelValues.containsKey("note")) {
                String note = sectionModelValues.getAsString("note");
                JSONArray jsonArray = new JSONArray(note);
                for (int yy = 0; yy < jsonArray.length(); yy++) {
                    JSONObject json = (JSONObject)jsonArray.get(yy);
                    int id = json.getInt("id");
                    int cnt = json.getInt("cnt");
                    NoteDbHelper.getInstance(context).saveActionCount(sectionId, id, cnt);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Copies note and note_other through as raw strings. Parsing is left to insertSectionNotes,
     * and a failure here only leaves the notes out.
     */
    private static void putSectionNotes(JSONObject item, ContentValues sectionModel) {
        try {
            if (item.has("note")) {
                sectionModel.put("note", item.getString("note"));
            }
            if (item.has("note_other")) {
                sectionModel.put("note_other", item.getString("note_other"));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void publishCalendarDigest(Context context, String token) {
        // A null token returns without fetching or posting anything. Otherwise DigestListEvent is
        // always posted, with an empty list if the request failed.
        if(token == null) {
            return;
        }

        Log.e("dev", "loadCalendarDigest");
        List<Long> calendarDigest = SyncHelper.loadCalendarDigest(context, token);
        EventBus.getDefault().post(new RecordFragment.DigestListEvent(calendarDigest));
    }

    /**
     * 同步数据
     */
    public static void sync(Context context, String token) {
        // Runs blocking requests one after another, so it is meant for a background thread. A call
        // made while a sync is already running only posts UpdateEvent, so its caller still gets a
        // refresh, and then returns.
        Log.i(TAG, "sync, sIsSyncing = " + sIsSyncing);
        if (sIsSyncing) {
            EventBus.getDefault().post(new HistoryAllFragment.UpdateEvent());
            return;
        }
        // The flag is set before the try so the finally block always pairs with it.
        sIsSyncing = true;

        try {
            Log.e("SYNC_SECTION", "syncThread: 开始同步数据 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            // 1. 删除已删除的
            Log.i(TAG, "sync, delete");
            // The digests returned here are sent as deletions. Their ids are marked locally only
            // after the server confirms.
            List<Digest> digests = SleepRepositoryFactory.getInstance().getAllSummaries();

            Log.e("SYNC_SECTION", "syncThread: 查询本地删除未同步数据 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            // manual is 1, so deleteSections skips its local trend update on this path.
            boolean delete = deleteSections(context, digests, 1);

            Log.e("SYNC_SECTION", "syncThread: 上传本地删除未同步数据 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            if (delete) {
                // On a confirmed delete, each digest's id is passed to updateSectionScore with 1.
                // On failure nothing is marked, so the same digests are read again on the next
                // sync.
                for (int i = 0; digests != null && i < digests.size(); i++) {
                    long sectionEndId = digests.get(i).sectionEndId;
                    long sectionStartDate = digests.get(i).sectionStartDate;
                    long sectionEndDate = digests.get(i).sectionEndDate;
                    SleepRepositoryFactory.getInstance().updateSectionScore(sectionEndId, 1);
                }
            }

            Log.e("SYNC_SECTION", "syncThread: 同步本地删除未同步数据 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            // 2. 推送本地有但服务器没有的数据到服务器
            Log.i(TAG, "sync, push");
            // Pending sections are pushed before the trend and digest loads, so a later server
            // digest list already includes them and merge does not fetch them back.
            List<Digest> sectionsLocal = SleepRepositoryFactory.getInstance().getPendingSummaries();

            Log.e("SYNC_SECTION", "syncThread: 查询本地未上传数据 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            pushSections(context, sectionsLocal);

            Log.e("SYNC_SECTION", "syncThread: 上传本地未上传数据 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            // 加载结果，刷新主页
            long sectionId = loadTrendAllData(context, token);
            // 加载结果不为-1时，表示加载完成
            if (sectionId != -1) {
                EventBus.getDefault().post(new HistoryAllFragment.UpdateEvent());
            }

            // 加载日历数据
            SyncHelper.publishCalendarDigest(context, token);

            Log.e("SYNC_SECTION", "syncThread: 同步日历数据 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            // 3. 从后台拉取后台有本地没有的数据，插入到本地
            Log.i(TAG, "sync, merge");
            // An empty list, whether from no data or a failed request, skips the merge step.
            List<Digest> digestsNet = loadDigest(context, token);

            Log.e("SYNC_SECTION", "syncThread: 加载服务器摘要 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

            LogUtils.d("net digests -- " + digestsNet);
            if (digestsNet != null && digestsNet.size() > 0) {

                // 获取本地的所有数据
                List<Digest> digestsLocal = SampleDbHelper.getInstance(context).querySectionDigests();

                Log.e("SYNC_SECTION", "syncThread: 加载本地摘要 " + SleepFragment.fullDateTimeFormat.format(System.currentTimeMillis()) + "   " + System.currentTimeMillis());

                LogUtils.d("local digests -- " + digestsLocal);
                // A null local list skips merge, which would otherwise throw inside its first
                // loop.
                if (digestsLocal != null) {
                    boolean merge = merge(context, token, digestsNet, digestsLocal);
                    // The three events are posted only when merge fetched sections, so the screens
                    // reload after the inserts have finished.
                    if (merge) {
                        EventBus.getDefault().post(new RecordFragment.SyncDoneEvent());
                        EventBus.getDefault().post(new RecordsHistoryFragment.EmptyMarker());
                        EventBus.getDefault().post(new HistoryAllFragment.UpdateEvent());
                    }
                }
            }
            Log.i(TAG, "sync, sIsSyncing2 = " + sIsSyncing);
        } finally {
            sIsSyncing = false;
        }
    }

    /**
     * Light summary of a section, used on both sides of the sync. sectionEndId is sent as
     * section_id and used for local lookups; the two dates are what merge compares. appVersionCode
     * is only sent by deleteSections, and loadDigest leaves it at 0.
     */
    public static class Digest {
        public long sectionEndId;
        public long sectionStartDate;
        public long sectionEndDate;
        public int appVersionCode;

        @Override
        public String toString() {
            return "Digest{" +
                    "sectionEndId=" + sectionEndId +
                    ", sectionStartDate=" + sectionStartDate +
                    ", sectionEndDate=" + sectionEndDate +
                    ", appVersionCode=" + appVersionCode +
                    '}';
        }
    }
}
