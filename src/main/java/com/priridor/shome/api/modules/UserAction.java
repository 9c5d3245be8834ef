/*
 * Builds JSON request bodies for account operations (login, logout, registration, activation,
 * profile and password changes, feedback and password retrieval) and hands each body to the
 * inherited sentBefore. Each call passes a path constant and the caller's callback along with the
 * body. Every method is static and follows one pattern: fill a fresh JSONObject, serialise it with
 * toString, and pass it on. If building the object throws JSONException, the trace is printed and
 * sentBefore is never reached. The class keeps no state between calls, so any order a multi-step
 * flow needs is up to the caller.
 */
package com.priridor.shome.api.modules;

import com.priridor.shome.api.ApiAction;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAction extends ApiAction {

    /**
     * Each constant is a path given as the first argument of sentBefore. The prefix groups them:
     * /system for profile changes, /brandphone for activation and /achieve for password retrieval.
     */
    private static final String LOGIN_ACTION = "/login";

    private static final String LOGOUT_ACTION = "/logout";

    private static final String REGISTER_CAPTCHA_ACTION = "/captcha";

    /**
     * Shared by both register overloads; the two bodies differ only in which keys they carry.
     */
    private static final String REGISTER_ACTION = "/register";

    private static final String GET_ACCOUNT_ACTIVATECODE_ACTION = "/brandphone/activate";

    private static final String ACCOUNT_ACTIVATE_ACTION = "/brandphone/checksubmit";

    private static final String NICK_CHANGE_ACTION = "/system/updatenickname";

    private static final String FEEDBACK_ACTION = "/system/feedback";

    private static final String PASSWORD_CHANGE_ACTION = "/system/updateloadpwd";

    private static final String LOOKFOR_PASSWORD_STATE = "/achieve/lookfor";
    
    private static final String RETRIEVE_PASSWORD_PHONE_ACTION = "/achieve/securityphone";
    
    private static final String RETRIEVE_PASSWORD_EMAIL_ACTION = "/achieve/securityemail";
    
    private static final String CHECK_ANSWER_RETRIEVE_PASSWORD_PHONE_ACTION = "/achieve/checkoutanswerphone";
    
    private static final String CHECK_RETRIEVE_PASSWORD_EMAIL_ACTION = "/achieve/checkoutansweremail";
    
    /**
     * Used only by retrievePasswordWithChanged, whose body has no phone or email field.
     */
    private static final String CHANGE_RETRIEVE_PASSWORD_EMAIL_ACTION = "/achieve/updatepwdpe";
    
    /**
     * login
     * @param username
     * @param password
     */
    public static void login(String username, String password, String mac, AcceptorCallback<SimpleData> callback) {
        try {
            // The key names make up the request format. An org.json put with a null value removes
            // the key, so a null mac leaves "mac" out of the body instead of sending null.
            JSONObject message = new JSONObject();
            message.put("username", username);
            message.put("password", password);
            message.put("mac", mac);
            
            sentBefore(LOGIN_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            // On failure the error is only printed and the method returns normally; the callback
            // is never invoked from this path.
            e.printStackTrace();
        }
    }

    /**
     * logout
     * @param callback
     */
    public static void logout(AcceptorCallback<SimpleData> callback) {
        // Logout carries no fields, so the body is the empty object "{}", as in
        // getRegisterCaptcha.
        sentBefore(LOGOUT_ACTION, "{}", callback);
        // close() runs only after sentBefore has returned. Calling it first would run it before
        // the logout request is handed over.
        close();
    }

    /**
     * register
     * @param nickname
     * @param username
     * @param password
     * @param email
     * @param question
     * @param answer
     * @param captcha
     * @param callback
     */
    public static void register(String nickname, String username,
                                String password, String email, String question,
                                String answer, String captcha, 
                                AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject message = new JSONObject();
            // All seven fields are filled. The captcha argument goes out under the key
            // "securitycode", the same key used by the activation and retrieval requests.
            message.put("nickname", nickname);
            message.put("username", username);
            message.put("password", password);
            message.put("email", email);
            message.put("question", question);
            message.put("answer", answer);
            message.put("securitycode", captcha);
            sentBefore(REGISTER_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 注册（不带昵称和验证码）
     * @param username      用户名
     * @param pwd           密码
     * @param email         邮箱
     * @param question      密保问题
     * @param answer        答案
     *
     */

    public static void register(String username,String pwd,String email,String question,
                                String answer,AcceptorCallback<SimpleData> callback){
        try {
            // This overload leaves the "nickname" and "securitycode" keys out entirely rather than
            // sending them empty, and sends pwd under "password".
            JSONObject message = new JSONObject();
            message.put("username",username);
            message.put("password",pwd);
            message.put("email",email);
            message.put("question",question);
            message.put("answer",answer);

            sentBefore(REGISTER_ACTION,message.toString(),callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取注册验证码
     */
    public static void getRegisterCaptcha(AcceptorCallback<SimpleData> callback) {
        sentBefore(REGISTER_CAPTCHA_ACTION, "{}", callback);
    }
    
    /**
     * get account activate
     * @param phone
     * @param username
     * @param callback
     */
    public static void getAccountActivateCode(String phone, String username, AcceptorCallback<SimpleData> callback) {
        try {
            // No field is checked or trimmed here; an empty or malformed phone string is sent
            // exactly as given.
            JSONObject message = new JSONObject();
            message.put("phone", phone);
            message.put("username", username);
            sentBefore(GET_ACCOUNT_ACTIVATECODE_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * account activate
     * @param securitycode
     * @param username
     * @param callback
     */
    public static void accountActivate(String securitycode, String username, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject message = new JSONObject();
            message.put("securitycode", securitycode);
            message.put("username", username);
            sentBefore(ACCOUNT_ACTIVATE_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * change nickname
     * @param username
     * @param nickname
     * @param callback
     */
    public static void nickChanged(String username, String nickname, AcceptorCallback<SimpleData> callback) {
        try {
            // The account is named by the username argument inside the body itself; this class
            // holds no current-user value that could fill it in.
            JSONObject message = new JSONObject();
            message.put("username", username);
            message.put("nickname", nickname);
            sentBefore(NICK_CHANGE_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * The free-text content is put as given alongside the username, so a null content drops the
     * "content" key from the body.
     */
    public static void feedback(String username, String content, AcceptorCallback<SimpleData> callback) {
        try {
            JSONObject message = new JSONObject();
            message.put("username", username);
            message.put("content", content);
            sentBefore(FEEDBACK_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * change password
     * @param username
     * @param oldpassword
     * @param newpassword
     * @param callback
     */
    public static void passwordChanged(String username, String oldpassword, String newpassword, AcceptorCallback<SimpleData> callback) {
        try {
            // Old and new passwords travel under separate keys "oldpassword" and "newpassword". By
            // contrast, retrievePasswordWithChanged sends its new password as plain "password".
            JSONObject message = new JSONObject();
            message.put("username", username);
            message.put("oldpassword", oldpassword);
            message.put("newpassword", newpassword);
            sentBefore(PASSWORD_CHANGE_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * check phone or email state
     * @param username
     * @param callback
     */
    public static void checkPhoneOrEmailState(String username, AcceptorCallback<SimpleData> callback) {
        try {
            // Sends only the username, like the two retrievePasswordWith calls that follow; the
            // three differ only in their path.
            JSONObject js = new JSONObject();
            js.put("username", username);
            sentBefore(LOOKFOR_PASSWORD_STATE, js.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * security retrieve password 
     * @param username
     * @param callback
     */
    public static void retrievePasswordWithPhone(String username, AcceptorCallback<SimpleData> callback) {
    	try {
            JSONObject message = new JSONObject();
            message.put("username", username);
            sentBefore(RETRIEVE_PASSWORD_PHONE_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * security retrieve password
     * @param username
     * @param callback
     */
    public static void retrievePasswordWithEmail(String username, AcceptorCallback<SimpleData> callback) {
    	try {
            JSONObject message = new JSONObject();
            message.put("username", username);
            sentBefore(RETRIEVE_PASSWORD_EMAIL_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * check answer retrieve password
     * @param username
     * @param answer
     * @param callback
     */
    public static void retrievePasswordWithCheckPhone(String username, String question, String answer, String securitycode, AcceptorCallback<SimpleData> callback){
    	 try {
             // The phone check sends the security question and answer text as well as the code.
             // The email check below sends only the username and code.
             JSONObject message = new JSONObject();
             message.put("username", username);
             message.put("question", question);
             message.put("answer", answer);
             message.put("securitycode", securitycode);
             sentBefore(CHECK_ANSWER_RETRIEVE_PASSWORD_PHONE_ACTION, message.toString(), callback);
         } catch (JSONException e) {
             e.printStackTrace();
         }
    }
    
    
    /**
     * check retrieve password with email
     * @param username
     * @param securitycode
     * @param callback
     */
    public static void retrievePasswordWithCheckEmail(String username, String securitycode, AcceptorCallback<SimpleData> callback){
    	try {
            JSONObject message = new JSONObject();
            message.put("username", username);
            message.put("securitycode", securitycode);
            sentBefore(CHECK_RETRIEVE_PASSWORD_EMAIL_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * The code argument is sent under "securitycode", the key the check methods also use, and
     * password goes under plain "password".
     */
    public static void retrievePasswordWithChanged(String code, String username, String password, AcceptorCallback<SimpleData> callback) {
    	try {
            JSONObject message = new JSONObject();
            message.put("securitycode", code);
            message.put("username", username);
            message.put("password", password);
            sentBefore(CHANGE_RETRIEVE_PASSWORD_EMAIL_ACTION, message.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
}
