/*
 * Logs a client in and out of an authentication server in two modes, gateway and portal, chosen by
 * authType, while authEncryptType picks which SRunAuthIntf call carries the credentials. One
 * shared instance is set up through the Set methods: server address and port, client IP and MAC,
 * acid and extra params. Login then stores the credentials, writes the login URL into
 * authServerUrlString and calls the gateway or portal routine. Those routines may force other
 * sessions offline and retry, turn server error keys into messages through the message table, and
 * on success copy the parsed reply fields into SRunOnlineStatus and SRunConfig before calling the
 * result handler. Logout rewrites the same URL field, and in gateway mode it sends the uid saved
 * by the last gateway login.
 */
package com.zenletix.auth;

import com.google.code.microlog4android.Logger;
import com.zenletix.utils.SRunConfig;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SRunAuth {
    /**
     * Created on the first getInstance call; the logger passed on that first call is the one kept,
     * and later arguments are ignored.
     */
    private static SRunAuth __Instance = null;

    String clientIPString;
    String clientLongIPString;
    String clientMacString;
    /**
     * Stays null until SetAuthServer is called, and every Build*Url method and IsOnline call
     * length() on it, so the server must be set before any login, logout or status query.
     */
    String authServerIPAddressString;
    int acid = 0;
    int clientType = SRunConst.ClientTypeAndroid;
    int authType = SRunConst.SRunAuthTypeNotSet;
    int offlineOther = SRunConst.SRunAuthNotOfflineOther;
    int authEncryptType = SRunConst.SRunAuthEncryptSRun;
    boolean WifiRecoverAutoReLogin = false;
    int authServerPort = 0;
    String onlinInfoString = "";
    String accountString = "";
    String passwordString = "";
    /**
     * Shared output of BuildLoginAuthUrl and BuildLogoutAuthUrl. The login and logout routines
     * read this field rather than taking a URL, so the matching Build call has to run first.
     */
    String authServerUrlString = "";
    /**
     * Persists across logins; MD5-CHAP logins append "&chap=1" to it, and the contains check keeps
     * that from being appended more than once.
     */
    String extraAuthParamsString = "";
    /**
     * Filled from the first comma field of a successful gateway login reply and sent back by
     * SRunGWLogout; it is still empty if no gateway login has succeeded.
     */
    String onlineUIDString = "";
    /**
     * Keyed either by a whole server reply or, for the "E" codes, by a 7-character prefix such as
     * "E2531: " (code, colon and space). This is what the prefix lookup after a failed login
     * relies on.
     */
    Map<String, String> SRunAuthErrorMessage = new HashMap<String, String>();

    private Logger logger = null;
    private SRunOnlineStatus authStatus = null;
    private SRunConfig appConfig = null;

    private SRunAuth(){
    };
    /**
     * Fetches the status and config objects once here, so the login routines write results into
     * these same objects.
     */
    private SRunAuth(Logger loggerobject){
        logger = loggerobject;
        authStatus = SRunOnlineStatus.getInstance();
        appConfig = SRunConfig.getInstance();
        InitErrorMessage();
    }

    public static SRunAuth getInstance(Logger loggerobject) {
        if (__Instance == null) {
            __Instance = new SRunAuth(loggerobject);
        }
        return __Instance;
    }

    public void SetAcid(int acid){
        this.acid = acid;
    }
    /**
     * If plaintext encryption is already set, the argument is overridden with the web client type.
     * Together with SetEncryptType, this gives plaintext mode the web type whichever setter is
     * called first.
     */
    public void SetClientType(int ClientType){
        this.clientType = ClientType;
        if(authEncryptType==SRunConst.SRunAuthEncryptPlaintext){
            clientType=SRunConst.ClientTypeWeb;
        }
    }
    public void SetWifiRecoverAutoReLogin(boolean isWifiRecoverAutoReLogin){
        this.WifiRecoverAutoReLogin = isWifiRecoverAutoReLogin;
    }
    public void SetAuthType(int authType){
        this.authType = authType;
    }
    /**
     * Switching to plaintext forces clientType to web. Switching away later leaves clientType as
     * web until SetClientType is called again.
     */
    public void SetEncryptType(int authEncryptType){
        this.authEncryptType = authEncryptType;

        if(authEncryptType==SRunConst.SRunAuthEncryptPlaintext){
            clientType=SRunConst.ClientTypeWeb;
        }


    }

    public void SetClientIP(String ClientIP){
        this.clientIPString = ClientIP;
    }

    public String GetClientIP(){
        return this.clientIPString;
    }

    public void SetClientLongIP(String ClientLongIP){
        this.clientLongIPString = ClientLongIP;
    }
    public void SetClientMac(String ClientMac){
        this.clientMacString = ClientMac;
    }
    public void SetExtraParams(String ExtraParams){
        this.extraAuthParamsString = ExtraParams;
    }
    public void SetAuthServer(String strAuthServer){
        this.authServerIPAddressString = strAuthServer;
    }
    public void SetAuthServerPort(int authServerPort){
        this.authServerPort = authServerPort;
    }

    /**
     * Any value other than SRunAuthOfflineOther resets the flag. The flag decides whether the
     * login routines log out a conflicting session and retry, and it is also passed to the portal
     * login calls.
     */
    public void OfflineOther(int OfflineOther){
        this.offlineOther=SRunConst.SRunAuthNotOfflineOther;
        if(SRunConst.SRunAuthOfflineOther==OfflineOther){
            this.offlineOther=SRunConst.SRunAuthOfflineOther;
        }
    }
    /**
     * BuildForceLogoutUrl returns an empty string when no server address is set or authType is
     * neither gateway nor portal. In that case no request is sent and nothing is logged.
     */
    public void ForceOfflineSelf(){
        String forceLogoutUrl=BuildForceLogoutUrl();
        if(forceLogoutUrl.length()>0){
            String forceLogoutReString=SRunAuthIntf.HttpGet(forceLogoutUrl);
            logger.info("Force Offline Self:"+forceLogoutReString);
        }
    }

    /**
     * Returns the raw reply without parsing or storing it. Login calls this before logging in, and
     * there only the log output is used.
     */
    public String GetOnlineInfo(){
        String urlString = BuildGetOnlineInfoUrl();
        String onlinInfoString = SRunAuthIntf.HttpGet(urlString);
        logger.debug("onlinInfo url:" + urlString);
        logger.info("onlinInfo res:" + onlinInfoString);
        return onlinInfoString;
    }

    /**
     * Treats a reply with a comma after its first character as online. For example "1234,5678"
     * gives true, while "not_online" or ",x" gives false. With no server address it returns false
     * without any request.
     */
    public Boolean IsOnline(){
        Boolean online=false;
        if(this.authServerIPAddressString.length()>0){
            String urlString = BuildGetOnlineInfoUrl();
            String onlinInfoString = SRunAuthIntf.HttpGet(urlString);
            logger.debug("onlinInfo:" + onlinInfoString);
            if (onlinInfoString.indexOf(",")>0){
                online=true;
            }
        }
        return online;
    }

    /**
     * Same comma test applied to a reply the caller already has, such as one from GetOnlineInfo,
     * so no second request is made.
     */
    public Boolean IsOnline(String onlinInfoString){
        Boolean online=false;
        if (onlinInfoString.indexOf(",")>0){
            online=true;
        }
        return online;
    }

    /**
     * Sets only the account, with no request. Portal logout sends accountString, so this lets a
     * session be logged out without a fresh login.
     */
    public void VirtualLogin(String account){
        this.accountString = account;
    }

    /**
     * The credentials are copied into fields because the gateway and portal routines read the
     * fields, not their parameters. A failed login still leaves them stored.
     */
    public String Login(String account,String password,SRunAuthResHandler authResHandler){
        String loginRes="";

        this.accountString = account;
        this.passwordString = password;

        // Fetches the online info before logging in; the reply is discarded here and only shows in
        // the log.
        GetOnlineInfo();

        // Must run before the dispatch below, since both login routines send to
        // authServerUrlString.
        BuildLoginAuthUrl();
        logger.debug("Login:"+authServerUrlString);

        if(SRunConst.SRunAuthTypeGateway==authType){
            loginRes=SRunGWLogin(account,password,authResHandler);
        }
        else if(SRunConst.SRunAuthTypePortal==authType){
            loginRes=SRunIPoELogin(account,password,authResHandler);
        }
        else{
            // An unknown authType returns this message without calling the handler, so the caller
            // gets no success or failure callback.
            logger.error("未实现支持的认证协议:"+String.valueOf(authType));
            loginRes="未实现支持的认证协议";
        }

        return loginRes;
    }

    /**
     * Keys E2807 and E2808 are each put twice; HashMap keeps the later value, so the second
     * message for each is the one shown.
     */
    private void InitErrorMessage(){
        SRunAuthErrorMessage.put("user_tab_error", "认证程序未启动");
        SRunAuthErrorMessage.put("username_error", "用户名错误");
        SRunAuthErrorMessage.put("password_error", "密码错误");
        SRunAuthErrorMessage.put("non_auth_error", "您无须认证可直接上网");
        SRunAuthErrorMessage.put("status_error", "您已欠费，请尽快充值。");
        SRunAuthErrorMessage.put("available_error", "帐号已禁用。");
        SRunAuthErrorMessage.put("sync_error", "正在同步资料，2分钟后再试。");
        SRunAuthErrorMessage.put("delete_error", "您的帐号已经被删除");
        SRunAuthErrorMessage.put("ip_exist_error", "IP已存在，请稍后再试。");
        SRunAuthErrorMessage.put("usernum_error", "在线人数已满，请稍后再试。");
        SRunAuthErrorMessage.put("online_num_error", "帐号的登录人数已满，请远程注销之后再登录。");
        SRunAuthErrorMessage.put("mode_error", "禁止客户端登录，请使用WEB登录。");
        SRunAuthErrorMessage.put("flux_error", "您的流量已用尽。");
        SRunAuthErrorMessage.put("minutes_error", "您的时长已用尽。");
        SRunAuthErrorMessage.put("ip_error", "您的IP地址不合法");
        SRunAuthErrorMessage.put("time_policy_error", "当前时段不允许连接。");
        SRunAuthErrorMessage.put("login_err_no_data", "认证服务器没有响应,请稍候重试。");
        SRunAuthErrorMessage.put("login_err_found_router", "发现你在使用小路由器,请移除小路由器后重试登录。");
        SRunAuthErrorMessage.put("version_error", "登陆失败，客户端程序需要更新！");
        SRunAuthErrorMessage.put("modify_password_error", "您的初始密码不安全，请先到自服务修改密码，然后再来认证！");
        SRunAuthErrorMessage.put("get_challenge_err", "连接认证服务器获取加密密钥失败！");
        SRunAuthErrorMessage.put("get_challenge_socket_err", "无法创建连接认证服务器获取加密密钥");
        SRunAuthErrorMessage.put("get_challenge_bind_err", "无法连接认证服务器获取加密密钥");
        SRunAuthErrorMessage.put("get_challenge_data_format_err", "服务器返回的数据格式无法解析。");
        SRunAuthErrorMessage.put("get_challenge_last_auth_not_over_err", "您的上一次认证还没有完成,请稍候重试。");
        SRunAuthErrorMessage.put("get_challenge_request_data_err", "服务器不能识别客户端发送的请求命令。");
        SRunAuthErrorMessage.put("get_challenge_not_found_err", "您输入的用户名错误，请重新输入。");
        SRunAuthErrorMessage.put("E2611: ", "您当前使用的设备非该账号绑定设备 请绑定或使用绑定的设备登入");
        SRunAuthErrorMessage.put("E2602: ", "您还没有绑定手机号或绑定的非联通手机号码");
        SRunAuthErrorMessage.put("E2601: ", "您使用的不是专用客户端,IPOE-PPPoE混杂模式请联系管理员重新打包客户端程序");
        SRunAuthErrorMessage.put("E2532: ", "您的两次认证的间隔太短,请稍候10秒后再重试登录");
        SRunAuthErrorMessage.put("E2531: ", "帐号不存在或密码错误");
        SRunAuthErrorMessage.put("E2553: ", "帐号或密码错误");
        SRunAuthErrorMessage.put("E2807: ", "后台系统配置错误,请联系管理员检查后台计费策略配置");
        SRunAuthErrorMessage.put("E2808: ", "后台系统配置错误,请联系管理员检查后台控制策略配置");
        SRunAuthErrorMessage.put("E2606: ", "用户被禁用");
        SRunAuthErrorMessage.put("E2613: ", "NAS PORT绑定错误");
        SRunAuthErrorMessage.put("E2614: ", "绑定错误");
        SRunAuthErrorMessage.put("E2616: ", "用户已欠费");
        SRunAuthErrorMessage.put("E2620: ", "已经在线了");
        SRunAuthErrorMessage.put("E2621: ", "已经达到授权人数");
        SRunAuthErrorMessage.put("E2806: ", "找不到符合条件的产品");
        SRunAuthErrorMessage.put("E2807: ", "找不到符合条件的计费策略");
        SRunAuthErrorMessage.put("E2833: ", "IP不在DHCP表中，需要重新拿地址。");
        SRunAuthErrorMessage.put("E2808: ", "找不到符合条件的控制策略");
        SRunAuthErrorMessage.put("E2840: ", "校内地址不允许访问外网。");
        SRunAuthErrorMessage.put("E2843: ", "IP地址不正确!");
        SRunAuthErrorMessage.put("E2842: ", "您的IP地址无需认证即可上网");
        SRunAuthErrorMessage.put("IP has been online, please logout.", "你的设备IP地址已经在线可以直接上网了，请注销后重试登陆！");
        SRunAuthErrorMessage.put("Nas type not found.", "ACID参数错误！请管理员检查默认ACID配置");
    }

    /**
     * Order of steps: send the login, optionally clear a conflicting session and retry once,
     * optionally retry on transient replies, then parse the result and report it to the handler.
     * The return value is the reply after any prefix stripping.
     */
    private String SRunIPoELogin(String account,String password,SRunAuthResHandler authResHandler){
        String loginRes="未实现支持的认证协议";

        //占位的MAC和IP地址按空值提交
        if(clientMacString.equalsIgnoreCase("01:01:01:01:01:01")){
            // The field itself is cleared, not a copy, so later logins and portal logout also send
            // the empty value.
            clientMacString="";
        }
        if(clientIPString.equalsIgnoreCase("0.0.0.0"))
        {
            clientIPString="";
        }

        // If encoding throws, the raw MAC is sent. With gb2312 encoding the colons become %3A, for
        // example "aa:bb" becomes "aa%3Abb".
        String encodeMacString=clientMacString;
        try{
            encodeMacString = URLEncoder.encode(clientMacString, "gb2312");
        }
        catch(Exception e){

        }

        try {
            // SRun and plaintext share one call; plaintext differs only through the web client
            // type forced by the setters.
            if(SRunConst.SRunAuthEncryptSRun==authEncryptType||SRunConst.SRunAuthEncryptPlaintext==authEncryptType){
                loginRes=SRunAuthIntf.SRunIPoELogin(authServerUrlString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersion);
            }
            else if(SRunConst.SRunAuthEncryptXXTEA==authEncryptType){
                loginRes=SRunAuthIntf.SRunIPoELoginV2(authServerUrlString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersionXXTEA);
            }
            else if(SRunConst.SRunAuthEncryptMD5Chap==authEncryptType){

                // Guarded by contains so that the retries below and later logins do not add the
                // flag again to the persistent field.
                if(!extraAuthParamsString.contains("chap=1")){
                    extraAuthParamsString += "&chap=1";
                }
                loginRes=SRunAuthIntf.SRunIPoELoginMD5Chap(authServerUrlString, authServerIPAddressString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersion);
            }
            else{
                logger.error("未实现支持的认证协议:"+String.valueOf(authEncryptType));
            }
        }
        catch (Exception e){
            // On an exception loginRes keeps its initial message, which matches no retry key and
            // falls through to failure handling.
            logger.error("SRunIPoELogin", e.fillInStackTrace());
        }
        logger.info("Login res:"+loginRes);

        // Set by either conflict branch below; at most one extra attempt follows, even if both
        // branches fire.
        boolean bRetryLogin=false;
        // Only when the whole reply is "ip_exist_error", compared without case, and offlineOther
        // is enabled. The session on this IP is logged out, then the code waits 10 s before the
        // retry.
        if(IsNeedForceOfflineHostIPOnlineUser(loginRes)&&SRunConst.SRunAuthOfflineOther==offlineOther){
            ForceOfflineSelf();

            try{
                Thread.sleep(10*1000);
            } catch(Exception e){

            }
            bRetryLogin = true;
        }
        // The reply "online_num_error" with offlineOther enabled sends a force logout with the
        // account and password, then waits 10 s before the retry.
        if(IsNeedForceOfflineOtherOnlineUser(loginRes)&&SRunConst.SRunAuthOfflineOther==offlineOther){
            //强制注销该帐号的其他在线用户
            String forceLogoutUrl=BuildForceLogoutUrl();
            SRunAuthIntf.SRunForceLogout(forceLogoutUrl,accountString,passwordString,SRunConst.ClientAuthProtoVersion);

            try{
                Thread.sleep(10*1000);
            } catch(Exception e){

            }
            bRetryLogin = true;
        }

        // Repeats the same dispatch as the first attempt with the same fields, so the retry
        // differs only in timing.
        if(bRetryLogin){
            try {
                if(SRunConst.SRunAuthEncryptSRun==authEncryptType||SRunConst.SRunAuthEncryptPlaintext==authEncryptType){
                    loginRes=SRunAuthIntf.SRunIPoELogin(authServerUrlString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersion);
                }
                else if(SRunConst.SRunAuthEncryptXXTEA==authEncryptType){
                    loginRes=SRunAuthIntf.SRunIPoELoginV2(authServerUrlString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersionXXTEA);
                }
                else if(SRunConst.SRunAuthEncryptMD5Chap==authEncryptType){
                    if(!extraAuthParamsString.contains("chap=1")){
                        extraAuthParamsString += "&chap=1";
                    }
                    loginRes=SRunAuthIntf.SRunIPoELoginMD5Chap(authServerUrlString, authServerIPAddressString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersion);
                }
                else{
                    logger.error("未实现支持的认证协议:"+String.valueOf(authEncryptType));
                }
            }
            catch (Exception e){
                logger.error("SRunIPoELogin", e.fillInStackTrace());
            }
        }

        // With auto re-login on, this retries while the reply is the "logged out elsewhere"
        // message or "login_err_no_data". The counter goes 0 to 4 with a 1 s pause before each
        // attempt and the loop breaks at 5, so there are at most 5 extra attempts.
        if(WifiRecoverAutoReLogin){
            int nRetryLoginTimes=0;
            while((loginRes.equalsIgnoreCase("您在其他位置的登陆已被注销，如需上网请重新登陆。 ")||loginRes.indexOf("您在其他位置的登陆已被注销，如需上网请重新登陆")>=0)||loginRes.equalsIgnoreCase("login_err_no_data")){
                if(nRetryLoginTimes>=5){
                    break;
                }

                try{
                    Thread.sleep(1*1000);
                } catch(Exception e){

                }

                nRetryLoginTimes+=1;
                try {
                    if(SRunConst.SRunAuthEncryptSRun==authEncryptType||SRunConst.SRunAuthEncryptPlaintext==authEncryptType){
                        loginRes=SRunAuthIntf.SRunIPoELogin(authServerUrlString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersion);
                    }
                    else if(SRunConst.SRunAuthEncryptXXTEA==authEncryptType){
                        loginRes=SRunAuthIntf.SRunIPoELoginV2(authServerUrlString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersionXXTEA);
                    }
                    else if(SRunConst.SRunAuthEncryptMD5Chap==authEncryptType){

                        if(!extraAuthParamsString.contains("chap=1")){
                            extraAuthParamsString += "&chap=1";
                        }
                        loginRes=SRunAuthIntf.SRunIPoELoginMD5Chap(authServerUrlString, authServerIPAddressString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersion);
                    }
                }
                catch (Exception e){
                    logger.error("SRunIPoELogin", e.fillInStackTrace());
                }
            }
        }
        else{
            // Without auto re-login, a "login_err_no_data" reply gets exactly one immediate retry
            // with no pause.
            if (loginRes.equalsIgnoreCase("login_err_no_data")){
                try {
                    if(SRunConst.SRunAuthEncryptSRun==authEncryptType||SRunConst.SRunAuthEncryptPlaintext==authEncryptType){
                        loginRes=SRunAuthIntf.SRunIPoELogin(authServerUrlString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersion);
                    }
                    else if(SRunConst.SRunAuthEncryptXXTEA==authEncryptType){
                        loginRes=SRunAuthIntf.SRunIPoELoginV2(authServerUrlString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersionXXTEA);
                    }
                    else if(SRunConst.SRunAuthEncryptMD5Chap==authEncryptType){
                        if(!extraAuthParamsString.contains("chap=1")){
                            extraAuthParamsString += "&chap=1";
                        }
                        loginRes=SRunAuthIntf.SRunIPoELoginMD5Chap(authServerUrlString, authServerIPAddressString, accountString, passwordString, clientIPString, encodeMacString, extraAuthParamsString, acid, offlineOther, clientType, SRunConst.ClientAuthProtoVersion);
                    }
                }
                catch (Exception e){
                    logger.error("SRunIPoELogin", e.fillInStackTrace());
                }
            }
        }

        // Success is any reply containing "login_ok". Fields are read by comma position only when
        // there are at least 7: 1 is the online IP, 2 the remaining seconds, 4 the balance and 6
        // the next balance day. A non-numeric field 1, 2 or 6 throws NumberFormatException out of
        // Login.
        if(loginRes.indexOf("login_ok")>=0) {
            authStatus.Online(accountString, "", 0);

            String[] arrLoginResStrings=loginRes.split(",");
            if(arrLoginResStrings.length>=7){
                appConfig.ClientOnlineIP=Long.valueOf(arrLoginResStrings[1]);
                appConfig.RemainSeconds=Long.valueOf(arrLoginResStrings[2]);

                authStatus.setClientOnlineIP(Long.valueOf(arrLoginResStrings[1]));
                authStatus.setRemainSeconds(Long.valueOf(arrLoginResStrings[2]));
                // The integer parse fails on a decimal balance such as "12.50". The Double parse
                // below then yields 12. When both parse, the second writes the same value, and
                // when both fail the balance is left unchanged.
                try{
                    appConfig.Balance=Long.valueOf(arrLoginResStrings[4]);
                    authStatus.setBalance(Long.valueOf(arrLoginResStrings[4]));
                }
                catch (Exception e){

                }
                try{
                    appConfig.Balance=Double.valueOf(arrLoginResStrings[4]).longValue();
                    authStatus.setBalance(Double.valueOf(arrLoginResStrings[4]).longValue());
                }
                catch (Exception e){

                }
                appConfig.NextBalanceDay=Long.valueOf(arrLoginResStrings[6]);
                authStatus.setNextBalanceDay(Long.valueOf(arrLoginResStrings[6]));
            }

            // Portal logins report success with an empty uid, unlike gateway logins.
            authResHandler.OnAuthSuccess(SRunConst.SRunAuthActionTypeLogin,"");
        }
        else{
            // Drops the first 12 characters, the length of "login_error#". For example
            // "login_error#E2531: ..." becomes "E2531: ...", which the prefix lookup below can
            // then match.
            if(loginRes.contains("login_error#")){
                loginRes=loginRes.substring(12);
            }
            else if(loginRes.contains("_error#")){
                int index=loginRes.indexOf("_error#");
                loginRes=loginRes.substring(index+7);
            }

            // Exact match first, then the 7-character prefix for E codes. For example "E2553:
            // wrong" misses exactly but matches "E2553: ".
            String strErrorString = SRunAuthErrorMessage.get(loginRes);
            if (strErrorString == null && loginRes.length() >= 7) {
                strErrorString = SRunAuthErrorMessage.get(loginRes.substring(0, 7));
            }

            // A router was detected, so this session is logged out through the force-logout URL
            // before the failure is reported.
            if(loginRes.equals("login_err_found_router")){
                String forceLogoutUrl=BuildForceLogoutUrl();
                //路由不支持，注销自身
                logger.info("ForceLogout : "+forceLogoutUrl);
                String forceLogoutReString=SRunAuthIntf.HttpGet(forceLogoutUrl);
                logger.info("Found router:"+forceLogoutReString);
            }

            // The handler receives the mapped message when there is one, otherwise the stripped
            // reply as it is.
            if(strErrorString!=null){
                authResHandler.OnAuthFailure(SRunConst.SRunAuthActionTypeLogin,strErrorString);
            }
            else{
                authResHandler.OnAuthFailure(SRunConst.SRunAuthActionTypeLogin,loginRes);
            }
        }

        return loginRes;
    }

    /**
     * The MAC is sent raw here and no acid or offlineOther goes into the login call. Only SRun,
     * plaintext and XXTEA have a call; any other encryption type logs the problem and leaves the
     * default message.
     */
    private String SRunGWLogin(String account,String password,SRunAuthResHandler authResHandler){
        String loginRes="未实现支持的认证协议";
        try {
            if(SRunConst.SRunAuthEncryptSRun==authEncryptType||SRunConst.SRunAuthEncryptPlaintext==authEncryptType){
                loginRes=SRunAuthIntf.SRunLogin(authServerUrlString, accountString, passwordString, clientIPString, clientMacString, extraAuthParamsString, clientType, SRunConst.ClientAuthProtoVersion);
            }
            else if(SRunConst.SRunAuthEncryptXXTEA==authEncryptType){
                loginRes=SRunAuthIntf.SRunLoginV2(authServerUrlString, accountString, passwordString, clientIPString, clientMacString, extraAuthParamsString, clientType, SRunConst.ClientAuthProtoVersionXXTEA);
            }
            else{
                logger.error("未实现支持的认证协议:"+String.valueOf(authEncryptType));
            }
        }
        catch (Exception e){
            logger.error("SRunIPoELogin", e.fillInStackTrace());
        }
        logger.info("Login res:"+loginRes);
        // Same conflict handling as the portal routine: a whole-reply match, offlineOther enabled,
        // a 10 s wait and at most one retry.
        boolean bRetryLogin=false;
        if(IsNeedForceOfflineHostIPOnlineUser(loginRes)&&SRunConst.SRunAuthOfflineOther==offlineOther){
            //注销本机IP的在线用户
            ForceOfflineSelf();

            try{
                Thread.sleep(10*1000);
            } catch(Exception e){

            }
            bRetryLogin = true;
        }
        if(IsNeedForceOfflineOtherOnlineUser(loginRes)&&SRunConst.SRunAuthOfflineOther==offlineOther){
            //强制注销该帐号的其他在线用户
            String forceLogoutUrl=BuildForceLogoutUrl();
            SRunAuthIntf.SRunForceLogout(forceLogoutUrl,accountString,passwordString,SRunConst.ClientAuthProtoVersion);

            try{
                Thread.sleep(10*1000);
            } catch(Exception e){

            }
            bRetryLogin = true;
        }
        if(bRetryLogin){
            try {
                if(SRunConst.SRunAuthEncryptSRun==authEncryptType||SRunConst.SRunAuthEncryptPlaintext==authEncryptType){
                    loginRes=SRunAuthIntf.SRunLogin(authServerUrlString, accountString, passwordString, clientIPString, clientMacString, extraAuthParamsString, clientType, SRunConst.ClientAuthProtoVersion);
                }
                else if(SRunConst.SRunAuthEncryptXXTEA==authEncryptType){
                    loginRes=SRunAuthIntf.SRunLoginV2(authServerUrlString, accountString, passwordString, clientIPString, clientMacString, extraAuthParamsString, clientType, SRunConst.ClientAuthProtoVersionXXTEA);
                }
                else{
                    logger.error("未实现支持的认证协议:"+String.valueOf(authEncryptType));
                }
            }
            catch (Exception e){
                logger.error("SRunIPoELogin", e.fillInStackTrace());
            }
        }

        // Success is decided only by having at least 5 comma fields, not by a keyword. For example
        // "uid,ip,bytes,secs,day" succeeds. Non-numeric fields 2 to 4 throw NumberFormatException.
        String[] arrLoginResStrings=loginRes.split(",");
        if(arrLoginResStrings.length>=5) {
            onlineUIDString = arrLoginResStrings[0];
            authStatus.Online(accountString, onlineUIDString, 0);

            //返回格式: uid,在线IP,剩余流量,剩余时长,下次结算日
            authStatus.setClientOnlineIP(SRunAuthIntf.getOnlineIP(arrLoginResStrings[1]));
            authStatus.setRemainBytes(Long.valueOf(arrLoginResStrings[2]));
            authStatus.setRemainSeconds(Long.valueOf(arrLoginResStrings[3]));
            authStatus.setNextBalanceDay(Long.valueOf(arrLoginResStrings[4]));

            appConfig.ClientOnlineIP=SRunAuthIntf.getOnlineIP(arrLoginResStrings[1]);
            appConfig.RemainBytes=Long.valueOf(arrLoginResStrings[2]);
            appConfig.RemainSeconds=Long.valueOf(arrLoginResStrings[3]);
            appConfig.NextBalanceDay=Long.valueOf(arrLoginResStrings[4]);


            authResHandler.OnAuthSuccess(SRunConst.SRunAuthActionTypeLogin,onlineUIDString);
        }
        else{
            // Unlike the portal routine, no "_error#" prefix is stripped before the lookup, so
            // only replies that are bare keys or start with an E code are mapped.
            String strErrorString = SRunAuthErrorMessage.get(loginRes);
            if (strErrorString == null && loginRes.length() >= 7) {
                strErrorString = SRunAuthErrorMessage.get(loginRes.substring(0, 7));
            }

            if (loginRes.equals("login_err_found_router")) {
                String forceLogoutUrl = BuildForceLogoutUrl();
                //路由不支持，注销自身
                logger.info("ForceLogout : " + forceLogoutUrl);
                String forceLogoutReString = SRunAuthIntf.HttpGet(forceLogoutUrl);
                logger.info("Found router:" + forceLogoutReString);
            }

            if(strErrorString!=null){
                authResHandler.OnAuthFailure(SRunConst.SRunAuthActionTypeLogin,strErrorString);
            }
            else{
                authResHandler.OnAuthFailure(SRunConst.SRunAuthActionTypeLogin,loginRes);
            }
        }
        return loginRes;
    }

    /**
     * BuildLogoutAuthUrl rewrites authServerUrlString, which the logout routines read. The local
     * is only logged. Exceptions are logged, and the default message is returned without a handler
     * callback.
     */
    public String Logout(SRunAuthResHandler authResHandler){
        String LoginAuthUrlString=BuildLogoutAuthUrl();
        logger.debug("Logout:"+LoginAuthUrlString);

        String logoutRes="未实现支持的认证协议";
        try{
            if(SRunConst.SRunAuthTypeGateway==authType){
                logoutRes=SRunGWLogout(authResHandler);
            }
            else if(SRunConst.SRunAuthTypePortal==authType){
                logoutRes=SRunIPoELogout(authResHandler);
            }
            else{
                logger.error("未实现支持的认证协议:"+String.valueOf(authType));
            }
        }
        catch (Exception e){
            logger.error("Logout", e.fillInStackTrace());
        }
        return logoutRes;
    }

    /**
     * Sends the account, MAC, client IP and acid. Success is any reply containing "logout_ok". The
     * handler may be null; failure reports an empty message, and the reply appears only in the
     * log.
     */
    private String SRunIPoELogout(SRunAuthResHandler authResHandler){

        String logoutRes=SRunAuthIntf.SRunIPoELogout(authServerUrlString, accountString, clientMacString, clientIPString, acid, clientType, SRunConst.ClientAuthProtoVersion);
        if(logoutRes.indexOf("logout_ok")>=0){
            if (authResHandler != null) {
                authResHandler.OnAuthSuccess(SRunConst.SRunAuthActionTypeLogout, "");
            }
        }
        else{
            logger.info("Logout OnAuthFailure"+logoutRes);
            if (authResHandler != null) {
                authResHandler.OnAuthFailure(SRunConst.SRunAuthActionTypeLogout, "");
            }
        }
        return logoutRes;
    }

    /**
     * Identifies the session by onlineUIDString from the last gateway login, so it sends an empty
     * uid if no gateway login has succeeded.
     */
    private String SRunGWLogout(SRunAuthResHandler authResHandler){
        String logoutRes=SRunAuthIntf.SRunLogout(authServerUrlString, onlineUIDString, clientMacString, clientType, SRunConst.ClientAuthProtoVersion);
        if(logoutRes.indexOf("logout_ok")>=0){
            if (authResHandler != null) {
                authResHandler.OnAuthSuccess(SRunConst.SRunAuthActionTypeLogout, onlineUIDString);
            }
        }
        else{
            if (authResHandler != null) {
                authResHandler.OnAuthFailure(SRunConst.SRunAuthActionTypeLogout, "");
            }
        }
        return logoutRes;
    }

    private String BuildLoginAuthUrl(){
        //gw认证
        //ipoe

        String strAuthServerPort = "";
        if(authServerPort!=0){
            strAuthServerPort = ":" + String.valueOf(authServerPort);
        }

        if(authServerIPAddressString.length()>0){
            if(SRunConst.SRunAuthTypeGateway==authType){
                authServerUrlString = "http://" + authServerIPAddressString + "/cgi-bin/do_login";
            }
            else if(SRunConst.SRunAuthTypePortal==authType){
                authServerUrlString = "http://" + authServerIPAddressString + strAuthServerPort+"/cgi-bin/srun_portal";
            }
            else{
                authServerUrlString = "http://" + authServerIPAddressString + "/cgi-bin/do_login";
            }
        }
        return authServerUrlString;
    }

    /**
     * Portal logout posts to the same srun_portal path as portal login; gateway and unknown types
     * use do_logout without the port.
     */
    private String BuildLogoutAuthUrl(){
        //gw注销
        //ipoe注销

        String strAuthServerPort = "";
        if(authServerPort!=0){
            strAuthServerPort = ":" + String.valueOf(authServerPort);
        }

        if(authServerIPAddressString.length()>0){
            if(SRunConst.SRunAuthTypeGateway==authType){
                authServerUrlString = "http://" + authServerIPAddressString + "/cgi-bin/do_logout";
            }
            else if(SRunConst.SRunAuthTypePortal==authType){
                authServerUrlString = "http://" + authServerIPAddressString + strAuthServerPort+"/cgi-bin/srun_portal";
            }
            else{
                authServerUrlString = "http://" + authServerIPAddressString + "/cgi-bin/do_logout";
            }
        }
        return authServerUrlString;
    }

    /**
     * Returns an empty string for an unknown authType or an empty address. Unlike the login and
     * logout builders, it writes only a local and leaves authServerUrlString unchanged.
     */
    private String BuildForceLogoutUrl(){
        //强制注销
        //ipoe强制下线

        String strAuthServerPort = "";
        if(authServerPort!=0){
            strAuthServerPort = ":" + String.valueOf(authServerPort);
        }
        String urlString="";

        if(authServerIPAddressString.length()>0){
            if(SRunConst.SRunAuthTypeGateway==authType){
                urlString = "http://" + authServerIPAddressString + "/cgi-bin/force_logout";
            }
            else if(SRunConst.SRunAuthTypePortal==authType){
                urlString = "http://" + authServerIPAddressString + strAuthServerPort+"/cgi-bin/srun_portal";
            }
        }

        return urlString;
    }

    private String BuildGetOnlineInfoUrl(){
        //查询在线信息
        //ipoe在线信息

        String strAuthServerPort = "";
        if(authServerPort!=0){
            strAuthServerPort = ":" + String.valueOf(authServerPort);
        }

        String urlString="";

        if(authServerIPAddressString.length()>0){
            if(SRunConst.SRunAuthTypeGateway==authType){
                urlString = "http://" + authServerIPAddressString + "/cgi-bin/keeplive";
            }
            else if(SRunConst.SRunAuthTypePortal==authType){
                urlString = "http://" + authServerIPAddressString + strAuthServerPort+"/cgi-bin/rad_user_info?ip="+clientIPString;
            }
        }

        return urlString;
    }

    /**
     * Matches the whole reply without case, so a reply with any extra text around
     * "online_num_error" does not trigger the force logout.
     */
    private boolean IsNeedForceOfflineOtherOnlineUser(String strErrorString){
        if(strErrorString.equalsIgnoreCase("online_num_error"))
        {
            return true;
        }
        return false;
    }

    /**
     * Whole-reply match on "ip_exist_error", ignoring case; it is used by both login routines to
     * choose logging out this IP's session.
     */
    private boolean IsNeedForceOfflineHostIPOnlineUser(String strErrorString){
        if(strErrorString.equalsIgnoreCase("ip_exist_error"))
        {
            return true;
        }
        return false;
    }
}
