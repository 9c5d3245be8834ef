/*
 * Covers smart-home, device, device-type, brand and model, controller and newwind requests. Each
 * method copies its int and String arguments into a new JSONObject under fixed keys and pairs the
 * result with one of the path constants below. Calls share no fields, so their order is up to the
 * caller. Many lookups send a single value under the generic key id, while switch, status and
 * newwind calls use their own keys such as controllerId and newWindId.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method serializes its arguments to JSON and sends them through sentBefore with the caller's
 * callback. A JSONException means nothing is sent and the callback is never called.
 */
public class SmarthomeAction extends ApiAction {
    /**
     * Endpoint paths passed to sentBefore. NEWWIND_STATUS_STRING is shared by newWindStatus and
     * newWindControl; every other constant here is used by exactly one method.
     */
    private final static String FIND_ONE_SMARTHOME_ACTION = "/smartHome/get";
    private final static String DELETE_ONE_SMARTHOME_ACTION = "/smartHome/remove";
    private final static String UPDATE_SMARTHOME_ACTION = "/smartHome/edit";
    private final static String BIND_SMARTHOME_ACTION = "/smartHome/binding";
    private final static String SMARTHOME_SYNC_ACTION = "/smartHome/syn";
    private final static String DEVICE_TYPE_AND_LIST_ACTION = "/deviceType/list";
    private final static String DEVICE_TYPE_LIST_ACTION = "/deviceType/all";
    private final static String DEVICE_SINGLE_ACTION ="/device/get";
    private final static String ADD_DEVICE_ACTION = "/device/add";
    private final static String DELETE_DEVICE_ACTION = "/device/remove";
    private final static String UPDATE_DEVICE_ACTION = "/device/edit";
    private final static String UPDATE_DEVICE_NAME_ACTION = "/device/updatedevicename";

    private final static String BRAND_LIST_ACTION = "/brand/list";
    private final static String MODEL_LIST_ACTION = "/model/list";
    private final static String FIND_ALL_CONTROLLER_ACTION = "/controller/list";
    private final static String FIND_ONE_CONTROLLER_ACTION = "/controller/get";
    private final static String UPDATE_ONE_CONTROLLER_ACTION = "/controller/edit";
    private final static String TEST_CONTROLLER_ACTION = "/controller/testcontroller";
    private final static String OPEN_CONTROLLER = "/controller/switch";
    private final static String CONTROLLER_STAUTS = "/controller/controllerstauts";
    private final static String NEWWIND_OPEN = "/newwind/open";
    private final static String NEWWIND_STATUS_STRING = "/newwind/status";


    /**
     * Sends only the smart-home id under id. The same one-key body is reused by the get, remove,
     * device, brand, model and controller lookups below, so the path is what separates them.
     */
    public static void syncSmarthome(int smarthome_id, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject js = new JSONObject();
            js.put("id", smarthome_id);
            sentBefore(SMARTHOME_SYNC_ACTION, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * homeid is sent under the key id, next to name, code and activateCode. A null string argument
     * drops its key from the body.
     */
    public static void BindSmarthome(int homeid, String name, String code, String activateCode, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject js=new JSONObject();
            js.put("id", homeid);
            js.put("name", name);
            js.put("code", code);
            js.put("activateCode",activateCode);
            sentBefore(BIND_SMARTHOME_ACTION,js.toString(),callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void findOneWithSmarthme(int id, AcceptorCallback<SimpleData> callback) {
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            sentBefore(FIND_ONE_SMARTHOME_ACTION, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void deleteOneWithSmarthome(int id,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            sentBefore(DELETE_ONE_SMARTHOME_ACTION, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends id and name only; updateController builds the same body for the controller path.
     */
    public static void updateSmarthome(int id,String name,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            js.put("name", name);
            sentBefore(UPDATE_SMARTHOME_ACTION, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body matches findOneWithSmarthme exactly; only DEVICE_TYPE_AND_LIST_ACTION makes it a
     * different request.
     */
    public static void findDeviceTypeAndList(int id,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            sentBefore(DEVICE_TYPE_AND_LIST_ACTION, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * There are no arguments to encode, so no put is made and the method needs no try block. The
     * empty JSONObject serializes as {}, and that string is what gets sent.
     */
    public static void findAllDeviceTypes(AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();

        sentBefore(DEVICE_TYPE_LIST_ACTION, js.toString(), callback);
    }

    public static void findOneDevice(int id,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            sentBefore(DEVICE_SINGLE_ACTION, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * All four ids are ints and always present in the body; only name can be left out, by passing
     * null. No id of the device itself is sent, unlike updateDevice.
     */
    public static void addDevice(String name, int device_type_id,int brand_id,int model_id,int controller_id, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("name", name);
            js.put("deviceTypeId", device_type_id);
            js.put("brandId",brand_id);
            js.put("modelId",model_id);
            js.put("controllerId",controller_id);
            sentBefore(ADD_DEVICE_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Same body as addDevice with id added, which picks the device being edited.
     */
    public static void updateDevice(int id,String name,int device_type_id,int brand_id,int model_id,int controller_id,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("id",id);
            js.put("name", name);
            js.put("deviceTypeId", device_type_id);
            js.put("brandId",brand_id);
            js.put("modelId",model_id);
            js.put("controllerId",controller_id);
            sentBefore(UPDATE_DEVICE_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends id, name and type to a separate path, without the brand, model and controller ids that
     * updateDevice includes.
     */
    public static void updateDeviceWithName(int id,String name,int type,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("id",id);
            js.put("name", name);
            js.put("type", type);
            sentBefore(UPDATE_DEVICE_NAME_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Same one-key id body as findOneDevice; only the remove path differs.
     */
    public static void deleteDevice(int id,AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try {
            js.put("id", id);
            sentBefore(DELETE_DEVICE_ACTION, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * deviceTypeId goes out under the plain "id" key. Only the endpoint path distinguishes this call
     * from findAllSerialUids.
     */
    public static void findAllBrands(int deviceTypeId, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("id", deviceTypeId);
            sentBefore(BRAND_LIST_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Same id-only body as findAllBrands, sent to MODEL_LIST_ACTION instead.
     */
    public static void findAllSerialUids(int brandId, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("id", brandId);
            sentBefore(MODEL_LIST_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * smarthome_id is sent under id; the path, not the key, marks what the value refers to.
     */
    public static void findAllControllers(int smarthome_id, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("id", smarthome_id);
            sentBefore(FIND_ALL_CONTROLLER_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    public static void findOneWithController(int id, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("id", id);
            sentBefore(FIND_ONE_CONTROLLER_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    public static void updateController(int id, String name, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("id", id);
            js.put("name", name);
            sentBefore(UPDATE_ONE_CONTROLLER_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * testController and findOneWithController send identical bodies holding only id; only the
     * path differs.
     */
    public static void testController(int id, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("id", id);
            sentBefore(TEST_CONTROLLER_ACTION, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * state is sent unchecked under the key "switch". Any value the int holds reaches the server
     * as is.
     */
    public static void controllerSwitch(int id, int state, AcceptorCallback<SimpleData> callback){
        // The id goes out as controllerId here, instead of the id key used by
        // findOneWithController, updateController and testController.
        JSONObject js = new JSONObject();
        try{
            js.put("controllerId", id);
            js.put("switch", state);
            sentBefore(OPEN_CONTROLLER, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Only the controller id is sent. The state comes back through the callback.
     */
    public static void getControllerState(int id, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("controllerId", id);
            sentBefore(CONTROLLER_STAUTS, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends only newWindId; newWindStatus and newWindControl add further fields alongside the same
     * key.
     */
    public static void newWindOpen(int id, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("newWindId", id);
            sentBefore(NEWWIND_OPEN, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends newWindId and fLevel to the status path. newWindControl posts to the same path with
     * isOpen and fMode added, so the two requests differ only by the keys in their bodies.
     */
    public static void newWindStatus(int id, int flevel, AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("newWindId", id);
            js.put("fLevel", flevel);
            sentBefore(NEWWIND_STATUS_STRING, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Reuses NEWWIND_STATUS_STRING and forwards is_open and fMode unchecked. For example, id 3,
     * flevel 2, is_open 1 and fMode 0 yield a body with newWindId 3, fLevel 2, isOpen 1 and fMode
     * 0.
     */
    public static void newWindControl(int id, int flevel, int is_open, int fMode,  AcceptorCallback<SimpleData> callback){
        JSONObject js = new JSONObject();
        try{
            js.put("newWindId", id);
            js.put("fLevel", flevel);
            js.put("isOpen", is_open);
            js.put("fMode", fMode);
            sentBefore(NEWWIND_STATUS_STRING, js.toString(), callback);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

}
