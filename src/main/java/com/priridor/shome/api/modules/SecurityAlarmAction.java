/*
 * Builds one JSON request per fortify operation and hands it to the inherited sentBefore with a
 * path constant and the caller's callback. The operations cover state and list lookups; creating,
 * renaming, updating and deleting an entry; attaching door and sensor id strings; and managing its
 * time list. The methods are static and share no state, so no call order is required. Many bodies
 * pair homeId with fortifyId, and every time list travels as a nested JSONArray under the key
 * time.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityAlarmAction extends ApiAction {


    /**
     * Endpoint paths; each one is used by exactly one method of this class as the first argument
     * to sentBefore.
     */
    private final static String FORTIFY_STATE = "/fortifytype";
    private final static String LIST_FORTIFY = "/listfortify";
    private final static String UPDATEFORTIFYTIME = "/updatefortifytime";
    private final static String FINDFORTIFYTIMELIST = "/findfortifytimelist";
    private final static String GETLISTSENSORDOOR = "/getlistsensordoor";
    private final static String SETUP_FORTIFY_DEVICE = "/setupFortifydevice";
    private final static String SETUP_FORTIFY = "/setupfortify";
    private final static String ADD_FORTIFY = "/addfortify";
    private final static String UPDATEFORTIFY = "/updatefortify";
    private final static String FINDFORTIFYONE = "/findfortifyone";
    private final static String DELETEFORTIFY = "/deletefortify";
    private final static String FIND_FORTIFY_TIME = "/findfortifytime";
    private final static String ADDFORTIFYTIME="/addfortifytime";
    private final static String UPDATEFORTIFYNAME="/updatefortifyname";
    private final static String DELETEFORTIFYTIME="/deletefortifytime";
    private final static String ADDFORTIFYNAME="/addfortifyname";



    /**
     * Sends only homeId; listFortify builds the identical body and differs only in the path it
     * targets.
     */
    public static void fortifyState(int homeid, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("homeId", homeid);
            sentBefore(FORTIFY_STATE, js.toString(), callback);
        } catch (JSONException e) {
            // A failed put leaves the request unsent and the callback uncalled, so callers waiting on
            // it get no reply.
            e.printStackTrace();
        }
    }

    public static void listFortify(int homeid, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("homeId", homeid);
            sentBefore(LIST_FORTIFY, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both ids are ints, so the body always holds homeId and fortifyId.
     */
    public static void getListSensorDoor(int homeid, int fortifyid, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("homeId", homeid);
            js.put("fortifyId", fortifyid);
            sentBefore(GETLISTSENSORDOOR, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * timeList is embedded as a nested JSON array under time, not as a string, while uids is a
     * single string carried under sensorIdStr. Passing null for name, uids or timeList drops that
     * key, because JSONObject.put removes a mapping whose value is null.
     */
    public static void addFortify(String name, int homeid, String uids, JSONArray timeList, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("name", name);
            js.put("time", timeList);
            js.put("homeId", homeid);
            js.put("sensorIdStr", uids);
            sentBefore(ADD_FORTIFY, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * type decides whether the body names a particular entry: only type 2 adds fortifyId. For
     * example, homeid 5, fortifyid 9, fortifyType 1 and type 2 give a body with homeId 5,
     * fortifyId 9 and fortifyType 1. Type 1 with the same values gives only homeId 5 and
     * fortifyType 1, and fortifyid is ignored.
     */
    public static void setupFortify(int homeid, int fortifyid, int fortifyType, int type, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("homeId", homeid);
            if (type == 2) {
                js.put("fortifyId", fortifyid);
            }
            js.put("fortifyType", fortifyType);
            sentBefore(SETUP_FORTIFY, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This sends the same fields as addFortify plus doorIdStr and fortifyId, and all of them are sent on every
     * call.
     */
    public static void updateFortify(String name, String uids, String doorids, int homeid, int fortifyid, JSONArray timeList, AcceptorCallback<SimpleData> callback) {
        // A null name, uids, doorids or timeList removes that key instead of sending an empty
        // value, so the body can lack some of the listed fields.
        try {
            JSONObject js = new JSONObject();
            js.put("name", name);
            js.put("sensorIdStr", uids);
            js.put("doorIdStr", doorids);
            js.put("homeId", homeid);
            js.put("fortifyId", fortifyid);
            js.put("time", timeList);
            sentBefore(UPDATEFORTIFY, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks up one entry by fortifyId alone, with no homeId.
     */
    public static void findFortifyOne(int fortifyid, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("fortifyId", fortifyid);
            sentBefore(FINDFORTIFYONE, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike findFortifyOne, this sends homeId along with fortifyId.
     */
    public static void deleteFortify(int fortifyid,int homeid,AcceptorCallback<SimpleData> callback){
        try {
            JSONObject js = new JSONObject();
            js.put("fortifyId", fortifyid);
            js.put("homeId", homeid);
            sentBefore(DELETEFORTIFY, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends just name and homeId, without the sensorIdStr and time fields that addFortify carries.
     */
    public static void addFortifyName(String name,int homeid,AcceptorCallback<SimpleData> callback){
        try {
            JSONObject js = new JSONObject();
            js.put("name", name);
            js.put("homeId",homeid);
            sentBefore(ADDFORTIFYNAME, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same body as addFortifyName plus fortifyId, which picks the entry being renamed.
     */
    public static void updateFortifyName(String name,int homeid,int fortifyid,AcceptorCallback<SimpleData> callback){
        try {
            JSONObject js = new JSONObject();
            js.put("name", name);
            js.put("homeId",homeid);
            js.put("fortifyId",fortifyid);
            sentBefore(UPDATEFORTIFYNAME, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends door and sensor id strings together. Passing null for either one leaves its key out
     * rather than sending it empty.
     */
    public static void setupFortifyDevice(int homeid,int fortifyid,String doorids,String sensorids,AcceptorCallback<SimpleData> callback){
        try{
            JSONObject js=new JSONObject();
            js.put("homeId",homeid);
            js.put("fortifyId",fortifyid);
            js.put("doorIdStr",doorids);
            js.put("sensorIdStr",sensorids);
            sentBefore(SETUP_FORTIFY_DEVICE,js.toString(),callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * addFortifyTime and updateFortifyTime build the same three-key body with time, homeId and
     * fortifyId, so only the path distinguishes them.
     */
    public static void addFortifyTime(JSONArray timelist,int homeid,int fortifyid,AcceptorCallback<SimpleData> callback){
        try{
            JSONObject js=new JSONObject();
            js.put("time",timelist);
            js.put("homeId",homeid);
            js.put("fortifyId",fortifyid);
            sentBefore(ADDFORTIFYTIME,js.toString(),callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void updateFortifyTime(JSONArray timelist,int homeId,int fortifyId,AcceptorCallback<SimpleData> callback){
        try{
            JSONObject js=new JSONObject();
            js.put("time",timelist);
            js.put("homeId",homeId);
            js.put("fortifyId",fortifyId);

            sentBefore(UPDATEFORTIFYTIME,js.toString(),callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * fortifyTimeId picks one time entry; homeId and fortifyId are sent alongside it.
     */
    public static void deleteFortifyTime(int fortifytimeid,int homeid,int fortifyid,AcceptorCallback<SimpleData> callback){
        try{
            JSONObject js=new JSONObject();
            js.put("fortifyTimeId",fortifytimeid);
            js.put("homeId",homeid);
            js.put("fortifyId",fortifyid);
            sentBefore(DELETEFORTIFYTIME,js.toString(),callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The id is sent under the key fortitfId, which differs from the fortifyId key the other
     * methods use. findFortifyTimeList sends the same body to another path.
     */
    public static void findFortifyTime(int fortifyid,AcceptorCallback<SimpleData> callback){
        try{
            JSONObject js=new JSONObject();
            js.put("fortitfId",fortifyid);

            sentBefore(FIND_FORTIFY_TIME,js.toString(),callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Same single-key body as findFortifyTime, under the key fortitfId; only the path differs.
     */
    public static void findFortifyTimeList(int fortifyid,AcceptorCallback<SimpleData> callback){
        try{
            JSONObject js =new JSONObject();
            js.put("fortitfId",fortifyid);
            sentBefore(FINDFORTIFYTIMELIST,js.toString(),callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
