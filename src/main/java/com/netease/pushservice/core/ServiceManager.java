/*
 * Client-side manager that starts, binds and talks to the push message service through
 * IMessageService, queueing requests until a binding exists. Callers init it first, then call
 * startService; if Utils reports an installed service version it binds at once, otherwise it
 * starts the V1 service and binds when a SERVICE_CONNECT broadcast arrives. Each request
 * (register, bind, cancel, send, report) gets a generated message id and goes through
 * processHandler. That method either calls the service now or parks the call in serviceBindMap or
 * on a broadcast receiver, and registers the caller's handler as a receiver tagged with that id.
 * The ServiceConnection callbacks update the shared service, isServiceLost and serviceVersion
 * state and drain the queued handlers.
 */
package com.netease.pushservice.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.receiver.SystemMessageReceiver;
import com.netease.pushservice.utils.ConfigManager;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceManager {

    private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);

    /**
     * Lazily created by getInstance; every caller shares this one instance and its state.
     */
    private static ServiceManager serviceManager;

    /**
     * Log level handed to the service as the logLevel extra when startService launches it, so it
     * only reaches the service if set before that call.
     */
    private static int level;

    private ConfigManager config;

    /**
     * Set when the binding is dropped by the system or by unboundService; processHandler rebinds
     * only when this is true and no service is held.
     */
    private boolean isServiceLost;

    private boolean isInited;

    /**
     * Version suffix of the service action used by bindService; starts at 1 and is overwritten by
     * hasService and checkService from Utils.getServiceVersion.
     */
    private int serviceVersion = 1;

    private IMessageService service;

    /**
     * Handlers per context that onServiceConnected runs once and then drops, used to replay queued
     * requests after a bind.
     */
    private Map<Context, List<EventHandler>> serviceBindMap;

    /**
     * Handlers per context that onServiceDisconnected runs once and then drops.
     */
    private Map<Context, List<EventHandler>> serviceUnBindMap;

    /**
     * Every receiver registered through generateReceiver, kept per context so removeEventHandler
     * can unregister them.
     */
    private Map<Context, List<SystemMessageReceiver>> receiverMap;

    private ServiceManager() {
        LogUtil.d(LOGTAG, "ServiceManager()...");
        serviceBindMap = new HashMap<Context, List<EventHandler>>();
        serviceUnBindMap = new HashMap<Context, List<EventHandler>>();
        receiverMap = new HashMap<Context, List<SystemMessageReceiver>>();
    }

    public static ServiceManager getInstance() {
        LogUtil.d(LOGTAG, "getInstance()...");
        if (serviceManager == null) {
            serviceManager = new ServiceManager();
        }
        return serviceManager;
    }

    public void init(Context context) {
        LogUtil.d(LOGTAG, "init()...");
        // Must run before startService, getProperty and the processHandler-based requests; those
        // paths check isInited and return early until it is set.
        config = new ConfigManager(context);
        this.isInited = true;
    }

    public void init(String config_url, int port, Context context) {
        LogUtil.d(LOGTAG, "init()...");
        config = new ConfigManager(config_url, port, context);
        this.isInited = true;
    }

    public void startService(final Context context) {

        LogUtil.d(LOGTAG, "startService()...");
        if (!isInited) {
            LogUtil.i(LOGTAG,"service manager is not inited.");
            return;
        }
        // hasService also records the installed version, so the direct bind below uses that
        // version's action.
        if (!this.hasService(context)) {
            LogUtil.d(LOGTAG, "start service directly");
            // The handler is registered before the service is started so that the SERVICE_CONNECT
            // broadcast, which triggers the bind, cannot be missed.
            addBindServiceListener(context);
            LogUtil.i(LOGTAG, "startService() --> Create a new service.");
            // Started off the calling thread with the V1 action, limited to this app's package,
            // carrying the static log level.
            Thread serviceThread = new Thread(new Runnable() {
                public void run() {
                    LogUtil.d(LOGTAG, "startService() --> Start a push message service.");
                    Intent intent = new Intent();
                    intent.setAction("netease.pomelo.push.dl.new.messageservice_V1");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("logLevel", level);
                    // A failed start is logged. No connect event then arrives, and the listener
                    // stays registered.
                    try {
                        context.startService(intent);
                    } catch (Exception e) {
                        LogUtil.e(LOGTAG, "startService() --> start push message service failed", e);
                    }
                }
            });
            serviceThread.start();
        } else {
            LogUtil.d(LOGTAG, "bind service directly");
            bindService(context);
        }

    }

    private void addBindServiceListener(final Context context) {
        LogUtil.d(LOGTAG, "addBindServiceListener()...");
        // SERVICE_CONNECT is broadcast-based, so this becomes a SystemMessageReceiver that calls
        // bindService when the broadcast arrives; it stays registered until removeEventHandler.
        this.addEventHandler(context, EventType.SERVICE_CONNECT, new EventHandler() {

            public void processEvent(Event event) {
                LogUtil.i(LOGTAG, "processEvent() --> Bind a push message service.");
                bindService(context);
            }

        });
    }

    private void bindService(Context context) {
        LogUtil.d(LOGTAG, "bindService()...");
        // Example: serviceVersion 2 gives the action ending in _V2. The package from
        // Utils.getPackageName is preferred over the caller's own package.
        String serviceName = "netease.pomelo.push.dl.new.messageservice_V" + serviceVersion;
        Intent service = new Intent();
        service.setAction(serviceName);
        if (Utils.getPackageName(context) != null) {
            service.setPackage(Utils.getPackageName(context));
        } else {
            service.setPackage(context.getPackageName());
        }
        LogUtil.d(LOGTAG, "bind service is : " + serviceName);
        // Binds through the application context so the binding is not tied to an activity;
        // unboundService unbinds through the same context, which Android requires.
        context.getApplicationContext().bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    public String getProperty(String key) {
        LogUtil.d(LOGTAG, "getProperty()...");
        if (!isInited) {
            LogUtil.i(LOGTAG,"service manager is not inited.");
            return null;
        }
        return config.getProperty(key);
    }

    private boolean hasService(Context context) {
        LogUtil.d(LOGTAG, "hasService()...");
        // A version below 1, such as 0, is treated as no service; any other value is stored in
        // serviceVersion as a side effect, changing the action bindService uses.
        int version = Utils.getServiceVersion(context);
        if (version < 1) {
            LogUtil.d(LOGTAG, "try to start new service");
            return false;
        } else {
            LogUtil.d(LOGTAG, "no need to start new service");
            this.serviceVersion = version;
        }
        return true;
    }

    private void checkService(Context context) {
        LogUtil.d(LOGTAG, "checkService()...");
        // Unlike hasService, this copies the version even when it is below 1.
        int version = Utils.getServiceVersion(context);
        if (this.serviceVersion != version) {
            this.serviceVersion = version;
        }
    }

    public static void setLoggerLevel(int level) {
        LogUtil.setLevel(level);
        ServiceManager.level = level;
    }

    public static void setDebugModel(boolean isDebug) {
        // Debug mode forces level 3; passing false leaves the current level unchanged.
        if (isDebug) {
            LogUtil.setLevel(3);
            ServiceManager.level = 3;
        }
    }

    public void unboundService(Context context) {
        LogUtil.d(LOGTAG, "unboundService()...");
        // Android does not call onServiceDisconnected for an explicit unbind, so the lost state is
        // set here; the next request then queues and rebinds.
        context.getApplicationContext().unbindService(connection);
        service = null;
        isServiceLost = true;
    }

    private void registerReceiver(Context context, SystemMessageReceiver systemReceiver, boolean isService) {
        LogUtil.d(LOGTAG, "registerReceiver()...");
        IntentFilter sysFilter = new IntentFilter();
        // Service-level events listen on a fixed action; per-request replies listen on the
        // configured domain followed by /sys_G7.
        if (isService) {
            sysFilter.addAction("com.netease.pushservice.core.NetEasePushMessageService_V_G7");
        } else {
            sysFilter.addAction(getDomain() + "/sys_G7");
        }
        if (systemReceiver != null) {
            context.registerReceiver(systemReceiver, sysFilter);
        }
    }

    public String getDomain() {
        LogUtil.d(LOGTAG, "getDomain()...");
        return getProperty("NETEASE_DOMAIN");
    }

    public void addEventHandler(Context context, EventType type, EventHandler handler) {
        LogUtil.d(LOGTAG, "addEventHandler()...");
        // Bind and unbind handlers wait in maps for the ServiceConnection callbacks; the five
        // connection-status types become broadcast receivers filtered by type name; other types
        // are logged and dropped.
        switch (type) {
            case SERVICE_BIND:
                Utils.addEvent(serviceBindMap, context, handler);
                break;
            case SERVICE_UNBOUND:
                Utils.addEvent(serviceUnBindMap, context, handler);
                break;
            case SERVICE_CONNECT:
            case SERVICE_DISCONNECT:
            case SERVICE_CONNECT_FAILED:
            case SERVICE_SEND_FAILED:
            case SERVICE_HEARTBEAT_FAILED:
                generateReceiver(context, handler, true, type.toString());
                break;
            default:
                LogUtil.d(LOGTAG, "there is no such event type.");
        }
    }

    private void generateReceiver(Context context, EventHandler handler, boolean isService, String id) {
        LogUtil.d(LOGTAG, "generateReceiver()...");
        SystemMessageReceiver receiver = new SystemMessageReceiver();
        receiver.setHandler(handler);
        // Per-request receivers are tagged with the message id, service-event receivers with the
        // event type name.
        if (!isService) {
            receiver.setId(id);
        } else {
            receiver.setType(id);
        }
        registerReceiver(context, receiver, isService);

        List<SystemMessageReceiver> list;
        // The list is appended to, so repeated calls for one context accumulate receivers rather
        // than replacing them.
        if (!receiverMap.containsKey(context)) {
            list = new ArrayList<SystemMessageReceiver>();
        } else {
            list = receiverMap.get(context);
        }
        list.add(receiver);
        receiverMap.put(context, list);
    }

    public void removeEventHandler(Context context) {
        LogUtil.d(LOGTAG, "removeEventHandler()...");
        // Unregisters every receiver this manager created for the context, then leaves the bind
        // and unbind maps holding a null list for it.
        List<SystemMessageReceiver> list = receiverMap.get(context);
        if (list != null) {
            for (SystemMessageReceiver sr : list) {
                context.unregisterReceiver(sr);
            }
            receiverMap.remove(context);
        }
        serviceBindMap.put(context, null);
        serviceUnBindMap.put(context, null);
    }

    public void register(Context context, String domain, String productKey, String productVersion,
                         Map<String, String> msgMap, EventHandler handler) {
        LogUtil.d(LOGTAG, "register()...");
        // The domain is recorded in register_domain.dat under this app's package name before the
        // request is sent.
        FileUtil.writeProperty("register_domain.dat", this.getPackageName(context), domain);
        String rid = Utils.generateMsgId(MessageType.register);
        try {
            // Params become register(messageId, domain, productKey, productVersion, msgMap) in
            // rpcInvoke. A RemoteException from an immediate call is only logged.
            this.processHandler(context, handler, EventType.REGISTER, msgMap, false, rid, domain, productKey,
                    productVersion);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG,"register failed --> remote exception");
        }
    }

    public void bindAccount(Context context, String account, String domain, String productKey, String productVersion,
                            String signature, String nonce, String expireTime, boolean isAlarm, Map<String, String> msgMap,
                            EventHandler handler) {
        LogUtil.d(LOGTAG, "bindAccount()...");
        // The signature is stored under a key joined from domain and account; for example, domain
        // d and account a give the suffix d:a.
        config.setProperty("com.netase.pomelo.signature_G7" + domain + ":" + account, signature);
        String tempTimestamp = ("com.netase.pomelo.timestamp_G7" + domain + ":" + account);
        // The timestamp for this pair is set to 0 only the first time, when ConfigManager returns
        // its not-found text.
        if (config.getProperty(tempTimestamp).equals("value not exist.")) {
            config.setProperty("com.netase.pomelo.timestamp_G7" + domain + ":" + account, "0");
        }
        FileUtil.writeProperty("register_domain.dat", this.getPackageName(context), domain);
        String bid = Utils.generateMsgId(MessageType.bind);
        try {
            // The eight params map one-to-one onto params[0] to params[7] in rpcInvoke's
            // BIND_ACCOUNT call, with the message id first.
            this.processHandler(context, handler, EventType.BIND_ACCOUNT, msgMap, isAlarm, bid, account, domain,
                    productKey, productVersion, signature, nonce, expireTime);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG, "bind failed --> remote exception");
        }
    }

    public void cancelBind(Context context, String domain, String uid, final EventHandler handler) {
        LogUtil.d(LOGTAG, "cancelBind()...");
        // The stored signature is blanked and the service is told directly by intent, before the
        // RPC cancel request is issued or queued.
        config.setProperty("com.netase.pomelo.signature_G7" + domain + ":" + uid, "");
        sendCancleBindToService(context, domain, uid);
        String cid = Utils.generateMsgId(MessageType.cancel_bind);
        try {
            this.processHandler(context, handler, EventType.CANCEL_BIND_ACCOUNT, null, false, cid, domain, uid);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG, "cancel bind account failed --> remote exception");
        }
    }

    public void sendMessage(Context context, String domain, Map<String, String> msgMap, EventHandler handler) {
        LogUtil.d(LOGTAG, "sendMessage()...");
        // As in every request method, the generated id is params[0], which processHandler also
        // uses as the reply receiver's id.
        String sid = Utils.generateMsgId(MessageType.ordinary);
        try {
            this.processHandler(context, handler, EventType.SEND_MESSAGE, msgMap, false, sid, domain);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG,"send ordinary message failed --> remote exception");
        }
    }

    public void reportInfo(Context context, String domain, Map<String, String> msgMap, EventHandler handler) {
        LogUtil.d(LOGTAG, "reportInfo()...");
        String rid = Utils.generateMsgId(MessageType.reportInfo);
        try {
            this.processHandler(context, handler, EventType.REPORT_INFORMATION, msgMap, false, rid, domain);
        } catch (RemoteException e) {
            LogUtil.e(LOGTAG, "report information failed --> remote exception");
        }
    }

    public void ackMessage(Context context, String domain, String msgId) {
        int version = Utils.getServiceVersion(context);
        Intent intent = new Intent();
        intent.setAction("netease.pomelo.push.dl.new.messageservice_V" + version);
        // A null or empty domain or id aborts with a log; the intent action was already built from
        // the installed service version.
        if (domain == null || domain.equals("") || msgId == null || msgId.equals("")) {
            LogUtil.e(LOGTAG, "ack message parameter is error.");
            return;
        }
        intent.putExtra("pomelo_ack_domain", domain);
        intent.putExtra("pomelo_ack_message", msgId);
        if (Utils.getPackageName(context) != null) {
            intent.setPackage(Utils.getPackageName(context));
        } else {
            intent.setPackage(context.getPackageName());
        }
        context.startService(intent);
    }

    /**
     * Routes one request by connection state. A connected service is called at once. A held but
     * disconnected service gets the call queued either on SERVICE_BIND with a rebind, when an
     * installed version other than 1 exists, or on the SERVICE_CONNECT broadcast. With no service,
     * the call waits on SERVICE_BIND and rebinds only if the service was lost. Example: a request
     * made right after startService, before onServiceConnected, finds service null and
     * isServiceLost false, so it just waits for that first bind.
     */
    private void processHandler(final Context context, final EventHandler handler, final EventType type, final Map<String, String> msgMap, final boolean awakefromAlarm,
                                final String... params) throws RemoteException {
        LogUtil.d(LOGTAG, "processHandler()...");
        // Returning here registers no receiver, so the handler is never called.
        if (!isInited) {
            LogUtil.i(LOGTAG, "service manager is not inited.");
            return;
        }
        if (service != null && service.isConnected()) {
            rpcInvoke(type, msgMap, awakefromAlarm, params);
        } else if (service != null) {
            // hasService runs first and may update serviceVersion, so the version test sees the
            // installed value.
            if (hasService(context) && (serviceVersion != 1)) {
                addEventHandler(context, EventType.SERVICE_BIND, new EventHandler() {
                    public void processEvent(Event event) {
                        try {
                            rpcInvoke(type, msgMap, awakefromAlarm, params);
                        } catch (RemoteException e) {
                            LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                        }
                    }
                });

                bindService(context);
            } else {
                addEventHandler(context, EventType.SERVICE_CONNECT, new EventHandler() {
                    public void processEvent(Event event) {
                        try {
                            rpcInvoke(type, msgMap, awakefromAlarm, params);
                        } catch (RemoteException e) {
                            LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                        }
                    }
                });
            }
        } else {
            addEventHandler(context, EventType.SERVICE_BIND, new EventHandler() {
                public void processEvent(Event event) {
                    try {
                        rpcInvoke(type, msgMap, awakefromAlarm, params);
                    } catch (RemoteException e) {
                        LogUtil.d(LOGTAG, "rpc invoke failed --> remote exception");
                    }
                }
            });
            if (isServiceLost) {
                checkService(context);
                bindService(context);
            }
        }
        // The caller's handler is registered under params[0], the message id, in every path except
        // OFFLINE_MESSAGE, which none of this class's request methods pass.
        if (type != EventType.OFFLINE_MESSAGE) {
            generateReceiver(context, handler, false, params[0]);
        }
    }

    private void rpcInvoke(EventType type, Map<String, String> msgMap, boolean awakefromAlarm, String... params)
            throws RemoteException {
        LogUtil.d(LOGTAG, "rpcInvoke()...");
        // A queued call that fires while no service is bound is dropped here without notice.
        if (this.service == null) {
            return;
        }
        try {
            switch (type) {
                case REGISTER:
                    this.service.register(params[0], params[1], params[2], params[3], msgMap);
                    break;
                case BIND_ACCOUNT:
                    this.service.bindAccount(params[0], params[1], params[2], params[3], params[4], params[5],
                            params[6], params[7], awakefromAlarm, msgMap);
                    break;
                case CANCEL_BIND_ACCOUNT:
                    this.service.cancelBind(params[0], params[1], params[2]);
                    break;
                case SEND_MESSAGE:
                    this.service.sendMessage(params[0], params[1], msgMap);
                    break;
                case REPORT_INFORMATION:
                    this.service.reportInfo(params[0], params[1], msgMap);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            LogUtil.e(LOGTAG, "rpc invoke failed --> runtime exception", e);
        }
    }

    private String getPackageName(Context context) {
        // Looks up this app's own package and returns the name from its PackageInfo.
        PackageInfo packageInfo = null;
        PackageManager pm = context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            LogUtil.e(LOGTAG, "get package name failed --> package name not found exception", ex);
        }
        LogUtil.i(LOGTAG, packageInfo.packageName);
        return packageInfo.packageName;
    }

    private void sendCancleBindToService(Context context, String domain, String uid) {
        int version = Utils.getServiceVersion(context);
        Intent tent = new Intent();
        tent.setAction("netease.pomelo.push.dl.new.messageservice_V" + version);
        if (Utils.getPackageName(context) != null) {
            tent.setPackage(Utils.getPackageName(context));
        } else {
            tent.setPackage(context.getPackageName());
        }
        // The cancelled pair travels as one extra in domain:uid form, for example d:u.
        tent.putExtra("com.netease.pomelo.cancle_bind_G7", domain + ":" + uid);
        context.startService(tent);
    }

    private ServiceConnection connection = new ServiceConnection() {

        // Wraps the binder, clears the lost flag, then runs each queued SERVICE_BIND handler once
        // and empties the map, so replayed requests see service already set.
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            LogUtil.i(LOGTAG, "onServiceConnected() --> Service is binded successfully.");
            service = IMessageService.Stub.asInterface(iservice);
            isServiceLost = false;
            Utils.processEvent(serviceBindMap, EventType.SERVICE_BIND);
            serviceBindMap.clear();
        }

        // Called when the service process goes away, not on unboundService; setting isServiceLost
        // makes the next request rebind.
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(LOGTAG, "onServiceDisconnected() --> Service is disconnect.");
            service = null;
            isServiceLost = true;
            Utils.processEvent(serviceUnBindMap, EventType.SERVICE_UNBOUND);
            serviceUnBindMap.clear();
        }
    };

}
