/*
 * Base activity layer that forwards results to Unity through UnityGame.sendCallback under fixed
 * callback names, one helper per event, while subclasses supply init. The instance sendCallback
 * also keeps the last payload sent under the login name; GetLastLoginData returns it until
 * ClearLastLoginData resets it to an empty string.
 */
package my.alvinex.common.base;

import my.alvinex.common.game.UnityGame;

import org.json.JSONObject;

public abstract class BaseMethod extends UnityPlayerActivity{
    private String LastLoginData = "";

    public abstract void init();

    public void sendInitCallback(String param) {
        UnityGame.sendCallback(UnityGame.CALLBACK_INIT, param);
    }

    public void sendLoginCallback(String param) {
        UnityGame.sendCallback(UnityGame.CALLBACK_LOGIN, param);
    }

    public void sendPayCallback(String param) {
        UnityGame.sendCallback(UnityGame.CALLBACK_PAY, param);
    }

    public void sendLogoutCallback(String param) {
        UnityGame.sendCallback(UnityGame.CALLBACK_LOGOUT, param);
    }

    public void sendOpenQuitWndCallback() {
        UnityGame.sendCallback(UnityGame.CALLBACK_OPENQUITWND, null);
    }
    /**
     * Builds a JSON object with userid and Token, plus each optional field that is non-null; for
     * example, passing only type gives three keys. It sends through UnityGame directly rather than
     * through sendCallback, so LastLoginData is not updated. A JSON error is swallowed, and
     * whatever was already put is still sent.
     */
    public void onLoginSuccessCallBack(String userid, String token, String type, String time, String ext, String Code, String sign) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("userid", userid);
            jsObj.put("Token", token);
            // optional fields are only added when present
            if(type !=null){
                jsObj.put("type", type);
            }
            if(time!=null){
                jsObj.put("time", time);
            }
            if(ext!=null){
                jsObj.put("ext", ext);
            }
            if(Code!=null){
                jsObj.put("Code", Code);
            }
            if(sign!=null) {
                jsObj.put("sign", sign);
            }
        }catch (Exception e){

        }
        UnityGame.sendCallback(UnityGame.CALLBACK_LOGIN, jsObj.toString());
    }


    public void sendCallback(String name, String param) {
        UnityGame.sendCallback(name, param);
        if (UnityGame.CALLBACK_LOGIN.equals(name)){
            LastLoginData = param;
        }
    }

     public String GetLastLoginData() {
         return LastLoginData;
     }
    public void ClearLastLoginData(){
        LastLoginData = "";
    }


    public void finishGame() {
        try {
            // finish closes the activity, then System.exit(0) ends the whole process.
            this.finish();
            System.exit(0);
        } catch (Exception e) {
        }
    }
}
