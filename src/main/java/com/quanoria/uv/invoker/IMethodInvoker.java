/*
 * Contract for calling a named method on an object with arguments, reporting the return value or
 * the failure through a callback; CallbackAdapter ignores both.
 */
package com.quanoria.uv.invoker;

public interface IMethodInvoker {

    public interface ICallback {

        void onResult(Object result);

        void onException(Exception e);
    }

    void invoke(Object object, String method, ICallback callback, Object... args);

    public static class CallbackAdapter implements IMethodInvoker.ICallback {

        @Override
        public void onResult(Object result) {
        }

        @Override
        public void onException(Exception e) {
        }
    }
}
