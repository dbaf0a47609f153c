// Stand-in for the Flutter embedding's MethodChannel: joins the plug-in and a host stand-in in one process, calls run on the caller's thread.
package io.flutter.plugin.common;

public class MethodChannel {

    private final MethodCallHandler mHost;
    private MethodCallHandler mHandler;

    /**
     * @param host receives what the plug-in sends with invokeMethod
     */
    public MethodChannel(MethodCallHandler host) {
        mHost = host;
    }

    /**
     * The plug-in's side: receives the host's calls.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        mHandler = handler;
    }

    /**
     * Plug-in to host. No answer is awaited, so the host's handler gets a null Result.
     */
    public void invokeMethod(String method, Object arguments) {
        mHost.onMethodCall(new MethodCall(method, arguments), null);
    }

    /**
     * Host to plug-in.
     */
    public void call(String method, Object arguments, Result result) {
        mHandler.onMethodCall(new MethodCall(method, arguments), result);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
