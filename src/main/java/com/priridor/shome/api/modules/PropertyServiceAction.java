/*
 * Builds request bodies for notice, service-center and message calls and hands each one to the
 * inherited sentBefore, together with a path constant and the caller's callback. Each static
 * method fills a fresh JSONObject, serializes it with toString and passes the string on. No state
 * is shared between calls, so they can be made in any order and any number of times.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyServiceAction extends ApiAction {
    /**
     * Path constants, each passed unchanged as the first argument of sentBefore by one method
     * below.
     */
    private final static String FIND_ALL_NOTICES = "/mcenter/notices";
    private final static String FIND_ONE_NOTICE = "/mcenter/info";
    private final static String FIND_ALL_SERVICES =  "/mcenter/servers";
    private final static String FIND_ONE_SERVICE = "/mcenter/mcenter";
    private final static String COMMIT_COMMENT = "/mcenter/leaveMessage";
    /**
     * Sends homeId and key; findAllServices builds the same two-field body and differs only in the
     * path. A null key is dropped from the body, because JSONObject.put removes the mapping when
     * the value is null.
     */
    public static void findAllNotices(int house_id,String key,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("homeId", house_id);
            js.put("key", key);

            sentBefore(FIND_ALL_NOTICES, js.toString(), callback);
        }catch (JSONException e){
            // If building the JSON throws, sentBefore is skipped and the callback is never invoked.
            // The caller gets no signal beyond the printed stack trace.
            e.printStackTrace();
        }

    }
    public static void findOneWithNotice(int id,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("noticeId", id);
            sentBefore(FIND_ONE_NOTICE, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }

    }
    public static void findAllServices(int house_id,String key,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("homeId", house_id);
            js.put("key", key);

            sentBefore(FIND_ALL_SERVICES, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }

    }
    /**
     * The shop_id argument goes out under the key mcenterId.
     */
    public static void findOneWithServices(int shop_id,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("mcenterId", shop_id);

            sentBefore(FIND_ONE_SERVICE, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }

    }
    /**
     * shop_id is sent under the key homeId, next to content. A null content leaves only homeId in
     * the body.
     */
    public static void commitComment(int shop_id,String content,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("homeId", shop_id);
            js.put("content", content);

            sentBefore(COMMIT_COMMENT, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
