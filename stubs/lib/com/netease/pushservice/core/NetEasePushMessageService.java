/*
 * Stand-in for the push SDK's message service (the part that keeps the push connection; the app's
 * own client, ServiceManager and its helpers, talks to it). Plain: it connects over HTTP to the push
 * server the client configured (ConfigManager NETEASE_HOST / NETEASE_PORT; here the stand-in
 * server) and reports SERVICE_CONNECT; it answers the client's calls with "<domain>/sys_G7"
 * replies (bindAccount is checked by the server); and it long-polls the server for the pushes
 * queued for its bound accounts, which it hands on as the "<domain>_G7" broadcast (extras topic and
 * message). Acks and cancels arrive as start commands.
 */
package com.netease.pushservice.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.netease.pushservice.event.EventType;
import com.netease.pushservice.utils.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetEasePushMessageService extends Service {
    private static final String EVENTS = "com.netease.pushservice.core.NetEasePushMessageService_V_G7";
    /** Each new service (a new app run) ends the threads of the earlier ones. */
    private static int sGeneration;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mGeneration;
    private String mServer;
    private volatile String mConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigManager config = new ConfigManager(this);
        mServer = "http://" + config.getProperty("NETEASE_HOST") + ":" + config.getProperty("NETEASE_PORT");
        synchronized (NetEasePushMessageService.class) {
            mGeneration = ++sGeneration;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "push-connection");
        thread.setDaemon(true);
        thread.start();
    }

    private boolean current() {
        synchronized (NetEasePushMessageService.class) {
            return mGeneration == sGeneration;
        }
    }

    /** Connects (again after a failure), then polls for pushes while this service is current. */
    private void loop() {
        while (current()) {
            JSONObject answer = get(mConnection == null ? "/connect" : "/poll?conn=" + mConnection);
            if (!current()) {
                return;
            } else if (answer == null || answer.optInt("code") != 200) {
                mConnection = null;
                sleep(1000);
            } else if (answer.has("conn")) {
                mConnection = answer.optString("conn");
                broadcast(new Intent(EVENTS).putExtra("type", EventType.SERVICE_CONNECT.toString()).putExtra("success", true));
            } else {
                JSONArray pushes = answer.optJSONArray("pushes");
                for (int i = 0; pushes != null && i < pushes.length(); i++) {
                    JSONObject push = pushes.optJSONObject(i);
                    broadcast(new Intent(push.optString("domain") + "_G7").putExtra("topic", push.optString("topic"))
                            .putExtra("message", push.optString("message")));
                }
            }
        }
    }

    private JSONObject get(String path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mServer + path).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void broadcast(final Intent intent) {
        intent.setPackage(getPackageName());
        mMain.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }

    /** The reply to a client call: "<domain>/sys_G7" with its id, whether it succeeded and {"code"}. */
    private void reply(String domain, String id, int code) {
        broadcast(new Intent(domain + "/sys_G7").putExtra("id", id).putExtra("success", code == 200)
                .putExtra("message", "{\"code\":" + code + "}"));
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cancel = intent == null ? null : intent.getStringExtra("com.netease.pomelo.cancle_bind_G7");
        if (cancel != null && cancel.contains(":")) {
            final String[] domainUid = cancel.split(":", 2);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    get("/unbind?conn=" + enc(mConnection) + "&domain=" + enc(domainUid[0]));
                }
            }).start();
        }
        // An ack ("pomelo_ack_domain", "pomelo_ack_message") needs nothing more: a push is sent once.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IMessageService.Stub() {
            @Override
            public boolean isConnected() {
                return current() && mConnection != null;
            }

            @Override
            public void register(String id, String domain, String productKey, String productVersion, Map msgMap) {
                reply(domain, id, 200);
            }

            @Override
            public void bindAccount(final String id, final String account, final String domain, final String productKey,
                                    String productVersion, final String signature, final String nonce, final String expireTime,
                                    boolean isAlarm, Map msgMap) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject answer = get("/bind?conn=" + enc(mConnection) + "&account=" + enc(account)
                                + "&domain=" + enc(domain) + "&key=" + enc(productKey) + "&signature=" + enc(signature)
                                + "&nonce=" + enc(nonce) + "&expire=" + enc(expireTime));
                        reply(domain, id, answer == null ? 500 : answer.optInt("code"));
                    }
                }).start();
            }

            @Override
            public void cancelBind(String id, String domain, String uid) {
                reply(domain, id, 200);
            }

            @Override
            public void sendMessage(String id, String domain, Map msgMap) {
                reply(domain, id, 200);
            }

            @Override
            public void reportInfo(String id, String domain, Map msgMap) {
                reply(domain, id, 200);
            }
        };
    }
}
