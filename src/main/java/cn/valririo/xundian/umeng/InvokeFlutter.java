/*
 * A call to Flutter that UMengPlugin keeps until Dart's init: the method and its arguments.
 */
package cn.valririo.xundian.umeng;

public class InvokeFlutter {

    private final String method;
    private final Object arguments;

    public InvokeFlutter(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public String getMethod() {
        return method;
    }

    public Object getArguments() {
        return arguments;
    }
}
